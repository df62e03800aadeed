/*
 * Holds one annotation parameter: its name, its raw value and a flag saying whether the value is
 * constant. The typed readers wrap the raw value through the context's expression value factory on
 * every call, so a context must be supplied each time.
 */
package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

public class AnnotationParamValue {

    private String name;

    private Object value;

    private boolean constant;

    public AnnotationParamValue(String name, Object value, boolean constant) {
        this.name = name;
        this.value = value;
        this.constant = constant;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean getValueAsBoolean(MqlInterpreterContext context) {
        ExprValue exprValue = context.getMqlExprValueFactory().create(value);
        // A null value reads as false instead of being converted.
        return exprValue.isNull() ? false : exprValue.booleanValue();
    }

    public String getValueAsString(MqlInterpreterContext context) {
        ExprValue exprValue = context.getMqlExprValueFactory().create(value);
        // A null value reads as null, which callers must handle.
        return exprValue.isNull() ? null : exprValue.stringValue();
    }

    public boolean isConstant() {
        return constant;
    }

}
