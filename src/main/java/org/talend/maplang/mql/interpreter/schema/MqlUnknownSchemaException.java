package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/**
 * Signals that a schema is unknown, so it can be neither checked nor built.
 */
public class MqlUnknownSchemaException extends MqlInterpreterException {

    /**
     * Exceptions are serializable, so a version id is declared.
     */
    private static final long serialVersionUID = 1L;

    public MqlUnknownSchemaException() {
        super();
    }

    public MqlUnknownSchemaException(String msg) {
        super(msg);
    }

}
