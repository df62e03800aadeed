/*
 * Returns the smallest number in an array by folding the items pairwise through the expression
 * language's Min function, each item wrapped by the context's value factory. A missing or empty
 * array, or any item that is not a Number (a null item included), makes the result 0. The result
 * schema follows the item schema, falling back to integer.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.function.builtin.Min;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayMin extends AbstractArrayFunction {

    public static final String NAME = "arrayMin";

    public ArrayMin() {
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

        // instanceof is false for null, so a null item also forces 0; for example, 4, null, 2
        // gives 0, not 2.
        if ((adaptedItemsList == null || adaptedItemsList.isEmpty()
                || adaptedItemsList.stream().anyMatch(item -> !(item instanceof Number)))) {
            return 0;
        }

        // The items are passed as an array to checkArgumentsClass, with Number as the required
        // class.
        checkArgumentsClass(adaptedItemsList.toArray(), Number.class);

        ExprValueFactory factory = context.getMqlExprValueFactory();

        // The running minimum is carried as a plain value and rewrapped at each step: for 3, 7, 5,
        // 3 is compared with 7 and 3 is kept, then 3 is compared with 5, giving 3.
        return adaptedItemsList.stream()
                               .reduce((value1, value2) -> Min.getResult(context.getExprLangContext(), factory.create(value1), factory.create(value2)).getValue())
                               .orElse(0);
    }

}
