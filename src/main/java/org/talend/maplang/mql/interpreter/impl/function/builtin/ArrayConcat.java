/*
 * Joins every item of one array argument into a single string with no separator between items.
 * Each item is first adapted to an MQL value and then turned into text by the context's value
 * factory. A missing or empty array yields the empty string.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayConcat extends AbstractArrayFunction {

    public static final String NAME = "arrayConcat";

    private static final String EMPTY_STRING = "";

    public ArrayConcat() {
        super(NAME, RESULT_STRING_CLASS, 1, "array");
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
        checkNbrOfArguments(argNodes, 1);

        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[0]);

        // A null list and an empty list both end here, so the caller gets an empty string rather
        // than null.
        if (adaptedItemsList == null || adaptedItemsList.isEmpty()) {
            return EMPTY_STRING;
        }

        ExprValueFactory factory = context.getMqlExprValueFactory();

        // Items are joined in list order; for example, "ab" and "cd" give "abcd".
        return adaptedItemsList.stream()
                               .map(item -> factory.create(item).stringValue())
                               .collect(Collectors.joining());
    }

}
