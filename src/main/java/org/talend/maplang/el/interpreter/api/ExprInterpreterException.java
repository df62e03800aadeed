/*
 * Signals that evaluating an expression failed. The four-argument form also carries the cause, the
 * script content and the range, and passes them all on to DSLException.
 */
package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * An expression cannot be evaluated.
 */
public class ExprInterpreterException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * For errors that have no cause and no position in a script.
     */
    public ExprInterpreterException(String msg) {
        super(msg);
    }

    public ExprInterpreterException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

}
