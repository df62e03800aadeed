package org.talend.maplang.el.parser.model;

/**
 * A tree walker whose value is true when any visited node gives true.
 */
public class BaseBooleanExprModelVisitor extends BaseExprModelVisitor<Boolean> {

    public BaseBooleanExprModelVisitor() {
        super();
    }

    public BaseBooleanExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        super(conditionalExprVisitPolicy);
    }

    @Override
    protected Boolean getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    protected Boolean mergeValues(Boolean value1, Boolean value2) {
        // An OR of the values; a node with no children stays false from getDefaultValue.
        return value1.booleanValue() || value2.booleanValue();
    }

}
