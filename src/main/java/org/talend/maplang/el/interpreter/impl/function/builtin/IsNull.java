/*
 * Reports whether its single argument is null, with the test kept in an overridable method that
 * call delegates to.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * isNull(value): true when the value is null.
 */
public class IsNull extends AbstractExprLangFunction {

    public IsNull() {
        super("isNull", RESULT_BOOLEAN_CLASS, 1, DselArgType.ANY);
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        return isNull(args[0]);
    }

    /**
     * Protected so a subclass can widen what counts as null; here only a Java null matches, since
     * call passes the raw argument unwrapped.
     */
    protected boolean isNull(Object value) {
        return value == null;
    }

}
