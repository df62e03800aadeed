/*
 * Returns the first item of an array whose string form is not empty, keeping the item's adapted
 * value, and reports the array's item schema as the result schema. A missing array, or one whose
 * items all render as empty strings, gives the missing-datum marker rather than null.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayFirst extends AbstractArrayFunction {

    public static final String NAME = "arrayFirst";

    public ArrayFirst() {
        super(NAME, RESULT_ANY_CLASS, 1, "array");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return getItemSchema(argSchemas);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[0]);

        if (adaptedItemsList == null) {
            return MissingDatum.VALUE;
        }
        // Items are tested through Objects.toString, so empty strings are skipped; for example,
        // "", "x", "y" returns "x".
        Optional<?> first = adaptedItemsList.stream()
                .filter(item -> Objects.toString(item).length() > 0)
                .findFirst();
        if(first.isEmpty()) {
            return MissingDatum.VALUE;
        }
        return first.get();
    }

}
