/*
 * Binds a let variable on every element of a stream. Each element's expression is evaluated with
 * that element as context, and the value is stored on it. The mapped stream then goes to the child
 * stream function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

public class LetStreamFunction extends AbstractLetFunction
  implements MqlStreamFunction {

  public LetStreamFunction(String variable, ELNode exprNode) {
    super(variable, exprNode);
  }

  @Override
  public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
    checkCanceled();

    // The mapping returns the same datum it received, so elements change only by the stored
    // variable. Cancellation is checked again for each element, not just once per stream.
    MqlStreamDatum stream = mqlStreamDatum.mqlMap(datum -> {
      checkCanceled();
      Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
      asStoreDatum(datum).storeValue(getVariable(), value);
      return datum;
    });

    // The child is called unconditionally; unlike the single variant, there is no branch for a let
    // without a child.
    return getChildAsStreamFunction().apply(stream);
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    return new LetStreamFunction(getVariable(), copy(getExprNode()));
  }

}
