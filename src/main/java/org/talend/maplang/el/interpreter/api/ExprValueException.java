package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;

/**
 * A value cannot be converted, compared or combined as asked.
 */
public class ExprValueException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * Where ExprEvalVisitorImpl catches one, it rethrows it as a DSL error with the script range.
     */
    public ExprValueException(String msg) {
        super(msg);
    }

    public ExprValueException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
