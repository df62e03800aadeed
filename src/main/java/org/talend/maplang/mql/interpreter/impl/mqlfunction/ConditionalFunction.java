/*
 * Implements an if / elseif / else chain. Condition expressions are tried in the order they were
 * added, and the child function at the index of the first true condition is applied to the input.
 * Child i pairs with condition i, and one extra child after the last condition acts as the else
 * branch; with no match and no else the result is a missing datum. When a condition is in an
 * aggregation context and the input is a group, the condition is computed over the group's rows by
 * a cached full-aggregation function, and its boolean result is stored on the group datum for
 * reuse.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class ConditionalFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private List<ELNode> conditionNodes;

    /**
     * One collect function per condition node, built on first need and reused for every later
     * group.
     */
    private Map<ELNode, FullAggregationCollectFunction> fullAggCollectFuncByCondition;

    public void addConditionNode(ELNode conditionNode) {
        // A null condition is rejected before anything is stored, so conditionNodes never holds
        // null.
        if (conditionNode == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.nullCondition"));
        }
        if (conditionNodes == null) {
            conditionNodes = new ArrayList<>();
        }
        conditionNode.addTag("mqlCondition");
        conditionNodes.add(conditionNode);

        linkToELNode(conditionNode);
    }

    public List<ELNode> getConditionNodes() {
        return Collections.unmodifiableList(conditionNodes);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // A conditional with no condition at all is an error rather than a bare else.
        if ((conditionNodes == null) || conditionNodes.isEmpty()) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingCondition"));
        }

        int index;
        for (index = 0; index < conditionNodes.size(); index++) {
            ELNode conditionNode = conditionNodes.get(index);

            boolean isAggregation = MqlFunctionUtils.isAggregationContext(getContext(), conditionNode);
            boolean condResult = evaluateCondition(conditionNode, index, input, isAggregation);
            if (condResult) {
                return getChildAsSingleFunction(index).apply(input);
            }
        }
        // After the loop, index equals the number of conditions. Example: two conditions and three
        // children give index 2 == 3 - 1, so child 2, the else branch, runs; with only two
        // children the result is missing.
        if (index == getChildrenSize() - 1) {
            return getChildAsSingleFunction(index).apply(input);
        } else {
            return missingDatum();
        }
    }

    protected boolean evaluateCondition(ELNode conditionNode, int index, MqlDatum input, boolean isAggregation) {
        // Plain conditions, or aggregate conditions met with an input that is not a group, are
        // evaluated directly against the input datum.
        if (!isAggregation || !(input instanceof GroupDatum)) {
            return getContext().evalExprAsBoolean(conditionNode, new ExprEvalContext(input));
        } else {
            GroupDatum groupDatum = (GroupDatum) input;
            Boolean conditionResult = null;
            // A Boolean already stored for this node on the group is reused, so each condition is
            // aggregated once per group; any other stored type is ignored and recomputed.
            if (groupDatum.hasAggregatedValue(conditionNode)) {
                Object aggValue = groupDatum.getAggregatedValue(conditionNode);
                if (aggValue instanceof Boolean) {
                    conditionResult = (Boolean) aggValue;
                }
            }
            if (conditionResult == null) {
                MqlStreamDatum groupStream = groupDatum.groupStream();

                FullAggregationCollectFunction aggCollectFunc = getFullAggCollectFunc(conditionNode);
                // Aggregation variables keyed by this function and this condition index are reset
                // before the group's rows are aggregated.
                getContext().getAggregationVariableManager().reset(this, index);

                MqlDatum result = aggCollectFunc.apply(groupStream);
                // The aggregated value is wrapped as an expression value through the datum adapter
                // and then converted to a boolean.
                MqlExprValue value = getContext().getMqlExprValueFactory().create(result.getValue(),
                        getContext().getDatumConfig().getDatumAdapter());
                conditionResult = value.booleanValue();

                // Stored so the next evaluation of this condition on the same group takes the
                // cached path above.
                groupDatum.storeAggregatedValue(conditionNode, conditionResult);
            }
            return conditionResult;
        }
    }

    protected FullAggregationCollectFunction getFullAggCollectFunc(ELNode exprNode) {
        if (fullAggCollectFuncByCondition == null) {
            fullAggCollectFuncByCondition = new HashMap<>();
        }
        FullAggregationCollectFunction fullAggCollectFunc = fullAggCollectFuncByCondition.get(exprNode);
        if (fullAggCollectFunc == null) {
            fullAggCollectFunc = initFullAggregationCollectionFunction(exprNode);
            fullAggCollectFuncByCondition.put(exprNode, fullAggCollectFunc);
        }
        return fullAggCollectFunc;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitConditional(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Output follows the chain shape: a conditions call, then if for the first condition and
        // elseif for the others, each followed by then and its child, and an else with the extra
        // child when present.
        int condSize = conditionNodes.size();

        func("conditions", buf);
        close(buf);
        for (int i = 0; i < condSize; i++) {
            buf.append(".");
            if (i == 0) {
                func("if", buf);
            } else {
                func("elseif", buf);
            }
            args(buf, conditionNodes.get(i));
            close(buf);

            keyword("then", buf);
            next(buf, i);
        }

        if (getChildrenSize() > condSize) { // we have an "else"
            keyword("else", buf);
            next(buf, condSize);
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        ConditionalFunction copy = new ConditionalFunction();
        // Each condition node is copied and re-added through addConditionNode, so the copy gets
        // the same tagging and linking.
        for (ELNode condNode : conditionNodes) {
            copy.addConditionNode(copy(condNode));
        }
        return copy;
    }
}
