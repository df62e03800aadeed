/*
 * Adds up the numbers of an array with the value factory's add, skipping null items. A missing or
 * empty array, or any non-null item that is not a Number, gives 0. The result schema follows the
 * item schema, with integer as the fallback.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArraySum extends AbstractArrayFunction {

    public static final String NAME = "arraySum";

    public ArraySum() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, "array");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        MqlSchema itemSchema = getItemSchema(argSchemas);
        // an empty array has a NULL item schema; the result is then the integer 0
        return itemSchema.getSchemaType().isNull() ? MqlSchemaConstants.INTEGER_SCHEMA : itemSchema;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[0]);

        // Unlike arrayMax and arrayMin, null items pass this test; only a non-null item that is
        // not a number forces the result to 0.
        if ((adaptedItemsList == null || adaptedItemsList.isEmpty()
                || adaptedItemsList.stream().anyMatch(item -> item != null && !Number.class.isAssignableFrom(item.getClass())))) {
            return 0;
        }

        ExprValueFactory factory = context.getMqlExprValueFactory();

        // Nulls are removed before reducing, so 2, null, 5 gives 7. An array holding only nulls
        // leaves nothing to reduce, and orElse then supplies 0.
        return adaptedItemsList.stream()
                               .filter(item -> item != null)
                               .reduce((value1, value2) -> factory.create(value1).add(factory.create(value2)).getValue())
                               .orElse(0);
    }

}
