/*
 * Creates Avro or JSON MQL interpreters from a new expression-language context, a caller-supplied
 * one, or a ready interpreter context. The no-argument methods build a separate ExprLangContext on
 * each call, so interpreters created that way do not share one.
 */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.json.JsonMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;

public class MqlInterpreterFactory {

    /**
     * The private constructor blocks instantiation, so every use goes through the static methods.
     */
    private MqlInterpreterFactory() {
    }

    public static AvroMqlInterpreter createForAvro() {
        return createForAvro(new ExprLangContext());
    }

    public static AvroMqlInterpreter createForAvro(ExprLangContext exprLangContext) {
        return new AvroMqlInterpreterImpl(exprLangContext);
    }

    /**
     * Accepts a context already built, for example by MqlInterpreterContextFactory.createForAvro,
     * and hands it to the interpreter.
     */
    public static AvroMqlInterpreter createForAvro(AvroMqlInterpreterContext interpreterContext) {
        return new AvroMqlInterpreterImpl(interpreterContext);
    }

    public static JsonMqlInterpreter createForJson() {
        return createForJson(new ExprLangContext());
    }

    public static JsonMqlInterpreter createForJson(ExprLangContext exprLangContext) {
        return new JsonMqlInterpreterImpl(exprLangContext);
    }

    /**
     * This is the JSON counterpart of the Avro overload above and takes a context from
     * MqlInterpreterContextFactory.createForJson.
     */
    public static JsonMqlInterpreter createForJson(JsonMqlInterpreterContext interpreterContext) {
        return new JsonMqlInterpreterImpl(interpreterContext);
    }

}
