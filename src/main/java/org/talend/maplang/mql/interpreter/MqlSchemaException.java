package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Generally it is thrown when the MQL script contains illegal expressions.
 * It is detected before running the transformation.
 *
 */
public class MqlSchemaException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public MqlSchemaException() {
        super();
    }

    /**
     * Give range when possible, so the illegal expression can be located in the script.
     */
    public MqlSchemaException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlSchemaException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlSchemaException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlSchemaException(String msg) {
        super(msg);
    }

    public MqlSchemaException(Throwable cause) {
        super(cause);
    }

}
