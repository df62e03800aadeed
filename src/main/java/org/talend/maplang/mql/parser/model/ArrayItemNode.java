package org.talend.maplang.mql.parser.model;

/**
 * An item of an array content.
 */
public class ArrayItemNode extends AbstractConditionalAssignHolder {

    /**
     * An item can itself be conditional: IF branches plus a default content.
     */
    public ArrayItemNode() {
    }
}
