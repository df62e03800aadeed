package org.talend.maplang.mql.parser.model;

/**
 * "RECURSIVE [ON] path [DEPTH $d] [PARENT $p]" of a FROM or UNNEST: the path is followed from each
 * item to its children.
 */
public class RecursionNode {

    private String sourceHPath;

    private String depthVariable;

    private String parentVariable;

    /**
     * False for plain RECURSIVE.
     */
    private boolean recursiveOn;

    public RecursionNode() {
    }

    public String getSourceHPath() {
        return sourceHPath;
    }

    public void setSourceHPath(String sourceHPath) {
        this.sourceHPath = sourceHPath;
    }

    /**
     * Without DEPTH the variable stays null and this is false. The same holds for PARENT below.
     */
    public boolean hasDepthVariable() {
        return depthVariable != null;
    }

    public String getDepthVariable() {
        return depthVariable;
    }

    public void setDepthVariable(String depthVariable) {
        this.depthVariable = depthVariable;
    }

    public boolean hasParentVariable() {
        return parentVariable != null;
    }

    public String getParentVariable() {
        return parentVariable;
    }

    public void setParentVariable(String parentVariable) {
        this.parentVariable = parentVariable;
    }

    /**
     * True for "RECURSIVE ON": a path of several segments is split at its array segments.
     */
    public boolean isRecursiveOn() {
        return recursiveOn;
    }

    public void setRecursiveOn(boolean recursiveOn) {
        this.recursiveOn = recursiveOn;
    }
}
