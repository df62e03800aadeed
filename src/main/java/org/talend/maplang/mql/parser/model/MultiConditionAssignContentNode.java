package org.talend.maplang.mql.parser.model;

/**
 * A content that is itself an IF chain, written in parentheses inside a branch of another one:
 * "IF c1 THEN (IF c2 THEN x ELSE y) ELSE z".
 */
public class MultiConditionAssignContentNode extends AbstractConditionalAssignHolder {

    /**
     * Adds nothing to its base class; only the type marks the nested IF chain.
     */
    public MultiConditionAssignContentNode() {
    }
}
