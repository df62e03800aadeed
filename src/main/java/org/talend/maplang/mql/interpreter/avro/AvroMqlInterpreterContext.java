/*
 * Marker interface naming the interpreter context that carries Avro configuration.
 */
package org.talend.maplang.mql.interpreter.avro;

import org.talend.maplang.mql.interpreter.impl.avro.MqlInterpreterContextWithAvroConfig;

public interface AvroMqlInterpreterContext extends MqlInterpreterContextWithAvroConfig {

}
