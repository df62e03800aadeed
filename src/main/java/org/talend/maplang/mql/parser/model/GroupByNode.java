/*
 * Models a GROUP BY clause: ordered keys, an optional name for each group, the LET and SET
 * statements of the groups and an optional HAVING filter. Lists start empty and grow through add
 * calls in source order. The single-valued parts stay null until they are set.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * "GROUP BY key, ... [GROUP AS name] {LET|SET ...} [HAVING expression]".
 */
public class GroupByNode {

    private List<GroupByKeyNode> groupByKeys = new ArrayList<>();

    private String groupAs;

    /**
     * Keeps LET and SET nodes in one list so their relative order is kept; isLet and isSet tell
     * them apart.
     */
    private List<AbstractVariableNode> varNodes = new ArrayList<>();

    private HavingNode havingNode;

    public GroupByNode() {
    }

    public List<GroupByKeyNode> getGroupByKeys() {
        return groupByKeys;
    }

    public void addGroupByKey(GroupByKeyNode groupByKey) {
        groupByKeys.add(groupByKey);
    }

    public boolean hasGroupAs() {
        return groupAs != null;
    }

    public String getGroupAs() {
        return groupAs;
    }

    public void setGroupAs(String groupAs) {
        this.groupAs = groupAs;
    }

    public boolean hasVarNodes() {
        return !varNodes.isEmpty();
    }

    /**
     * The LET and SET statements of the groups, in order; empty when there are none.
     */
    public List<AbstractVariableNode> getVarNodes() {
        return varNodes;
    }

    public void addVarNode(AbstractVariableNode varNode) {
        varNodes.add(varNode);
    }

    public boolean hasHavingNode() {
        return havingNode != null;
    }

    public HavingNode getHavingNode() {
        return havingNode;
    }

    public void setHavingNode(HavingNode havingNode) {
        this.havingNode = havingNode;
    }
}
