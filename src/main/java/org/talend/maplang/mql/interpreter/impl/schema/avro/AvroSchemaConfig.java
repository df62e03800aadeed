/*
 * Gives the interpreter the Avro schema class, a schema builder and a content provider. The
 * builder and the provider are each created on first request from the AvroConfig passed in, and
 * the same instance is returned on later calls.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Avro schema configuration.
 */
public class AvroSchemaConfig implements SchemaConfig<Schema> {

    private AvroConfig avroConfig;

    private AvroSchemaContentProvider schemaContentProvider;

    private SchemaBuilder<Schema> avroSchemaBuilder;

    public AvroSchemaConfig(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public Class<Schema> getSchemaClass() {
        return Schema.class;
    }

    @Override
    public SchemaBuilder<Schema> getSchemaBuilder() {
        if (avroSchemaBuilder == null) {
            // The DSQL name property and only the first of the original-name properties are read
            // once, when the builder is first created.
            avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                    AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()));
        }
        return avroSchemaBuilder;
    }

    @Override
    public SchemaContentProvider<Schema> getSchemaContentProvider() {
        if (schemaContentProvider == null) {
            // The provider keeps a reference to the config itself, so it shares the same object
            // this instance holds.
            schemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        }
        return schemaContentProvider;
    }
}
