package org.talend.maplang.el.interpreter.api;

/**
 * Builds the values handled by the interpreter.
 */
public interface ExprValueFactory {

    /**
     * The value may be null; the visitor uses create(null) for the NULL value.
     */
    ExprValue create(Object value);

    /**
     * Builds the value from its text, read as a value of the given class.
     */
    ExprValue create(String value, Class<?> clazz);

}
