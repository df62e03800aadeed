/*
 * Decides whether an expression tree can be evaluated without any input data by returning true for
 * constant nodes and false otherwise. Results from several nodes are combined with a logical AND
 * in mergeValues, so one false makes the combined result false. Paths, variables, externals and
 * Java calls are never constant, and literals always are. A DSL function call is handed back to
 * the base visitor only when DSLFunctions reports it pure.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;

public class ConstantExprVisitor extends BaseExprModelVisitor<Boolean> {

    private DSLFunctions functions;

    public ConstantExprVisitor(DSLFunctions functions) {
        this.functions = functions;
    }

    public ConstantExprVisitor(DSLFunctions functions, ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        super(conditionalExprVisitPolicy);
        this.functions = functions;
    }

    @Override
    public Boolean visitHPath(ELNode hPathNode) {
        return false;
    }

    @Override
    public Boolean visitVariable(ELNode variableNode) {
        return false;
    }

    @Override
    public Boolean visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // Java calls are rejected before the purity check, so they count as non-constant whatever
        // DSLFunctions reports for their name.
        if (JavaFunction.isJavaCall(functionName)) {
            return false;
        }
        if (functions.isPureFunction(functionName)) {
            // For a pure function the result is left to the base visitor's handling of the call
            // node.
            return super.visitFunctionCall(functionNode);
        }
        return false;
    }

    @Override
    public Boolean visitExternal(ELNode externalNode) {
        return false;
    }

    @Override
    public Boolean visitLiteral(ELNode literalNode) {
        return true;
    }

    @Override
    protected Boolean getDefaultValue() {
        return true;
    }

    @Override
    protected Boolean mergeValues(Boolean value1, Boolean value2) {
        return value1 && value2;
    }

}
