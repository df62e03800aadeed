package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base of FROM, UNNEST and JOIN: "source [INDEX $i [= start]] {LET|SET ...} [WHERE expression
 * {LET|SET ...}]".
 */
public abstract class IterationNode {

    private IterParam iterParam;

    private IndexVariableNode indexVariableNode;

    /**
     * These are the statements before WHERE; the ones after it go to postWhereVarNodes. The WHERE
     * position is kept only by which list a statement is in.
     */
    private List<AbstractVariableNode> varNodes = new ArrayList<>();

    private WhereNode whereNode;

    private List<AbstractVariableNode> postWhereVarNodes = new ArrayList<>();

    public IterParam getIterParam() {
        return iterParam;
    }

    public void setIterParam(IterParam iterParam) {
        this.iterParam = iterParam;
    }

    /**
     * True when the (first) source is an expression other than a plain path.
     */
    public boolean hasExpressionSourceNode() {
        // Looks only at the first source of the chain. Calling this before setIterParam throws
        // NullPointerException.
        return iterParam.hasExpressionSourceNode();
    }

    /**
     * The (first) source expression, a ROOT node.
     */
    public ELNode getSourceNode() {
        return iterParam.getSourceNode();
    }

    public boolean hasIndexVariableNode() {
        return indexVariableNode != null;
    }

    public IndexVariableNode getIndexVariableNode() {
        return indexVariableNode;
    }

    public void setIndexVariableNode(IndexVariableNode indexVariableNode) {
        this.indexVariableNode = indexVariableNode;
    }

    public boolean hasVarNodes() {
        return !varNodes.isEmpty();
    }

    /**
     * The LET and SET statements written before WHERE, in order; empty when there are none.
     */
    public List<AbstractVariableNode> getVarNodes() {
        // Returns the live list, so changes a caller makes show in the node.
        return varNodes;
    }

    public void addVarNode(AbstractVariableNode varNode) {
        varNodes.add(varNode);
    }

    public boolean hasWhereNode() {
        return whereNode != null;
    }

    /**
     * Null when there is no WHERE.
     */
    public WhereNode getWhereNode() {
        return whereNode;
    }

    public void setWhereNode(WhereNode whereNode) {
        this.whereNode = whereNode;
    }

    public boolean hasPostWhereVarNodes() {
        return !postWhereVarNodes.isEmpty();
    }

    /**
     * The LET and SET statements written after WHERE, in order; empty when there are none.
     */
    public List<AbstractVariableNode> getPostWhereVarNodes() {
        return postWhereVarNodes;
    }

    public void addPostWhereVarNode(AbstractVariableNode varNode) {
        postWhereVarNodes.add(varNode);
    }
}
