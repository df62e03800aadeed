/*
 * Describes one field assignment of a record block. The inherited branches and default give the
 * value, and the name and range give the output field it writes and where that name sits in the
 * source.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;

/**
 * "name = content" in a block, possibly preceded by annotations (type BLOCK_ASSIGN).
 */
public class AssignNode extends AbstractConditionalAssignHolder {

    private String targetFieldName;

    private Range targetFieldRange;

    public AssignNode() {
    }

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public Range getTargetFieldRange() {
        return targetFieldRange;
    }

    public void setTargetFieldRange(Range targetFieldRange) {
        this.targetFieldRange = targetFieldRange;
    }
}
