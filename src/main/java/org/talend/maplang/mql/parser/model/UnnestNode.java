package org.talend.maplang.mql.parser.model;

/**
 * "UNNEST sources [recursion] ..." after a FROM or a previous UNNEST.
 */
public class UnnestNode extends IterationNode {

    private RecursionNode recursionNode;

    /**
     * UNNESTs form a singly linked chain, and the last one holds null here.
     */
    private UnnestNode unnestNode;

    public UnnestNode() {
    }

    /**
     * True for several comma-separated sources.
     */
    public boolean isMultiIterNode() {
        // Looks only at this UNNEST's sources. Throws NullPointerException if no source was set.
        return getIterParam().isMultiIter();
    }

    public boolean hasRecursionNode() {
        return recursionNode != null;
    }

    public RecursionNode getRecursionNode() {
        return recursionNode;
    }

    public void setRecursionNode(RecursionNode recursionNode) {
        this.recursionNode = recursionNode;
    }

    /**
     * The next UNNEST of the chain; null when there is none.
     */
    public UnnestNode getUnnestNode() {
        return unnestNode;
    }

    public void setUnnestNode(UnnestNode unnestNode) {
        this.unnestNode = unnestNode;
    }
}
