/*
 * Filters a stream: the boolean expression is evaluated once per datum, datums for which it is
 * false are dropped, and the filtered stream is passed to the child stream function. Because
 * filtering keeps each remaining datum as it is, the output schema set on this function is also
 * passed to its single child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Predicate;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * mql.where()
 */
public class WhereFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode whereExprNode;

    public WhereFunction(ELNode whereExprNode) {
        this.whereExprNode = whereExprNode;
        // Linked to its expression node at construction, so every instance, copies included, is
        // tied to the expression it evaluates.
        linkToELNode(whereExprNode);
    }

    public ELNode getWhereExprNode() {
        return whereExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // The expression is evaluated against an ExprEvalContext wrapping the current datum, and
        // cancellation is checked before each row.
        Predicate<MqlDatum> wherePredicate = datum -> {
            checkCanceled();
            return getContext().evalExprAsBoolean(whereExprNode, new ExprEvalContext(datum));
        };
        MqlStreamDatum filteredStream = mqlStreamDatum.filter(wherePredicate);
        return getChildAsStreamFunction().apply(filteredStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // The same schema goes to the child, since datums leave this function unchanged.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWhere(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("where", buf, whereExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        WhereFunction copy = new WhereFunction(copy(whereExprNode));
        return copy;
    }

}
