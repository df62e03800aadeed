package org.talend.maplang.mql.parser.model;

/**
 * "SET target = expression": a mutable variable. The target is "$v" (the whole value), "$v[3]" or
 * "$v[expression]" (an array slot or a map key).
 */
public class SetNode extends AbstractVariableNode {

    /**
     * Null only until the parser sets it.
     */
    private HPathNodeWithPredicates hpathNodeWithPredicates;

    public SetNode() {
    }

    /**
     * isLet and isSet are opposite, mirroring LetNode.
     */
    @Override
    public boolean isLet() {
        return false;
    }

    @Override
    public boolean isSet() {
        return true;
    }

    /**
     * The target, never null once parsed: its single child is the VARIABLE node for "$v", or an
     * HPATH node for "$v[3]" and "$v[expression]"; the expression of "$v[expression]" is predicate
     * 0.
     */
    public HPathNodeWithPredicates getHpathNodeWithPredicates() {
        return hpathNodeWithPredicates;
    }

    public void setHpathNodeWithPredicates(HPathNodeWithPredicates hpathNodeWithPredicates) {
        this.hpathNodeWithPredicates = hpathNodeWithPredicates;
    }
}
