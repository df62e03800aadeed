/*
 * Unchecked exception signalling that a mapping was canceled; its four constructors only forward
 * the message and cause to RuntimeException.
 */
package org.talend.maplang.mql.interpreter.impl;

/**
 * Exception thrown when a mapping is canceled.
 */
public class MqlInterpreterCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MqlInterpreterCanceledException() {
        super();
    }

    public MqlInterpreterCanceledException(String message, Throwable cause) {
        super(message, cause);
    }

    public MqlInterpreterCanceledException(String message) {
        super(message);
    }

    public MqlInterpreterCanceledException(Throwable cause) {
        super(cause);
    }
}
