/*
 * Joins the items of an array with a delimiter string. The first argument is evaluated into the
 * delimiter and the second into a list of adapted items, and each item's string form from the
 * context's value factory is joined in order. The delimiter is evaluated before the array. A null,
 * missing or unresolvable delimiter falls back to the empty string, so the join always has a
 * separator to use.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayConcatWith extends AbstractArrayFunction {

    public static final String NAME = "arrayConcatWith";

    private static final String EMPTY_STRING = "";

    public ArrayConcatWith() {
        // Arguments are declared in call order, with the delimiter first and the array second,
        // matching the indexes read in extendedCall.
        super(NAME, RESULT_STRING_CLASS, 2, "string", "array");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);

        Object delimiter = getDelimiter(context, evalVisitor, argNodes[0]);

        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[1]);

        if (adaptedItemsList == null || adaptedItemsList.isEmpty()) {
            return EMPTY_STRING;
        }

        ExprValueFactory factory = context.getMqlExprValueFactory();

        // For example, delimiter "-" and items "a", "b", "c" give "a-b-c"; a single item gives
        // just that item with no delimiter.
        return adaptedItemsList.stream()
                .map(item -> factory.create(item).stringValue())
                .collect(Collectors.joining(delimiter.toString()));
    }

    /**
     * Evaluates the delimiter node through the visitor. A missing-value or unknown-path exception
     * is passed to handleException with the context before the empty-string fallback is used, so
     * the join can still go ahead.
     */
    private Object getDelimiter(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode delimiterArgNode) {
        Object delimiter = null;
        try {
            delimiter = ((ExprValue) delimiterArgNode.accept((ExprModelVisitor) evalVisitor)).getValue();
            if (delimiter == null || MissingDatum.isMissingValue(delimiter)) {
                delimiter = EMPTY_STRING;
            }
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException(e, context);
            delimiter = EMPTY_STRING;
        }
        return delimiter;
    }

}
