/*
 * Builds MQL-specific expression nodes for the parser, choosing MQL subclasses by node type or
 * requested class. Creation without an image yields an MqlELNode, and HPATH types get an
 * HPathNode. Class-based requests map query, predicate-path and parameterized-call node classes to
 * MQL counterparts before deferring to the default factory.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.DefaultELNodeFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;

public class MqlELNodeFactory extends DefaultELNodeFactory {

    public ELNode create() {
        return new MqlELNode();
    }

    public ELNode create(DslContent dslContent) {
        return new MqlELNode(dslContent);
    }

    public ELNode create(ELNodeType type) {
        return new MqlELNode(type);
    }

    public ELNode create(ELNodeType type, String image) {
        if (type == ELNodeType.HPATH) {
            return new HPathNode(image);
        } else {
            return new MqlELNode(type, image);
        }
    }

    @Override
    public <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass) {
        // isAssignableFrom also matches subclasses of each base. If a class fits several branches,
        // the first branch wins, so order matters.
        if (BaseQueryELNode.class.isAssignableFrom(nodeClass)) {
            return (T) new SubQueryELNode(image);
        } else if (HPathNodeWithPredicates.class.isAssignableFrom(nodeClass)) {
            return (T) new MqlHPathNodeWithPredicates(image);
        } else if (ParameterizedWithCallNode.class.isAssignableFrom(nodeClass)) {
            return (T) new MqlParameterizedWithCallNode(image);
        }
        return super.create(type, image, nodeClass);
    }

}
