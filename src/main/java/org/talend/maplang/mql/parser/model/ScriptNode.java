package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * A parsed script: its ROOT annotations, then either a query or "SELECT *" alone.
 */
public class ScriptNode extends AbstractMqlNode {

    private QueryNode queryNode;

    /**
     * Set for a "SELECT *" script, which has no queryNode.
     */
    private boolean selectAll;

    private DslContent dslContent;

    public ScriptNode() {
    }

    /**
     * False for a "SELECT *" script.
     */
    public boolean hasQueryNode() {
        return queryNode != null;
    }

    /**
     * Null when the script has no query.
     */
    public QueryNode getQueryNode() {
        return queryNode;
    }

    public void setQueryNode(QueryNode queryNode) {
        this.queryNode = queryNode;
    }

    /**
     * True when the script is just "SELECT *": the output is the input.
     */
    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * Null until setDslContent is called; nothing in this class sets it.
     */
    public DslContent getDslContent() {
        return dslContent;
    }

    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }
}
