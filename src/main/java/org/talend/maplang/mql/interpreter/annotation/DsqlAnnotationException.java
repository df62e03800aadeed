/*
 * Exception for annotation errors raised by the interpreter; each constructor hands its arguments
 * unchanged to the matching MqlInterpreterException constructor. The forms taking DslContent and
 * Range tie the message to a location in the parsed source, while the others carry only a message,
 * a cause or both.
 */
package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class DsqlAnnotationException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public DsqlAnnotationException() {
        super();
    }

    public DsqlAnnotationException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public DsqlAnnotationException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public DsqlAnnotationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DsqlAnnotationException(String msg) {
        super(msg);
    }

    public DsqlAnnotationException(Throwable cause) {
        super(cause);
    }
}
