/*
 * Lets a schema framework supply its own schema objects of type S, either by looking them up by
 * name or by assembling records, arrays, maps, choices and enums through chained builders that
 * each end in build(). Primitive schemas are mapped from PrimitiveMqlSchema values.
 */
package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

/**
 * Allows a given schema management framework to provide schema structures and data features.
 *
 */
public interface SchemaBuilder<S> {

    S getSchema(String schemaName);

    S getRecord(String schemaName);

    RecordSchemaBuilder<S> record(String schemaName);

    interface RecordSchemaBuilder<S> {

        /**
         * Each field call returns a record builder so fields can be chained before build(); the
         * overload below takes the field schema by name instead of as an S.
         */
        RecordSchemaBuilder<S> field(int fieldPosition, String fieldName, String dsqlFieldName, S fieldSchema, boolean optional);

        RecordSchemaBuilder<S> field(int fieldPosition, String fieldName, String dsqlFieldName, String fieldSchema,
                boolean optional);

        S build();
    }

    ArraySchemaBuilder<S> array();

    interface ArraySchemaBuilder<S> {

        ArraySchemaBuilder<S> items(S elementType);

        ArraySchemaBuilder<S> items(String elementName);

        S build();
    }

    MapSchemaBuilder<S> map();

    interface MapSchemaBuilder<S> {

        MapSchemaBuilder<S> values(S valueType);

        MapSchemaBuilder<S> values(String valueName);

        S build();
    }

    ChoiceSchemaBuilder<S> choice();

    interface ChoiceSchemaBuilder<S> {

        ChoiceSchemaBuilder<S> addType(S alternativeType);

        ChoiceSchemaBuilder<S> addType(String alternativeName);

        S build();
    }

    S getEnum(String schemaName);

    EnumSchemaBuilder<S> enumeration(String schemaName);

    interface EnumSchemaBuilder<S> {

        EnumSchemaBuilder<S> symbolType(S symbolType);

        EnumSchemaBuilder<S> symbol(String symbolName);

        S build();
    }

    S primitive(PrimitiveMqlSchema schema);

    /**
     * Implementations that do not override this throw MqlUnknownSchemaException instead of
     * returning a schema.
     */
    default S unknown() {
        throw new MqlUnknownSchemaException();
    }

}
