/*
 * A distinct subtype of MqlDatumException that lets callers catch it separately from other datum
 * errors; each constructor forwards its arguments unchanged to the parent's matching one.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlUnknownPathException extends MqlDatumException {

    private static final long serialVersionUID = 1L;

    public MqlUnknownPathException() {
        super();
    }

    public MqlUnknownPathException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlUnknownPathException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlUnknownPathException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlUnknownPathException(String msg) {
        super(msg);
    }

    public MqlUnknownPathException(Throwable cause) {
        super(cause);
    }

}
