/*
 * Holds one group-by key: the expression node, an optional alias, and, when the expression is a
 * single hierarchical path or variable, that child's image. The two-argument constructor derives
 * path and variable by inspecting the node; the four-argument one takes them as given; the copy
 * constructor duplicates the node through copy and reuses the strings.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class GroupByKey {

	private ELNode groupByExprNode;

	private String groupByAlias;

	private String groupByPath;

	private String groupByVariable;

	public GroupByKey(ELNode groupByExprNode, String groupByAlias, String groupByPath, String groupByVariable) {
		this.groupByExprNode = groupByExprNode;
		this.groupByAlias = groupByAlias;
		this.groupByPath = groupByPath;
		this.groupByVariable = groupByVariable;
	}

	public GroupByKey(ELNode groupByExprNode, String groupByAlias) {
		this.groupByExprNode = groupByExprNode;
		this.groupByAlias = groupByAlias;
		// Since the single child has one type, at most one of path and variable ends up non-null.
		this.groupByPath = getGroupByPath(groupByExprNode);
		this.groupByVariable = getGroupByVariable(groupByExprNode);
	}

	public GroupByKey(GroupByKey groupByKey) {
		this.groupByExprNode = groupByKey.getGroupByExprNode().copy();
		this.groupByAlias = groupByKey.getGroupByAlias();
		this.groupByPath = groupByKey.getGroupByPath();
		this.groupByVariable = groupByKey.getGroupByVariable();
	}

	public ELNode getGroupByExprNode() {
		return groupByExprNode;
	}

	/**
	 * A null alias means none was supplied.
	 */
	public boolean hasGroupByAlias() {
		return groupByAlias != null;
	}

	public String getGroupByAlias() {
		return groupByAlias;
	}

	public String getGroupByPath() {
		return groupByPath;
	}

	public String getGroupByVariable() {
		return groupByVariable;
	}

	private String getGroupByPath(ELNode groupByExprNode) {
		return getGroupByImage(groupByExprNode, ELNodeType.HPATH);
	}

	private String getGroupByVariable(ELNode groupByExprNode) {
		return getGroupByImage(groupByExprNode, ELNodeType.VARIABLE);
	}

	/**
	 * Yields the child's image only when the node has exactly one child of the requested type; any
	 * other shape, such as several children or a literal child, gives null.
	 */
	private String getGroupByImage(ELNode groupByExprNode, ELNodeType type) {
		if (groupByExprNode.hasSingleChild() && groupByExprNode.getChild(0).getType() == type)
			return groupByExprNode.getChild(0).getImage();
		else
			return null;
	}
}
