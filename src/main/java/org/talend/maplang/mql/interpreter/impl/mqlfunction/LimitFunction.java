/*
 * Shortens a stream to a count computed from the limit expression, then hands the stream to its
 * single child stream function. A schema assigned to this function is forwarded unchanged to that
 * child, and copies are built from a copied limit expression.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class LimitFunction extends AbstractMqlFunction
    implements MqlStreamFunction {

  private ELNode limitExprNode;

  public LimitFunction(ELNode limitExprNode) {
    this.limitExprNode = limitExprNode;
    linkToELNode(limitExprNode);
  }

  public ELNode getLimitExprNode() {
    return limitExprNode;
  }

  @Override
  public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
    checkCanceled();
    MqlStreamDatum limitedStream = mqlStreamDatum;

    // The limit is computed against the whole incoming stream, before any element is read by the
    // child.
    Long limitValue = MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, mqlStreamDatum);
    // A null limit means no cap, and the stream passes through untouched; any non-null value,
    // including zero, is applied.
    if (limitValue != null) {
      limitedStream = mqlStreamDatum.limit(limitValue);
    }

    return getChildAsStreamFunction().apply(limitedStream);
  }

  @Override
  void setOutputMqlSchema(MqlSchema mqlSchema) {
    super.setOutputMqlSchema(mqlSchema);
    getSingleChild().setOutputMqlSchema(mqlSchema);
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitLimit(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    print("limit", buf, limitExprNode);
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    LimitFunction copy = new LimitFunction(copy(limitExprNode));
    return copy;
  }

}
