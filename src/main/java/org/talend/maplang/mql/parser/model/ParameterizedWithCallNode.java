package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A call "name(arg, ...)" of a parameterized WITH; an EXTERNAL node whose image is the name as
 * written and whose children are the argument expressions, in order.
 */
public class ParameterizedWithCallNode extends ELNode {

    public ParameterizedWithCallNode(String image) {
        super(ELNodeType.EXTERNAL, image);
    }

    /**
     * The name of the called parameterized WITH.
     */
    public String getName() {
        return getImage();
    }

    @Override
    protected ELNode selfCopy() {
        // Returns this subclass so that a copied call keeps getName. Argument children are not
        // copied here.
        return new ParameterizedWithCallNode(getImage());
    }
}
