package org.talend.maplang.el.parser;

/**
 * Severity of a reported problem, from the lowest to the highest.
 */
public enum SeverityLevel {

    /**
     * Declaration order is the order of severity: isLessThan and isGreaterOrEqualsTo compare it,
     * so reordering the constants changes them.
     */
    OK,
    INFO,
    WARN,
    ERROR,
    FATAL;

    public boolean isOK() {
        return this == OK;
    }

    public boolean isFatal() {
        return this == FATAL;
    }

    /**
     * Strictly lower than the other level.
     */
    public boolean isLessThan(SeverityLevel other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterOrEqualsTo(SeverityLevel other) {
        return compareTo(other) >= 0;
    }

}
