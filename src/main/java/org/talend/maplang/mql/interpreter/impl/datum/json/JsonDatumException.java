package org.talend.maplang.mql.interpreter.impl.datum.json;

import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/**
 * Raised when JSON content cannot be read, or does not fit the expected schema.
 */
public class JsonDatumException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public JsonDatumException() {
        super();
    }

    public JsonDatumException(String msg) {
        super(msg);
    }

    /**
     * The cause's message (for a parse error: what was found, and where) follows the message.
     */
    public JsonDatumException(String msg, Throwable cause) {
        // A null cause throws a NullPointerException here, and a cause with no message appends the
        // word "null".
        super(msg + " " + cause.getMessage(), cause);
    }

}
