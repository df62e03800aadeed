/*
 * Subclass of MqlInterpreterException that adds no state or behavior; each constructor only
 * forwards its arguments to the matching parent constructor, so callers can single out this
 * failure by its type alone.
 */
package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class MqlRecursiveSchemaException extends MqlInterpreterException {

    /**
     * Fixed serialization version; changing it makes previously serialized instances incompatible.
     */
    private static final long serialVersionUID = 1L;

    public MqlRecursiveSchemaException() {
        super();
    }

    /**
     * The DslContent and Range pair goes to the parent unchanged, alongside the message.
     */
    public MqlRecursiveSchemaException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlRecursiveSchemaException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlRecursiveSchemaException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlRecursiveSchemaException(String msg) {
        super(msg);
    }

    public MqlRecursiveSchemaException(Throwable cause) {
        super(cause);
    }

}
