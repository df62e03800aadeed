package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.mql.interpreter.impl.avro.MqlInterpreterContextWithAvroConfig;

/**
 * Marker type joining the interpreter context with Avro configuration for JSON content; it adds
 * no members.
 */
public interface JsonMqlInterpreterContext extends MqlInterpreterContextWithAvroConfig {

}
