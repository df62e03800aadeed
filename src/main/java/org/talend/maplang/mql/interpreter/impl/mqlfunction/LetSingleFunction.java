/*
 * Evaluates the let expression against one datum and stores the result on that datum under the
 * variable name. With a child, the same datum is passed on; without one, the evaluated value
 * itself becomes the output.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class LetSingleFunction extends AbstractLetFunction
    implements MqlSingleFunction {

  public LetSingleFunction(String variable, ELNode exprNode) {
    super(variable, exprNode);
  }

  @Override
  public MqlDatum apply(MqlDatum datum) {
    checkCanceled();
    Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
    // The value is stored before the child runs, so expressions further down the chain can read
    // the variable.
    asStoreDatum(datum).storeValue(getVariable(), value);
    if (hasChildren()) {
      return getChildAsSingleFunction().apply(datum);
    } else {
      // The output schema is derived from the runtime value, because this terminal let has no
      // child to supply one.
      return newSingleDatum(value, getOutputMqlSchema(value));
    }
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    return new LetSingleFunction(getVariable(), copy(getExprNode()));
  }
}
