package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;

/**
 * Adds MQL-specific kinds, such as records, arrays, maps and the missing marker, to the plain
 * expression value.
 */
public interface MqlExprValue extends ExprValue {

    /**
     * the value is an MQL value, i.e. not a standard simple data type
     */
    boolean isMqlValue();

    Object getMqlValue();

    boolean isRecord();

    boolean isArray();

    boolean isMap();

    boolean isMissing();

    /**
     * Values that are not MQL values are never treated as missing, so a null or plain value
     * returns false.
     */
    static boolean isMissing(ExprValue exprValue) {
        return (exprValue instanceof MqlExprValue) ? ((MqlExprValue) exprValue).isMissing() : false;
    }
}
