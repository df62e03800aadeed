/*
 * Models the FROM clause of a query. The inherited iteration part holds the sources, and this
 * class adds optional recursion, UNNEST, JOIN and GROUP BY parts, each null until the parser sets
 * it.
 */
package org.talend.maplang.mql.parser.model;

/**
 * "FROM sources [recursion] ... {UNNEST ...} [JOIN ...] [GROUP BY ...]".
 */
public class FromNode extends IterationNode {

    private RecursionNode recursionNode;

    /**
     * Only one UNNEST is kept here. Unlike the other parts it has no has-method, so callers test
     * getUnnestNode for null.
     */
    private UnnestNode unnestNode;

    private JoinNode joinNode;

    private GroupByNode groupByNode;

    public FromNode() {
    }

    /**
     * True for several comma-separated sources.
     */
    public boolean isMultiIterNode() {
        // Delegates to the IterParam returned by the inherited getter, so that parameter must be
        // set before this is called.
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
     * The first UNNEST; null when there is none.
     */
    public UnnestNode getUnnestNode() {
        return unnestNode;
    }

    public void setUnnestNode(UnnestNode unnestNode) {
        this.unnestNode = unnestNode;
    }

    public boolean hasJoinNode() {
        return joinNode != null;
    }

    public JoinNode getJoinNode() {
        return joinNode;
    }

    public void setJoinNode(JoinNode joinNode) {
        this.joinNode = joinNode;
    }

    public boolean hasGroupByNode() {
        return groupByNode != null;
    }

    public GroupByNode getGroupByNode() {
        return groupByNode;
    }

    public void setGroupByNode(GroupByNode groupByNode) {
        this.groupByNode = groupByNode;
    }
}
