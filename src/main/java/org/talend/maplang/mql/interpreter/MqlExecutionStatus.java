/*
 * Collects the status items raised during a run, each with a severity, message, source range,
 * element path and optional exception. It reports the highest severity seen, whether the run is
 * OK, and whether the configured item limit has been reached.
 */
package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;

public interface MqlExecutionStatus {

    /**
     * Limit of 50 items, available to implementations as a default for setLimitSize.
     */
    int DEFAULT_LIMIT_SIZE = 50;

    SeverityLevel getHighestSeverityLevel();

    MqlStatusItem addItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception, boolean forced);

    List<MqlStatusItem> getStatusItems();

    List<MqlStatusItem> getStatusItems(SeverityLevel severityLevel);

    boolean isOK();

    void clear();

    int getSize();

    void setLimitSize(int limitSize);

    int getLimitSize();

    boolean isLimitSizeReached();

}
