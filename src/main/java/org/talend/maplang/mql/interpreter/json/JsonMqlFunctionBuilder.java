package org.talend.maplang.mql.interpreter.json;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.impl.json.JsonMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;

/**
 * JSON builder; the schemas are Avro schemas, and the overrides below only narrow the return type
 * so chained calls keep the JSON builder type.
 */
public class JsonMqlFunctionBuilder extends BaseMqlFunctionBuilder<Schema> {

    public JsonMqlFunctionBuilder() {
        // Each builder gets a new context of its own.
        super(new JsonMqlInterpreterContextImpl());
    }

    public JsonMqlFunctionBuilder(ExprLangContext exprLangContext) {
        // The new context wraps the given expression-language context.
        super(new JsonMqlInterpreterContextImpl(exprLangContext));
    }

    /**
     * Uses the given context as is, so the builder shares its state with that context.
     */
    public JsonMqlFunctionBuilder(JsonMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public JsonMqlFunctionBuilder setInputSchema(Schema inputSchema) {
        // The override narrows the return type so that chained calls keep returning the JSON
        // builder.
        super.setInputSchema(inputSchema);
        return this;
    }

    @Override
    public JsonMqlFunctionBuilder setOutputSchema(Schema outputSchema) {
        super.setOutputSchema(outputSchema);
        return this;
    }

}
