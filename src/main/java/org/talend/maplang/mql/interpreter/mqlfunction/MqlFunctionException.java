/*
 * Reports failures from the function layer as an MqlInterpreterException. Each constructor passes
 * its arguments unchanged to the matching superclass constructor.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class MqlFunctionException extends MqlInterpreterException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public MqlFunctionException() {
        super();
    }

    /**
     * Also passes the DslContent and Range to the superclass along with the message and cause.
     */
    public MqlFunctionException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlFunctionException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlFunctionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlFunctionException(String msg) {
        super(msg);
    }

    public MqlFunctionException(Throwable cause) {
        super(cause);
    }
}
