package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * An expression used as a condition does not give a boolean.
 */
public class NotEvaluableAsBooleanException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    /**
     * Without script text or range.
     */
    public NotEvaluableAsBooleanException(String msg) {
        super(msg);
    }

    /**
     * The visitor builds it from the ExprValueException of a failed booleanValue or not(), at the
     * node's range.
     */
    public NotEvaluableAsBooleanException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

}
