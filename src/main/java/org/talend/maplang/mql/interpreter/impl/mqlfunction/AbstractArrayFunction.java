/*
 * Decides whether an input datum counts as one item or as a collection of items, judged against
 * the output array schema, and creates array or map datum builders for that schema. isSingleItem
 * checks known schemas through a schema-compatibility checker that is created on first use and
 * then reused.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder.ArrayMapDatumBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

/**
 * Base function for array functions
 *
 */
abstract public class AbstractArrayFunction extends AbstractMqlFunction implements MqlSingleFunction {

    protected static final String UNION_ITEM_PATH_PREFIX = "#";

    private MqlSchemaCompatibility schemaCompat;

    /**
     * Scalars are always single items. An array is single only when both schemas are known and the
     * datum's schema is not compatible with the output array schema. A map is single only when
     * both schemas are known and the output item schema is a map. Without known schemas, arrays
     * and maps are treated as collections.
     */
    protected boolean isSingleItem(MqlDatum datum) {
        ArrayMqlSchema outputArrayMqlSchema = getOutputArrayMqlSchema();
        if (datum.isArray()) {
            if (outputArrayMqlSchema != null && hasKnownSchema(datum)) {
                // ambiguity between index built on #1, ... and array of array
                return !getSchemaCompat().areCompatible(datum.getMqlSchema(), outputArrayMqlSchema);
            }
            return false;
        } else if (datum.isMap()) {
            if (outputArrayMqlSchema != null && hasKnownSchema(datum)) {
                // ambiguity between index built on some keys and map
                return MqlSchemaUtils.isMap(outputArrayMqlSchema.getItemSchema(), true);
            }
            return false;
        } else {
            return true;
        }
    }

    protected boolean hasKnownSchema(MqlDatum datum) {
        return datum.hasMqlSchema() && !MqlSchemaUtils.isUnknown(datum.getMqlSchema());
    }

    /**
     * Created on the first call and kept in the field. Choice schemas are checked against values,
     * and primitive schemas count as compatible with each other.
     */
    protected MqlSchemaCompatibility getSchemaCompat() {
        if (schemaCompat == null) {
            this.schemaCompat = new MqlSchemaCompatibility();
            schemaCompat.setCheckValueAgainstChoice(true);
            schemaCompat.setPrimitiveAreCompatible(true);
        }
        return schemaCompat;
    }

    /**
     * The map flag picks a map builder over an array builder. Both use the same output array
     * schema and context.
     */
    protected ArrayMapDatumBuilder getArrayMapDatumBuilder(boolean map) {
        return map ? getMqlDatumBuilder().getMapDatumBuilder(getOutputArrayMqlSchema(), getContext())
                : getMqlDatumBuilder().getArrayDatumBuilder(getOutputArrayMqlSchema(), getContext());
    }


}
