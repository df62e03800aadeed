/*
 * Error raised when a function cannot be called or its call fails; ExprLangFunctions wraps any
 * runtime exception from a call in it, keeping the cause and passing null content and range.
 */
package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * A function cannot be called with the given arguments, or failed.
 */
public class ExprLangFunctionException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by the argument checks and for an unknown function name.
     */
    public ExprLangFunctionException(String msg) {
        super(msg);
    }

    public ExprLangFunctionException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

}
