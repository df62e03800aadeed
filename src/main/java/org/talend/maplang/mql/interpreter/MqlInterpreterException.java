package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Generally it is thrown when there's a problem during the transformation of
 * the data that is passed by the input.
 *
 */
public class MqlInterpreterException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlInterpreterException() {
        super();
    }

    /**
     * Pass dslContent and range whenever they are known, so reports can show where in the script
     * the error is.
     */
    public MqlInterpreterException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlInterpreterException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlInterpreterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlInterpreterException(String msg) {
        super(msg);
    }

    public MqlInterpreterException(Throwable cause) {
        super(cause);
    }

}
