package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "WITH name(p1, p2) = content" in the root query: a definition called as name(a, b) in
 * expressions. The parameters are read as paths in the body.
 */
public class ParameterizedWithNode implements ConditionalAssignHolder {

    private String methodName;

    private List<ELNode> parameterNodes = new ArrayList<>();

    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    private AssignContentNode assignContentNode;

    public ParameterizedWithNode() {
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getNbrOfParameters() {
        return parameterNodes.size();
    }

    /**
     * The parameter at the given position; its image is the parameter name.
     */
    public ELNode getParameterNode(int index) {
        return parameterNodes.get(index);
    }

    public void addParameterNode(ELNode parameterNode) {
        parameterNodes.add(parameterNode);
    }

    @Override
    public boolean hasConditionalAssignContentNodes() {
        return !conditionalAssignContentNodes.isEmpty();
    }

    @Override
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        return conditionalAssignContentNodes;
    }

    @Override
    public void addConditionalAssignContentNode(ConditionalAssignContentNode conditionalAssignContentNode) {
        conditionalAssignContentNodes.add(conditionalAssignContentNode);
    }

    @Override
    public boolean hasAssignContentNode() {
        return assignContentNode != null;
    }

    @Override
    public AssignContentNode getAssignContentNode() {
        return assignContentNode;
    }

    @Override
    public void setAssignContentNode(AssignContentNode assignContentNode) {
        this.assignContentNode = assignContentNode;
    }
}
