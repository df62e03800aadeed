package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;

/**
 * Builds {@link ExprValueImpl} values. It is used when the context has no value factory; it is
 * never installed in a context.
 */
public class ExprValueFactoryImpl implements ExprValueFactory {

    /**
     * It holds no state, so one instance serves every context that has no value factory.
     */
    private static final ExprValueFactory DEFAULT_FACTORY = new ExprValueFactoryImpl();

    /**
     * The value factory of the context, or this default factory when the context has none.
     */
    public static ExprValueFactory getFactory(ExprLangContext context) {
        // A null context is accepted and also gives the default factory.
        ExprValueFactory factory = context != null ? context.getExprValueFactory() : null;
        return factory != null ? factory : DEFAULT_FACTORY;
    }

    @Override
    public ExprValue create(Object value) {
        return new ExprValueImpl(value);
    }

    @Override
    public ExprValue create(String value, Class<?> clazz) {
        return new ExprValueImpl(value, clazz);
    }

}
