package org.talend.maplang.mql.interpreter;

import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlReader;
import org.talend.maplang.mql.interpreter.datum.MqlWriter;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

public interface MqlIOConfig {

    /**
     * Allows to set up the I/O Configuration system.
     * 
     * IMPORTANT: MQL input and output schemas can be directly associated to Input like Configuration with the
     * {@code setInputMqlSchema} and {@code setOutputMqlSchema} methods of the {@code MqlInterpreter}
     * 
     * @param interpreterContext the interpreter context
     */
    void setup(MqlInterpreterContext interpreterContext);

    /**
     * Return SchemaConfig of previously call setup(<...>)
     */
    SchemaConfig<?> getSchemaConfig();

    /**
     * Return SchemaCache built from {@link #getSchemaConfig}
     */
    SchemaCache<?> getSchemaCache();

    /**
     * Return a DatumConfig.
     */
    DatumConfig getDatumConfig();

    /**
     * Return a MqlReader.
     */
    MqlReader getMqlReader();

    /**
     * Return a MqlWriter.
     */
    MqlWriter getMqlWriter();

    /**
     * Return true if inputMqlSchema should contains a {@code CustomSchema} object.
     */
    default boolean needCustomSchemaInMqlSchema() {
        // The default is true, so every implementation expects a CustomSchema in the input schema
        // unless it overrides this.
        return true;
    }

}
