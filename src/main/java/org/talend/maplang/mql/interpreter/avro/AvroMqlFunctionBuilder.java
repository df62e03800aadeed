/*
 * Avro variant of the function builder that binds the generic base builder to Avro Schema and
 * gives it an Avro interpreter context. That context is either created fresh, created around a
 * given expression language context, or passed in. The schema setters are overridden only to
 * narrow the return type, so chained calls keep the Avro builder type.
 */
package org.talend.maplang.mql.interpreter.avro;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;

public class AvroMqlFunctionBuilder extends BaseMqlFunctionBuilder<Schema> {

    public AvroMqlFunctionBuilder() {
        super(new AvroMqlInterpreterContextImpl());
    }

    public AvroMqlFunctionBuilder(ExprLangContext exprLangContext) {
        super(new AvroMqlInterpreterContextImpl(exprLangContext));
    }

    public AvroMqlFunctionBuilder(AvroMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public AvroMqlFunctionBuilder setInputSchema(Schema inputSchema) {
        super.setInputSchema(inputSchema);
        return this;
    }

    @Override
    public AvroMqlFunctionBuilder setOutputSchema(Schema outputSchema) {
        super.setOutputSchema(outputSchema);
        return this;
    }

}
