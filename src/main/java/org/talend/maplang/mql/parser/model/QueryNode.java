package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: parameterized WITH definitions (root query only), WITH and SET statements, then one
 * SELECT or several joined by UNION ALL. Used for the script's query, content sub-queries and
 * expression sub-queries.
 */
public class QueryNode {

    private boolean root;

    private List<ParameterizedWithNode> parameterizedWithNodes = new ArrayList<>();

    /**
     * WITH and SET statements share one list so that their written order is kept across both
     * kinds.
     */
    private List<AbstractMqlNode> varNodes = new ArrayList<>();

    private List<SelectNode> selectNodes = new ArrayList<>();

    public QueryNode() {
    }

    /**
     * True for the script's top query.
     */
    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean hasParameterizedWithNodes() {
        return !parameterizedWithNodes.isEmpty();
    }

    public List<ParameterizedWithNode> getParameterizedWithNodes() {
        return parameterizedWithNodes;
    }

    public void addParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {
        parameterizedWithNodes.add(parameterizedWithNode);
    }

    public boolean hasVarNodes() {
        return !varNodes.isEmpty();
    }

    /**
     * The WithNode and SetNode statements in the order they are written; empty when there are none.
     */
    public List<AbstractMqlNode> getVarNodes() {
        return varNodes;
    }

    public void addVarNode(AbstractMqlNode varNode) {
        varNodes.add(varNode);
    }

    /**
     * False both for a single SELECT and for none. True only when UNION ALL joins two or more.
     */
    public boolean hasMultipleSelectNodes() {
        return selectNodes.size() > 1;
    }

    public List<SelectNode> getSelectNodes() {
        return selectNodes;
    }

    public SelectNode getFirstSelectNode() {
        // Null before any SELECT is added.
        return selectNodes.isEmpty() ? null : selectNodes.get(0);
    }

    public void addSelectNode(SelectNode selectNode) {
        selectNodes.add(selectNode);
    }
}
