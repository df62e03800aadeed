package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A sub-query inside an expression, "(FROM ... SELECT ...)"; an EXTERNAL node whose image is the
 * text of the query.
 */
public class BaseQueryELNode extends ELNode {

    /**
     * Null until setQueryNode is called.
     */
    private QueryNode queryNode;

    public BaseQueryELNode(ELNodeType type, String image) {
        super(type, image);
    }

    public QueryNode getQueryNode() {
        return queryNode;
    }

    public void setQueryNode(QueryNode queryNode) {
        this.queryNode = queryNode;
    }

    @Override
    protected ELNode selfCopy() {
        BaseQueryELNode copy = new BaseQueryELNode(getType(), getImage());
        // The copy shares the same QueryNode object; the query itself is not copied.
        copy.setQueryNode(queryNode);
        return copy;
    }
}
