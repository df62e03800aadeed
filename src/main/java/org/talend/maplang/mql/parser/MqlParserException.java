/*
 * Reports an MQL parsing error, with an optional cause and, where known, the parsed content and
 * the range within it. Every constructor passes its arguments unchanged to DSLException.
 */
package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error found while parsing an MQL script, path or expression.
 */
public class MqlParserException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlParserException(String msg) {
        super(msg);
    }

    public MqlParserException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Use this form to point at the faulty text: the range locates it within the given content.
     */
    public MqlParserException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlParserException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
