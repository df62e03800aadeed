package org.talend.maplang.mql.parser.model;

/**
 * "LET $v = expression": an immutable variable.
 */
public class LetNode extends AbstractVariableNode {

    public LetNode() {
    }

    /**
     * isLet and isSet are opposite here and in SetNode.
     */
    @Override
    public boolean isLet() {
        return true;
    }

    @Override
    public boolean isSet() {
        return false;
    }
}
