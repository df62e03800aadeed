package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Helpers on the expressions of the MQL model.
 */
public final class MqlModelUtils {

    /** The tag of the ROOT node of a content condition ("IF condition THEN content"). */
    private static final String MQL_CONDITION_TAG = "mqlCondition";

    private MqlModelUtils() {
    }

    /**
     * True when the node is evaluated only under a condition: an ancestor is an IF_THEN_ELSE or
     * SWITCH expression, or the node belongs to the condition of a conditional content.
     */
    public static boolean isInsideCondition(ELNode node) {
        // The walk starts at the parent, so a node that is itself IF_THEN_ELSE or SWITCH only
        // counts when an ancestor is one too.
        for (ELNode ancestor = node.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            if (ancestor.getType() == ELNodeType.IF_THEN_ELSE || ancestor.getType() == ELNodeType.SWITCH) {
                return true;
            }
        }
        // The condition tag sits on the ROOT node, so it is checked once, after the ancestor walk.
        return node.getRoot().hasTags(MQL_CONDITION_TAG);
    }
}
