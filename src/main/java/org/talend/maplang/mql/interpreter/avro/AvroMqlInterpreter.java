/*
 * Avro flavour of the MQL interpreter: setters return the interpreter for chaining, input values
 * are Avro GenericContainer objects bound by name, and evaluation returns a payload, optionally
 * reporting to a progress monitor.
 */
package org.talend.maplang.mql.interpreter.avro;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.common.ProgressMonitor;

public interface AvroMqlInterpreter extends MqlInterpreter<AvroMqlInterpreter> {

    public AvroMqlInterpreter setInputSchema(Schema schema);

    public Schema getInputSchema();

    public AvroMqlInterpreter setOutputSchema(Schema schema);

    public AvroMqlInterpreter setInput(String name, GenericContainer value);

    public Object evalAsPayload();

    public Object evalAsPayload(ProgressMonitor monitor);

}
