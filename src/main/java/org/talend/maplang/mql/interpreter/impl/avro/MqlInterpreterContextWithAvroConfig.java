/*
 * Joins the interpreter context with a schema cache over Avro schemas, and adds reading and
 * replacing of the AvroConfig.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;

public interface MqlInterpreterContextWithAvroConfig
        extends MqlInterpreterContext, SchemaCache<Schema> {
    void setAvroConfig(AvroConfig config);
    AvroConfig getAvroConfig();
}
