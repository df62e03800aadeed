/*
 * Base for functions that pair a variable name with an expression node, holding both and printing
 * them under a given clause name.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractVariableFunction extends AbstractMqlFunction {

    private String variable;

    private ELNode exprNode;

    protected AbstractVariableFunction(String variable, ELNode exprNode) {
        this.variable = variable;
        this.exprNode = exprNode;
        linkToELNode(exprNode);
    }

    public String getVariable() {
        return variable;
    }

    public ELNode getExprNode() {
        return exprNode;
    }

    /**
     * A chained variable function below passes the schema on in turn, so it flows down a run of
     * such single children.
     */
    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // propagate the schema to the single child
        if (hasChildren()) {
            getSingleChild().setOutputMqlSchema(mqlSchema);
        }
    }

    protected void print(StringBuilder buf, String clause) {
        print(clause, buf, variable, exprNode);
    }

}
