/*
 * Function form of equality. After the argument count is checked, both arguments are wrapped as
 * expression values and compared with isEqualTo.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * equals(a, b): true when the values are equal, as with the == operator.
 */
public class Equals extends AbstractExprLangFunction {

    public Equals() {
        super("equals", RESULT_BOOLEAN_CLASS, 2, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.LOGICAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        // Unlike the isPresentIn operators, nothing here catches an ExprValueException, so values
        // that cannot be compared raise an error to the caller instead of giving false.
        return exprValue(context, args[0]).isEqualTo(exprValue(context, args[1]));
    }

}
