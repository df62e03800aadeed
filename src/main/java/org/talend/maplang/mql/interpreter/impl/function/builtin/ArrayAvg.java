package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Optional;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Built-in arrayAvg: the mean of a numeric array, always given a decimal schema whatever the item
 * types.
 */
public class ArrayAvg extends AbstractArrayFunction {

    public static final String NAME = "arrayAvg";

    public ArrayAvg() {
        super(NAME, RESULT_DECIMAL_CLASS, 1, "array");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.createDecimalSchema();
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[0]);

        // An absent, empty or partly non-numeric array yields 0 instead of an error, so a single
        // string item turns the whole average into 0.
        if ((adaptedItemsList == null || adaptedItemsList.isEmpty()
                || adaptedItemsList.stream().anyMatch(item -> !(item instanceof Number)))) {
            return 0;
        }

        ExprValueFactory factory = context.getMqlExprValueFactory();

        // Items are added pairwise through the MQL value factory, so mixed numeric types follow
        // the expression language's addition rules.
        Optional<Object> sum = adaptedItemsList.stream()
                .reduce((value1, value2) -> factory.create(value1).add(factory.create(value2)).getValue());
        if (sum.isEmpty()) {
            return 0;
        }

        int size = adaptedItemsList.size();
        // Division by the item count, e.g. items 1, 2 and 6 give sum 9 and size 3, so 3. Size is
        // never 0 here because the empty case returned earlier.
        // Divided as a decimal, as the result schema is.
        return exprValue(context, exprValue(context, sum.get()).bigDecimalValue()).divide(exprValue(context, size))
                .getValue();
    }

}
