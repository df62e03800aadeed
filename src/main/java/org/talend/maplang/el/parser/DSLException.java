package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A problem found in a script, with its severity (ERROR unless changed), the script text and the
 * range where it was found, and the output element being built when it happened.
 */
public class DSLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays ERROR unless updateSeverityLevel or setFatal changes it; no constructor sets it.
     */
    private SeverityLevel severityLevel = SeverityLevel.ERROR;

    private DslContent dslContent;

    private Range range;

    private String elementPath;

    public DSLException() {
        super();
    }

    public DSLException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause);
        this.dslContent = dslContent;
        this.range = range;
    }

    public DSLException(String msg, DslContent dslContent, Range range) {
        super(msg);
        this.dslContent = dslContent;
        this.range = range;
    }

    /**
     * An error at a single point: the range begins and ends at the location.
     */
    public DSLException(String msg, DslContent dslContent, Location location) {
        super(msg);
        this.dslContent = dslContent;
        // A null location gives a null range, not a range with null ends.
        this.range = location != null ? new Range(location, location) : null;
    }

    /**
     * This and the following constructors leave the script text and range null until
     * setRangeAndDslContent or updateRange sets them.
     */
    public DSLException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DSLException(String msg) {
        super(msg);
    }

    public DSLException(Throwable cause) {
        super(cause);
    }

    public SeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    public void updateSeverityLevel(SeverityLevel severityLevel) {
        this.severityLevel = severityLevel;
    }

    /**
     * Only FATAL counts; ERROR and every lower level are not fatal.
     */
    public boolean isFatal() {
        return severityLevel == SeverityLevel.FATAL;
    }

    public void setFatal() {
        this.severityLevel = SeverityLevel.FATAL;
    }

    public Range getRange() {
        return range;
    }

    public DslContent getDslContent() {
        return dslContent;
    }

    /**
     * Sets both together; either may be null.
     */
    public void setRangeAndDslContent(Range range, DslContent dslContent) {
        this.range = range;
        this.dslContent = dslContent;
    }

    /**
     * Takes the full range of the node, when the node has one.
     */
    public void updateRange(ELNode node) {
        // A null node, or a tree with no range anywhere, keeps the current range.
        if (node != null) {
            Range fullRange = node.getFullRange();
            if (fullRange != null) {
                this.range = fullRange;
            }
        }
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }

}
