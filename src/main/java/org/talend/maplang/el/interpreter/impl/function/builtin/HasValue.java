/*
 * Tests a single argument for a value by passing it straight to ExprValueUtils.hasValue.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * hasValue(value): true when the value is not null.
 */
public class HasValue extends AbstractExprLangFunction {

    public HasValue() {
        super("hasValue", RESULT_BOOLEAN_CLASS, 1, DselArgType.ANY);
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        // The raw argument is passed, not an exprValue wrapper, so the test sees the object
        // exactly as the caller supplied it.
        return ExprValueUtils.hasValue(args[0]);
    }

}
