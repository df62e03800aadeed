/*
 * Decides whether a value is present and, where it has contents, non-empty; it also reports itself
 * as a hidden unary operator named exists. extendedCall evaluates its single argument node,
 * answers false for missing or null values, and checks query-language values by kind through the
 * context's datum adapter. Arrays and maps need at least one item or entry, records need fields,
 * and values of the STRING type must be non-empty. Any other present value counts as existing.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class Exists extends AbstractArrayFunction implements CustomOpFunction {

    public static final String NAME = "exists";

    public Exists() {
        // Boolean result class, with one argument of any type.
        super(NAME, RESULT_BOOLEAN_CLASS, 1, "any");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Reported as a unary operator whose symbol, from getOperator, is the function name for every
     * index.
     */
    public Kind getKind() {
        return Kind.UNARY;
    }

    public String getOperator(int index) {
        return NAME;
    }

    public boolean isVisible() {
        return false;
    }

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        final ELNode valueNode = argNodes[0];
        final ExprValue inputValue = (ExprValue) valueNode.accept((ExprModelVisitor) evalVisitor);
        Object value = inputValue.getValue();
        // The missing-datum and null checks come first, so an absent value gives false before any
        // of the kind tests below can run.
        if (MissingDatum.isMissingValue(value) || value == null) {
            return false;
        } else if (inputValue instanceof MqlExprValue) {
            final MqlExprValue mqlExpressionValue = (MqlExprValue) inputValue;
            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
            if (mqlExpressionValue.isArray()) {
                List<?> itemsList = null;
                try {
                    // An array the adapter cannot convert counts as not existing instead of
                    // propagating the error, and an empty list such as [] also gives false.
                    itemsList = datumAdapter.getArrayAsList(value);
                } catch (DSLException e) {
                    return false;
                }
                return (itemsList != null && !itemsList.isEmpty());
            } else if (mqlExpressionValue.isMap()) {
                // Maps are measured through their entries: the adapter's schema for the map must
                // be an array schema for the cast below, the entries schema is derived from it,
                // and the entries are fetched and turned into a list, so a map with no keys gives
                // false.
                Object mqlValue = mqlExpressionValue.getMqlValue();
                final MqlSchema mapSchema = datumAdapter.getMqlSchema(mqlValue);
                final ArrayMqlSchema entriesMqlSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) mapSchema);
                final Object mapEntriesArray = datumAdapter.getMapEntries(value, entriesMqlSchema);
                final List<?> entriesItems = datumAdapter.getArrayAsList(mapEntriesArray);
                return (entriesItems != null && !entriesItems.isEmpty());
            } else if (mqlExpressionValue.isRecord()) {
                Object mqlValue = mqlExpressionValue.getMqlValue();
                // Records exist exactly when the adapter's hasFields answers true for the
                // underlying value.
                return datumAdapter.hasFields(mqlValue);
            } else if (inputValue.getType().equals(ExprValueType.STRING)) {
                String stringValue = (String) value;
                return stringValue != null && !stringValue.isEmpty();
            }
        }
        // Reached by present values of any other kind, which, having passed the null check above,
        // give true.
        return value != null;
    }

}
