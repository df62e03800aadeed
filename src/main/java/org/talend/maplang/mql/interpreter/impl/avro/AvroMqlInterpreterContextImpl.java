/*
 * Supplies an interpreter context whose schemas are Avro schemas. It holds one AvroConfig, which
 * starts as the default from AvroUtils and can be replaced. It passes that config into the datum
 * and schema configs its two factory methods build.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.datum.avro.AvroDatumConfig;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

/**
 * Avro datum implementation of {@link MqlInterpreterContext}.
 */
public class AvroMqlInterpreterContextImpl extends BaseMqlInterpreterContext<Schema>
        implements AvroMqlInterpreterContext {

    private AvroConfig avroConfig;

    public AvroMqlInterpreterContextImpl() {
        // No expression-language context is given, yet the default Avro config is still installed
        // by the other constructor.
        this(null);
    }

    public AvroMqlInterpreterContextImpl(ExprLangContext exprLangContext) {
        super(exprLangContext);
        this.avroConfig = AvroUtils.getDefaultAvroConfig();
    }

    @Override
    public void setAvroConfig(AvroConfig config) {
        // Only datum and schema configs created after this call get the new config; configs
        // already built keep the object they were given.
        this.avroConfig = config;
    }

    @Override
    public AvroConfig getAvroConfig() {
        return avroConfig;
    }

    @Override
    protected DatumConfig createDatumConfig() {
        // The datum config receives this context as well as the current Avro config.
        return new AvroDatumConfig(this, avroConfig);
    }

    @Override
    protected SchemaConfig<Schema> createSchemaConfig() {
        return new AvroSchemaConfig(avroConfig);
    }
}
