/*
 * Reports a failed function call with its cause, script content and range; the evaluator raises it
 * for built-in, extended and Java calls alike.
 */
package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * A function call of an expression failed.
 */
public class FunctionCallException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    public FunctionCallException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

}
