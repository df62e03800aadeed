/*
 * Implements the arrayContains test. extendedCall evaluates the searched value and the array
 * argument, turns the array into a list, and passes both to containsValue, which compares each
 * item with the value. Schema-aware equality from the context's datum adapter is used when both
 * the value and the array items have a known schema; otherwise plain equality is used. An
 * unreadable array, a missing value or an unknown path yields false rather than an error.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * MQL function returning true when a given value is in an array.
 */
public class ArrayContains extends AbstractArrayFunction {

    public static final String NAME = "arrayContains";

    /**
     * Constructor with predefined values for name, result class and params: array, any
     */
    public ArrayContains() {
        // Two parameters: the array first, then the searched value of any type; the result is
        // boolean.
        super(NAME, RESULT_BOOLEAN_CLASS, 2, "array", "any");
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The result is boolean whatever the argument schemas are, so they are not inspected.
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Check args
        checkNbrOfArguments(argNodes, 2);
        // Evaluate the searched value
        ELNode argNode = argNodes[1];
        // The searched value is evaluated before the array, so its evaluation happens even when
        // the array later turns out empty or unreadable.
        Object value = ((ExprValue) argNode.accept(evalVisitor)).getValue();

        List<?> itemsList;
        try {
            itemsList = getArrayAsList(context, evalVisitor, argNodes[0], false);
        } catch (DSLException e) {
            // An array argument that cannot be read as a list is treated as not containing the
            // value, instead of passing the error on.
            return false;
        }
        // A null or empty list contains nothing, so false is returned before any schema lookup.
        if (itemsList == null || itemsList.isEmpty()) {
            return false;
        }
        // The array node is evaluated again here so that containsValue can take the array schema
        // from the node or from this value.
        return containsValue(context, itemsList, argNodes[0], argNodes[1], value, ((ExprValue) argNodes[0].accept(evalVisitor)).getValue());
    }

    /**
     * Public and static so the same membership rule can be reused; arrayArgValue only serves to
     * find the array schema, while itemsList holds the items actually compared.
     */
    public static boolean containsValue(MqlInterpreterContext context, List<?> itemsList, ELNode arrayArg, ELNode argNode, Object value, Object arrayArgValue) {
        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        try {
            // Only a present, non-null value is compared by equality; missing and null values take
            // the branch below.
            if (!MissingDatum.isMissingValue(value) && !Objects.isNull(value)) {
                MqlSchema valueSchema = getNodeOrValueSchema(context, argNode, value);
                MqlSchema arrayMqlSchema = getNodeOrValueSchema(context, arrayArg, arrayArgValue);
                MqlSchema itemMqlSchema;
                // An item schema is known only when the array schema is an array; otherwise the
                // comparison falls back to equality without schemas.
                if (MqlSchemaUtils.isArray(arrayMqlSchema)) {
                    itemMqlSchema = arrayMqlSchema.getItemSchema();
                } else {
                    itemMqlSchema = null;
                }
                if (valueSchema != null && itemMqlSchema != null) {
                    return itemsList.stream()
                            .anyMatch(item -> datumAdapter.areEqual(item, itemMqlSchema, value, valueSchema));
                } else {
                    return itemsList.stream()
                            .anyMatch(item -> datumAdapter.areEqual(item, value));
                }
            } else {
                // A missing value is never found, while a null value matches only a null item,
                // e.g. [1, null] contains null but [1, 2] does not.
                if (!Objects.isNull(value)) return false;
                return itemsList.stream()
                        .anyMatch(item -> item == null);
            }
        } catch (MissingValueException | MqlUnknownPathException e) {
            // Missing values or unknown paths met during schema lookup or comparison also count as
            // not found.
            return false;
        }
    }

}
