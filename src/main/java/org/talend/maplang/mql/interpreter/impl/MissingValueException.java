package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/**
 * Thrown when an expression hits a null or missing datum value. Evaluation turns it into the
 * missing value.
 */
public class MissingValueException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public MissingValueException() {
        super();
    }

    public MissingValueException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

}
