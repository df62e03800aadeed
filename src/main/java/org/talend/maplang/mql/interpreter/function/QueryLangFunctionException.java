/*
 * Defines the exception thrown for query-language function failures; every constructor hands its
 * arguments unchanged to MqlInterpreterException, so an instance can carry a message, a cause, and
 * optionally the DSL content and character range involved.
 */
package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class QueryLangFunctionException extends MqlInterpreterException {

    /** Element serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves message, cause and location all unset.
     */
    public QueryLangFunctionException() {
    }

    /**
     * The only form taking both a cause and a location in the DSL content.
     */
    public QueryLangFunctionException(final String msg, final Throwable cause, final DslContent dslContent,
            final Range characterRange) {
        super(msg, cause, dslContent, characterRange);
    }

    public QueryLangFunctionException(final String msg, final DslContent dslContent, final Range characterRange) {
        super(msg, dslContent, characterRange);
    }

    public QueryLangFunctionException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public QueryLangFunctionException(final String msg) {
        super(msg);
    }

    public QueryLangFunctionException(final Throwable cause) {
        super(cause);
    }
}
