/*
 * Evaluates one expression node against an input datum and wraps the value in a new single datum.
 * When the input is a group and the expression is in an aggregation context, it instead builds a
 * full-aggregation collect function with itself as child and runs it over the group's rows, so the
 * aggregate is computed over the whole group. It also offers a check for an expression that is
 * only an empty array literal, and a sorted, bracketed rendering of aggregation variable names.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class ExpressionEvalFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private ELNode exprNode;

    private Range exprRange;

    public ExpressionEvalFunction(ELNode exprNode) {
        this.exprNode = exprNode;

        linkToELNode(exprNode);
    }

    public void setRange(Range range) {
        exprRange = range;
    }

    public Range getRange() {
        return exprRange;
    }

    public ELNode getExprNode() {
        return exprNode;
    }

    protected boolean isAggregationContext() {
        return MqlFunctionUtils.isAggregationContext(getContext(), exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // All three tests must hold; any other input, including a GroupDatum whose isGroup is
        // false, is evaluated directly below.
        if (input instanceof GroupDatum && ((GroupDatum) input).isGroup() && isAggregationContext()) {
            GroupDatum groupDatum = (GroupDatum) input;
            MqlStreamDatum groupStream = groupDatum.groupStream();

            // A new collect function is built on every grouped call, sharing this function's
            // context and datum builder; as its child, this function evaluates each row of the
            // group.
            FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
            aggCollectFunc.setContext(getContext());
            aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
            aggCollectFunc.addChild(this);

            // Aggregation variables owned by this function are reset before the group's rows are
            // processed.
            getContext().getAggregationVariableManager().reset(this);

            return aggCollectFunc.apply(groupStream);
        } else {
            Object value = getContext().evalExpr(exprNode, new ExprEvalContext(input));
            // The output schema is derived from the computed value itself.
            return newSingleDatum(value, getOutputMqlSchema(value));
        }
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitExpression(this);
    }

    public boolean isEmptyArrayExpr() {
        ELNode node = exprNode;
        // A ROOT wrapper is looked through only when it has exactly one child: ROOT over an ARRAY
        // with no children gives true, while ROOT with two children gives false.
        if (ELNodeType.isOneOfType(node.getType(), ELNodeType.ROOT)) {
            if (node.getChildren().size() != 1) {
                return false;
            } else {
                node = node.getChild(0);
            }
        }
        return ELNodeType.isOneOfType(node.getType(), new ELNodeType[] { ELNodeType.ARRAY }) && !node.hasChildren();
    }

    @Override
    protected void print(StringBuilder buf) {
        func("eval", buf);
        args(buf, exprNode);
        close(buf);
    }

    protected String toString(Set<String> aggVars) {
        // Null or empty sets give null rather than an empty bracket pair.
        if ((aggVars == null) || aggVars.isEmpty()) {
            return null;
        }

        List<String> aggVarList = new ArrayList<>(aggVars);
        // Sorting makes the output independent of set order: {"y","x"} becomes "[x,y]".
        Collections.sort(aggVarList);

        StringBuilder buf = new StringBuilder();
        buf.append("[");

        boolean first = true;
        for (String aggVar : aggVarList) {
            if (!first) {
                buf.append(",");
            }
            buf.append(aggVar);

            first = false;
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        ExpressionEvalFunction copy = new ExpressionEvalFunction(copy(exprNode));
        copy.setRange(copy(exprRange));
        return copy;
    }

}
