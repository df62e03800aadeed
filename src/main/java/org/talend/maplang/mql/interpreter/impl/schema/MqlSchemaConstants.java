/*
 * Holds shared MqlSchema instances for each primitive type and choice schemas that group common
 * sets of them. Each choice wraps an array declared just above it, so the static fields must keep
 * this order to be initialized before use.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;

public class MqlSchemaConstants {
    /**
     * A primitive schema with a null type, meaning no type at all.
     */
    public static final MqlSchema NONE_SCHEMA = new PrimitiveMqlSchema(null);

    public static final MqlSchema BOOLEAN_SCHEMA = new PrimitiveMqlSchema(SchemaType.BOOLEAN);

    public static final MqlSchema DOUBLE_SCHEMA = new PrimitiveMqlSchema(SchemaType.DOUBLE);

    public static final MqlSchema FLOAT_SCHEMA = new PrimitiveMqlSchema(SchemaType.FLOAT);

    public static final MqlSchema LONG_SCHEMA = new PrimitiveMqlSchema(SchemaType.LONG);

    public static final MqlSchema INTEGER_SCHEMA = new PrimitiveMqlSchema(SchemaType.INTEGER);

    public static final MqlSchema STRING_SCHEMA = new PrimitiveMqlSchema(SchemaType.STRING);

    /**
     * Private and used only in NUMERICS_SCHEMA. ALL_PRIMITIVE_SCHEMA gets its own decimal instance
     * from createDecimalSchema.
     */
    private static final MqlSchema DECIMAL_SCHEMA = new PrimitiveMqlSchema(SchemaType.DECIMAL);

    public static final MqlSchema BYTES_SCHEMA = new PrimitiveMqlSchema(SchemaType.BYTES);

    public static final MqlSchema DATE_SCHEMA = new PrimitiveMqlSchema(SchemaType.DATE);

    public static final MqlSchema TIME_SCHEMA = new PrimitiveMqlSchema(SchemaType.TIME);

    public static final MqlSchema DATETIME_SCHEMA = new PrimitiveMqlSchema(SchemaType.DATETIME);

    public static final MqlSchema NULL_SCHEMA = new PrimitiveMqlSchema(SchemaType.NULL);

    private static final MqlSchema UNKNOWN_SCHEMA = new UnknownMqlSchema();

    public static final MqlSchema[] NUMERICS_SCHEMA = { INTEGER_SCHEMA, LONG_SCHEMA, FLOAT_SCHEMA, DOUBLE_SCHEMA,
            DECIMAL_SCHEMA };

    public static final MqlSchema CHOICE_OF_NUMERICS = new ChoiceMqlSchema(NUMERICS_SCHEMA);

    /**
     * The base set leaves out decimal, date, time and datetime.
     */
    public static final MqlSchema[] BASE_PRIMITIVE_SCHEMA = { BOOLEAN_SCHEMA, DOUBLE_SCHEMA, FLOAT_SCHEMA, LONG_SCHEMA,
            INTEGER_SCHEMA, STRING_SCHEMA, BYTES_SCHEMA, NULL_SCHEMA };

    public static final MqlSchema CHOICE_OF_BASE_PRIMITIVES = new ChoiceMqlSchema(BASE_PRIMITIVE_SCHEMA);

    public static final MqlSchema[] ALL_PRIMITIVE_SCHEMA = { BOOLEAN_SCHEMA, DOUBLE_SCHEMA, FLOAT_SCHEMA, LONG_SCHEMA,
            INTEGER_SCHEMA, STRING_SCHEMA, createDecimalSchema(), BYTES_SCHEMA, DATE_SCHEMA, TIME_SCHEMA, DATETIME_SCHEMA,
            NULL_SCHEMA };

    public static final MqlSchema CHOICE_OF_ALL_PRIMITIVES = new ChoiceMqlSchema(ALL_PRIMITIVE_SCHEMA);

    public static final MqlSchema[] STRING_BYTES_SCHEMA = { STRING_SCHEMA, BYTES_SCHEMA };

    public static final MqlSchema CHOICE_OF_STRING_BYTES = new ChoiceMqlSchema(STRING_BYTES_SCHEMA);

    /**
     * Returns a new instance on each call, so setting a scale on it never changes a shared schema.
     */
    public static MqlSchema createDecimalSchema() {
        return new PrimitiveMqlSchema(SchemaType.DECIMAL);
    }

    /**
     * createDecimalSchema(2) returns a fresh decimal schema with scale 2, using the value that
     * setScale returns.
     */
    public static MqlSchema createDecimalSchema(int scale) {
        PrimitiveMqlSchema mqlSchema = (PrimitiveMqlSchema) createDecimalSchema();
        return mqlSchema.setScale(scale);
    }

    /**
     * Each caller gets its own copy, never the shared instance.
     */
    public static MqlSchema getUnknownSchema() {
        return UNKNOWN_SCHEMA.copy();
    }
}
