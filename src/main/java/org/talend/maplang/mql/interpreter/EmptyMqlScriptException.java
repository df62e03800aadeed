package org.talend.maplang.mql.interpreter;

/**
 * It is thrown when the script AST resulting from the parsing of a MQL script
 * doesn't contain any MQL statement.
 *
 */
public class EmptyMqlScriptException extends RuntimeException {

    /**
     * Kept fixed at 1 so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public EmptyMqlScriptException() {
        super();
    }

    /**
     * This constructor exposes the full RuntimeException constructor, so callers can turn off
     * suppression and the stack trace when the exception is used only as a signal.
     */
    public EmptyMqlScriptException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public EmptyMqlScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmptyMqlScriptException(String message) {
        super(message);
    }

    public EmptyMqlScriptException(Throwable cause) {
        super(cause);
    }

}
