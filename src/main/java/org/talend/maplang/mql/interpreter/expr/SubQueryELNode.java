/*
 * Subquery node of type EXTERNAL that wraps a MainFunction and the schema of its result. Both are
 * set from outside. Printing and copying go through the function.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class SubQueryELNode extends BaseQueryELNode implements ELNodeWithMqlSchema {

  private MqlSchema mqlSchema;
  private MainFunction function;

  public SubQueryELNode(String image) {
    super(ELNodeType.EXTERNAL, image);
  }

  public MainFunction getFunction() {
    return function;
  }

  public void setFunction(MainFunction function) {
    this.function = function;
  }

  @Override
  public MqlSchema getMqlSchema() {
    return this.mqlSchema;
  }

  @Override
  public void setMqlSchema(MqlSchema mqlSchema) {
    this.mqlSchema = mqlSchema;
  }

  @Override
  public String toString() {
    // The text form is the function's text, or null when no function is set.
    return function != null ? this.function.toString() : null;
  }

  @Override
  protected ELNode selfCopy() {
    SubQueryELNode copy = new SubQueryELNode(getImage());
    // A function must be set before copying, since copy is called on it without a null check. The
    // schema is not carried over to the copy.
    MainFunction funcCopy = function.copy();
    copy.setFunction(funcCopy);
    funcCopy.setHolderNode(copy);
    return copy;
  }

}
