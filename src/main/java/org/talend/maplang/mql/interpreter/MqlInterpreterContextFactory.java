/*
 * Builds interpreter contexts for Avro or JSON data, each backed by its matching implementation
 * class. The no-argument variants pass a null expression-language context rather than a fresh one,
 * unlike the no-argument methods of MqlInterpreterFactory.
 */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.impl.json.JsonMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;

public class MqlInterpreterContextFactory {

    public static AvroMqlInterpreterContext createForAvro() {
        return createForAvro(null);
    }

    public static AvroMqlInterpreterContext createForAvro(ExprLangContext exprLangContext) {
        return new AvroMqlInterpreterContextImpl(exprLangContext);
    }

    public static JsonMqlInterpreterContext createForJson() {
        return createForJson(null);
    }

    /**
     * Each call returns a new instance, so contexts are not cached or shared between callers.
     */
    public static JsonMqlInterpreterContext createForJson(ExprLangContext exprLangContext) {
        return new JsonMqlInterpreterContextImpl(exprLangContext);
    }

}
