package org.talend.maplang.mql.parser.model;

/**
 * "*" in a block: copy every field of the input record.
 */
public class AssignAllNode extends AbstractMqlNode {

    /**
     * Carries no data of its own, only the annotations and range from its base class.
     */
    public AssignAllNode() {
    }
}
