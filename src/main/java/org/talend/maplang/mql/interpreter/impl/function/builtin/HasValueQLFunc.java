/*
 * Adapts the expression-language HasValue check to the query language and answers whether its
 * single argument has a value. extendedCall evaluates the argument node itself, so a missing value
 * or unknown path, which surface as exceptions during evaluation, become false instead of an
 * error. A present value is then judged by MqlUtils.hasValue. The description is looked up in the
 * messages under a key built from the function name.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.builtin.HasValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class HasValueQLFunc extends HasValue implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    public String getDescription() {
        // The key is the prefix DsqlFunction.description. followed by the result of getName().
        return Messages.getMessage("DsqlFunction.description." + getName());
    }

    @Override
    public boolean isAggregation(final ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(final ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        final ELNode argNode = argNodes[0];
        try {
            // Evaluation itself can throw for absent data, which is why the node is evaluated here
            // and not before the call.
            final Object value = ((ExprValue) argNode.accept((ExprModelVisitor) evalVisitor)).getValue();
            return MqlUtils.hasValue(value);
        } catch (MissingValueException | MqlUnknownPathException e) {
            // value is absent
            return false;
        }
    }

}
