package org.talend.maplang.mql.interpreter.json;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilderMode;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Entry point for running an MQL transformation over JSON content. The schema setters and both
 * setInput overloads return this same instance, so setup can be chained before one of the eval
 * methods runs. Content comes either as a whole JSON string or through a Reader, always with a
 * systemId naming its URI. Results come in two forms: evalAsString gives serialized JSON, and
 * evalAsPayload gives the parsed payload as a plain Object. Each form has an overload that takes a
 * ProgressMonitor. The input schema can be given as Avro or as an MqlSchema.
 */
public interface JsonMqlInterpreter extends MqlInterpreter<JsonMqlInterpreter> {

  /**
   * To set the Avro schema of the records to transform.
   *
   * @param schema the Avro schema of the records to transform
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setInputSchema(final Schema schema);

  /**
   * To set the MqlSchema of the records to transform.
   *
   * @param schema the MqlSchema of the records to transform
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setInputMqlSchema(MqlSchema schema);

  /**
   * To get the Avro schema of the records to transform.
   *
   * @return the Avro schema of the records to transform
   */
  Schema getInputSchema();

  /**
   * To set the Avro schema of the result of the transformation. When set, the result of the
   * transformation is constrained by the given output schema If not set, the schema of the results
   * is derived from the transformation definition.
   *
   * @param schema the Avro schema of the result of the transformation
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setOutputSchema(final Schema schema);

  /**
   * To set the content to transform (content is then parsed).
   *
   * @param systemId URI of the content
   * @param content the content to transform (as a serialized JSON)
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setInput(final String systemId, final String content);

  /**
   * To set the input to transform (content is then parsed).
   *
   * @param systemId URI of the content
   * @param input to read to get the content of the input to transform (as a serialized JSON)
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setInput(final String systemId, final Reader input);

  /**
   * To set the MQL schema builder mode of the transformation.
   *
   * @param mode the MQL schema builder mode of the transformation
   * @return this instance (can be convenient to chain method calls)
   */
  JsonMqlInterpreter setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode);

  /**
   * To apply the MQL transformation on the defined input.
   *
   * @return the serialized JSON representing the MQL transformation result
   */
  String evalAsString();

  /**
   * To apply the MQL transformation on the defined input.
   *
   * @param monitor self-defined progress monitor to get transformation process monitoring
   * @return the serialized JSON representing the MQL transformation result
   */
  String evalAsString(final ProgressMonitor monitor);

  /**
   * To apply the MQL transformation on the defined input (a parsed payload is returned)
   *
   * @return a parsed payload
   */
  Object evalAsPayload();

  /**
   * To apply the MQL transformation on the defined input (a parsed payload is returned)
   *
   * @param monitor self-defined progress monitor to get transformation process monitoring
   * @return a parsed payload
   */
  Object evalAsPayload(final ProgressMonitor monitor);
}
