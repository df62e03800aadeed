/*
 * Path node with predicates that also carries a holder function and an MqlSchema. Both are set
 * from outside and held by reference.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MqlHPathNodeWithPredicates extends HPathNodeWithPredicates implements ELNodeWithHolderFunc {

  private AbstractMqlFunction holderFunc;
  private MqlSchema mqlSchema;

  public MqlHPathNodeWithPredicates(String image) {
    super(image);
  }

  @Override
  public boolean hasHolderFunc() {
    return holderFunc != null;
  }

  @Override
  public AbstractMqlFunction getHolderFunc() {
    return holderFunc;
  }

  @Override
  public void setHolderFunc(AbstractMqlFunction holderFunc) {
    this.holderFunc = holderFunc;
  }

  public MqlSchema getMqlSchema() {
    return mqlSchema;
  }

  public void setMqlSchema(MqlSchema mqlSchema) {
    this.mqlSchema = mqlSchema;
  }

  /**
   * The copy gets only the image. The holder function and schema are not carried over, so they
   * must be set again on the copy.
   */
  protected ELNode selfCopy() {
    return new MqlHPathNodeWithPredicates(getImage());
  }

}
