package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "WITH name(p1, p2) = content" in the root query: a definition called as name(a, b) in
 * expressions. The parameters are read as paths in the body.
 */
public class ParameterizedWithNode extends AbstractConditionalAssignHolder {

    private String methodName;

    /**
     * Kept in the order written, so index i is the i-th parameter of the definition.
     */
    private List<ELNode> parameterNodes = new ArrayList<>();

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
        // Valid indexes run from 0 to getNbrOfParameters() - 1. Any other index throws
        // IndexOutOfBoundsException.
        return parameterNodes.get(index);
    }

    public void addParameterNode(ELNode parameterNode) {
        parameterNodes.add(parameterNode);
    }
}
