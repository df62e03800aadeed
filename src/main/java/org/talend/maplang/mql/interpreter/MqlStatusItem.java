package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;

/**
 * Holds one entry of an MqlExecutionStatus: its severity, message, source range, output element
 * path and optional exception.
 */
public interface MqlStatusItem {

    SeverityLevel getSeverityLevel();

    String getMessage();

    DSLException getException();

    Range getRange();

    String getElementPath();

    boolean isForced();

}
