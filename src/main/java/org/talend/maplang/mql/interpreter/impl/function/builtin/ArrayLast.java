/*
 * Returns the last array item whose string form is not empty, with the array's item schema as the
 * result schema. A missing array, or one with no such item, gives the missing-datum marker.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayLast extends AbstractArrayFunction {

    public static final String NAME = "arrayLast";

    public ArrayLast() {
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

        // The filter uses Objects.toString, so empty strings are dropped before the last item is
        // picked; for example, "x", "y", "" returns "y".
        Object[] filteredItems = adaptedItemsList.stream()
                .filter(item -> Objects.toString(item).length() > 0)
                .toArray();

        // The length check covers an array whose items were all filtered out, which falls back to
        // the missing-datum marker.
        return filteredItems.length >= 1 ? filteredItems[filteredItems.length - 1] : MissingDatum.VALUE;
    }

}
