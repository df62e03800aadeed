package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * The name of the aggregation variable of an aggregate function call, added by the interpreter as
 * the last argument of the call. It evaluates like a literal to its image, e.g. "$sum_for_a_b".
 */
public class AggVariableNode extends ELNode {

    public enum Kind {
        AGGREGATION,
        STANDARD,
        ERROR
    }

    private final Kind kind;

    public AggVariableNode(ELNodeType type, String image, Kind kind) {
        super(type, image);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    @Override
    protected ELNode selfCopy() {
        // Overridden so that a copy is still an AggVariableNode and keeps the kind.
        return new AggVariableNode(getType(), getImage(), kind);
    }
}
