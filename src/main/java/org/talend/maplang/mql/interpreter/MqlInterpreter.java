/*
 * Defines a fluent interpreter that is configured with a script, given as text, stream, reader or
 * parsed model, plus named inputs, global variables, input and output schemas and an output name.
 * The self-bounded type parameter lets most setters return the concrete implementation, so calls
 * chain without casts.
 */
package org.talend.maplang.mql.interpreter;

import java.io.InputStream;
import java.io.Reader;

import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public interface MqlInterpreter<T extends MqlInterpreter<T>> {

    MqlInterpreterContext getContext();

    T setGlobalVariable(String variableName, Object value);

    T setGlobalVariables(String globalVariablesMap);

    T setScript(String script);

    T setScript(InputStream inputStream);

    T setScript(InputStream inputStream, String charset);

    T setScript(Reader reader);

    T setScriptModel(ScriptNode script);

    T setInput(String name, InputStream input);

    T setInput(String name, InputStream input, String charset);

    /**
     * Unlike the other setters, the two schema setters return the base interface type, so a chain
     * that continues after them loses the concrete type.
     */
    MqlInterpreter<T> setInputMqlSchema(MqlSchema inputMqlSchema);

    MqlSchema getInputMqlSchema();

    MqlInterpreter<T> setOutputMqlSchema(MqlSchema mqlOutputSchema);

    MqlSchema getOutputMqlSchema();

    T setOutputName(String outputName);

}
