package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * Creates the nodes of expression trees; the parser builds every node through it.
 */
public interface ELNodeFactory {

    ELNode create();

    /**
     * The ROOT node of a parsed script or expression.
     */
    ELNode create(DslContent dslContent);

    ELNode create(ELNodeType type);

    ELNode create(ELNodeType type, String image);

    /**
     * A node of the given class (or of a subclass chosen by the factory).
     */
    <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass);

}
