package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;

/**
 * Function that evaluate an expression returning the result of the expression evaluated relative to the relative/root
 * context of the expression within which the function is evaluated. </br>
 * The expression parameter :</br>
 * - Mandatory argument - Must be a valid expression.
 *
 */
public class EvalExpr extends AbstractEvalContent {

    public static final String NAME = "evalExpr";

    public EvalExpr() {
        // Takes exactly one argument, the expression text.
        super(NAME, 1, "any");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = (ExprValue) argNode.accept(evalVisitor);
        // The argument is evaluated first, and its string form is what gets parsed, so the
        // expression can be built at runtime.
        String expression = exprValue.stringValue();
        MqlParser parser = context.getParser();
        try {
            // The parse result is returned as is; the context updater supplies the relative or
            // root context described above.
            return parser.parseExpression(expression, getParsingContextUpdater(context));
        } catch (MqlParserException e) {
            // Parse errors are wrapped together with the generated text so the bad expression
            // shows in the message.
            throw new QueryLangFunctionException(
                    Messages.getMessage("EvalExprFunction.invalidGeneratedExpr", expression), e);
        }
    }
}
