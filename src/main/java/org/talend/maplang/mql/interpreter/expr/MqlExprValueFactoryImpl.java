/*
 * Creates expression values for the MQL interpreter, either by delegating to an optional wrapped
 * ExprValueFactory or by building MqlExprValueImpl instances. The optional interpreter context
 * supplies the datum adapter and decides which values count as MQL values. Both collaborators may
 * be null and are fixed in the constructor. The create(Object) and create(String, Class) overloads
 * delegate whenever a wrapped factory exists, while create with an explicit adapter and
 * createMissing always build MqlExprValueImpl directly.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

public class MqlExprValueFactoryImpl implements MqlExprValueFactory {

    private MqlInterpreterContext context;

    private ExprValueFactory exprValueFactory;

    public MqlExprValueFactoryImpl() {
        this(null, null);
    }

    public MqlExprValueFactoryImpl(MqlInterpreterContext context) {
        this(context, null);
    }

    public MqlExprValueFactoryImpl(ExprValueFactory exprValueFactory) {
        this(null, exprValueFactory);
    }

    public MqlExprValueFactoryImpl(MqlInterpreterContext context, ExprValueFactory exprValueFactory) {
        this.context = context;
        this.exprValueFactory = exprValueFactory;
    }

    protected DatumAdapter getDatumAdapter() {
        // Returns null when there is no context, so values built by create(Object) without a
        // context carry no adapter.
        return context != null ? context.getDatumConfig().getDatumAdapter() : null;
    }

    @Override
    public ExprValue create(Object value) {
        // A wrapped factory takes precedence; the adapter is looked up only when the value is
        // built here.
        return exprValueFactory != null ? exprValueFactory.create(value) : new MqlExprValueImpl(value, getDatumAdapter());
    }

    @Override
    public ExprValue create(String value, Class<?> clazz) {
        return exprValueFactory != null ? exprValueFactory.create(value, clazz) : new MqlExprValueImpl(value, clazz);
    }

    @Override
    public MqlExprValue create(Object value, DatumAdapter datumAdapter) {
        // The caller's adapter goes into the value, but the MQL flag is decided by isMqlValue from
        // the missing check and the context's own adapter.
        boolean isMqlValue = isMqlValue(value);
        return new MqlExprValueImpl(value, datumAdapter, isMqlValue);
    }

    protected boolean isMqlValue(Object value) {
        // Check for missing
        if (MissingDatum.isMissingValue(value)) {
            return true;
        }
        // Check for complex value(that is one that does not map to a primitive type)
        return context != null && !context.getDatumConfig().getDatumAdapter().isPrimitive(value);
    }

    @Override
    public MqlExprValue createMissing() {
        // The missing value is built with no adapter and with the MQL flag set directly, without
        // going through isMqlValue.
        return new MqlExprValueImpl(MissingDatum.VALUE, null, true);
    }
}
