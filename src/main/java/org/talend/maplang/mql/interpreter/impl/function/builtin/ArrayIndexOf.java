/*
 * Finds the zero-based position of the first array item equal to a given value, or returns -1. The
 * searched value is evaluated first, then the array is read as a list. A failure to read the
 * array, a null or empty list, a missing value, or a missing-value or unknown-path exception all
 * give -1. A null value is located with List.indexOf(null); any other value is compared item by
 * item through the datum adapter, using the array's item schema and the value's own schema.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayIndexOf extends AbstractArrayFunction {

    public static final String NAME = "arrayIndexOf";

    public ArrayIndexOf() {
        super(NAME, RESULT_INTEGER_CLASS, 2, "array", "any");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        ELNode argNode = argNodes[1];
        Object value = ((ExprValue) argNode.accept((ExprModelVisitor) evalVisitor)).getValue();

        List<?> itemsList;
        try {
            // A DSLException while reading the array means no position can be found, so it maps to
            // -1 instead of propagating.
            itemsList = getArrayAsList(context, evalVisitor, argNodes[0], false);
        } catch (DSLException e) {
            return -1;
        }
        if (itemsList == null || itemsList.isEmpty()) {
            return -1;
        }

        try {
            if (!MissingDatum.isMissingValue(value) && !Objects.isNull(value)) {
                DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();

                MqlSchema targetSchema = getNodeOrValueSchema(context, argNode, value);

                // The array node is evaluated again here to obtain the value its schema is derived
                // from; the item schema used for comparison comes from that array schema.
                MqlSchema arrayArgSchema = getNodeOrValueSchema(context, argNodes[0],
                        ((ExprValue) argNodes[0].accept((ExprModelVisitor) evalVisitor)).getValue());

                MqlSchema itemSchema = arrayArgSchema.getItemSchema();

                return findIndex(itemsList, itemSchema, value, targetSchema, datumAdapter);
            }
            if (Objects.isNull(value)) {
                return itemsList.indexOf(null);
            }
        } catch (MissingValueException | MqlUnknownPathException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Linear scan with a manual counter, so the first match wins: items "a", "b", "b" searched for
     * "b" return 1, and no match returns -1.
     */
    private int findIndex(List<?> itemsList, MqlSchema itemSchema, Object value, MqlSchema targetSchema, DatumAdapter datumAdapter) {
        int i = 0;
        for (Object object : itemsList) {
            if(datumAdapter.areEqual(object, itemSchema, value, targetSchema)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
