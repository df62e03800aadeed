package org.talend.maplang.mql.parser.model;

/**
 * "WITH $v = content" before the SELECT part of a query.
 */
public class WithNode extends AbstractConditionalAssignHolder {

    /**
     * Keeps the "$", so lookups must use the written form, e.g. "$v".
     */
    private String variable;

    public WithNode() {
    }

    /**
     * The variable name with its "$", e.g. "$v".
     */
    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
