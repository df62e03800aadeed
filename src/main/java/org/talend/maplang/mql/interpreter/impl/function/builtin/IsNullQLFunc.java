/*
 * Adapts the expression-language isNull test to the query language, where a path argument may name
 * a missing field or value. Path nodes are evaluated here, and their missing cases answer false.
 * Other nodes are evaluated by QLFuncUtils and handed to the inherited call. The result schema is
 * a fixed boolean and the function is never an aggregation.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNull;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsNullQLFunc extends IsNull implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // The count is checked against one before the first node is read.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        if (argNode.getType() == ELNodeType.HPATH) {
            // For a path, a missing path or a missing value is not null.
            try {
                // Only these two kinds of evaluation failure are caught. A value that evaluates
                // successfully, including an explicit null, goes to the inherited isNull check.
                Object value = ((ExprValue) argNode.accept(evalVisitor)).getValue();
                return isNull(value);
            } catch (MissingValueException e) {
                return false;
            } catch (MqlUnknownPathException e) {
                return false;
            }
        } else {
            // Nodes that are not paths get no missing handling here. They use the inherited
            // expression-language behaviour with the interpreter's expression-language context.
            Object args[] = QLFuncUtils.evaluateArgs(evalVisitor, argNodes);
            return call(context.getExprLangContext(), args);
        }
    }
}
