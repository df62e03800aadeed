/*
 * Expression-tree node for MQL that adds two mutable attachments to the base ELNode: the function
 * holding the node and an MQL schema. Both start null and change only through their setters, and
 * hasHolderFunc just tests the holder for null. selfCopy builds a new node of the same kind
 * without passing either attachment to it.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MqlELNode extends ELNode implements ELNodeWithMqlSchema, ELNodeWithHolderFunc {

    /**
     * Null until setHolderFunc is called; hasHolderFunc reports exactly whether it is non-null.
     */
    private AbstractMqlFunction holderFunc;

    /**
     * Null until setMqlSchema is called; getMqlSchema returns it without any check.
     */
    private MqlSchema mqlSchema;

    public MqlELNode() {

    }

    public MqlELNode(DslContent dslContent) {
        super(dslContent);
    }

    public MqlELNode(ELNodeType elNodeType, String image) {
        super(elNodeType, image);
    }

    /**
     * Construct from type
     *
     * @param type
     */
    public MqlELNode(ELNodeType type) {
        super(type);
    }

    @Override
    public boolean hasHolderFunc() {
        return holderFunc != null;
    }

    @Override
    public AbstractMqlFunction getHolderFunc() {
        return holderFunc;
    }

    @Override
    public void setHolderFunc(AbstractMqlFunction holderFunc) {
        this.holderFunc = holderFunc;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }

    protected ELNode selfCopy() {
        // When DSL content is present the copy is built from it, otherwise from type and image, so
        // both ways of constructing a node can be copied.
        DslContent dslContent = getDslContent();
        if (dslContent != null) {
            return new MqlELNode(dslContent);
        } else {
            return new MqlELNode(getType(), getImage());
        }
    }
}
