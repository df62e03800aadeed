/*
 * Factory for new datums: single values are created directly, while records and arrays or maps go
 * through builders that collect fields or items and then build. By default the array and map entry
 * points both delegate to the deprecated combined builder, so an implementation needs only that
 * method to support both.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public interface MqlDatumBuilder {

    MqlDatum newSingleDatum(Object data, MqlSchema mqlSchema, MqlInterpreterContext context);

    RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema recordMqlSchema, MqlInterpreterContext context);

    /**
     * Use {@link #getArrayDatumBuilder(ArrayMqlSchema, MqlInterpreterContext)} or
     * {@link #getMapDatumBuilder(ArrayMqlSchema, MqlInterpreterContext)}
     */
    @Deprecated
    ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema arrayMqlSchema, MqlInterpreterContext context);

    default ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema arrayMqlSchema, MqlInterpreterContext context) {
        return this.getArrayMapDatumBuilder(arrayMqlSchema, context);
    }

    default ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema arrayMqlSchema, MqlInterpreterContext context) {
        return this.getArrayMapDatumBuilder(arrayMqlSchema, context);
    }

    interface RecordDatumBuilder {

        RecordDatumBuilder addField(String fieldName, MqlDatum fieldValue, MqlSchemaField fieldMqlSchema);

        /**
         * The isNewField flag is ignored by default, and the field is added as with the
         * three-argument form.
         */
        default RecordDatumBuilder addField(String fieldName, MqlDatum fieldValue, MqlSchemaField fieldMqlSchema,
                boolean isNewField) {
            return this.addField(fieldName, fieldValue, fieldMqlSchema);
        }

        MqlDatum build();

        /**
         * By default the join key datum is ignored and a plain build runs.
         */
        default MqlDatum build(MqlDatum forJoinOnKey) {
            return this.build();
        }


    }

    interface ArrayMapDatumBuilder {

        ArrayMapDatumBuilder addItem(MqlDatum itemValue);

        /**
         * Item paths are dropped by default, as are the full paths in addAllItems below.
         */
        default ArrayMapDatumBuilder addItem(MqlDatum itemValue, String itemFullPath) {
            return this.addItem(itemValue);
        }

        /**
         * Replacing an item is optional; builders that do not override it throw
         * UnsupportedOperationException.
         */
        default ArrayMapDatumBuilder setItem(int item, MqlDatum newItemValue) {
            throw new UnsupportedOperationException();
        }

        ArrayMapDatumBuilder addAllItems(MqlDatum arrayMapDatum);

        default ArrayMapDatumBuilder addAllItems(MqlDatum arrayMapDatum, String arrayMapFullPath) {
            return this.addAllItems(arrayMapDatum);
        }

        MqlDatum build();

    }

}
