/*
 * Base exception for datum errors, extending MqlInterpreterException. Each constructor passes its
 * arguments unchanged to the matching parent constructor, and two of them also attach DSL content
 * and a range.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class MqlDatumException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public MqlDatumException() {
        super();
    }

    public MqlDatumException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlDatumException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlDatumException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlDatumException(String msg) {
        super(msg);
    }

    public MqlDatumException(Throwable cause) {
        super(cause);
    }

}
