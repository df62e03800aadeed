/*
 * Exception type for the query interpreter that adds nothing to DSLException; each constructor
 * only forwards its arguments, and constantIfBlank catches it to treat the failed lookup as a null
 * value.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;

public class MqlDatumIndexOutOfBoundException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlDatumIndexOutOfBoundException() {
        super();
    }

    /**
     * Keeps the DSL content and location passed in, so the error can refer to its place in the
     * expression.
     */
    public MqlDatumIndexOutOfBoundException(String msg, DslContent dslContent, Location location) {
        super(msg, dslContent, location);
    }

    public MqlDatumIndexOutOfBoundException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlDatumIndexOutOfBoundException(String msg) {
        super(msg);
    }

    public MqlDatumIndexOutOfBoundException(Throwable cause) {
        super(cause);
    }

}
