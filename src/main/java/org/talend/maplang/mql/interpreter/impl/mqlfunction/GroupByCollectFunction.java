/*
 * Groups stream items under a GroupKey, keeping each group's items in an ArrayList in arrival
 * order, and then supplies the per-group steps of the base group-by function: mapping a group to
 * output, HAVING filtering, variable assignment, ordering values and comparator datums. Plain
 * expressions are evaluated against a GroupKeyDatum that pairs the key with the current datum.
 * Aggregate expressions run a FullAggregationCollectFunction over the group's item stream. These
 * pipelines are built once per expression node and cached in fullAggCollectFuncByExpr, and the
 * aggregation variable manager is reset before every run.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupAggregatedValues;
import org.talend.maplang.mql.interpreter.impl.datum.GroupByItemDatum;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKeyDatum;

public class GroupByCollectFunction extends AbstractGroupByCollectFunction {

    /**
     * Aggregation pipelines keyed by expression node, null until the first aggregate expression is
     * met; HAVING, variable and ordering evaluation of the same node share one entry.
     */
    private Map<ELNode, FullAggregationCollectFunction> fullAggCollectFuncByExpr;

    @Override
    protected Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>> getGroupByCollector() {
        return Collector.of(ArrayList::new, List::add, (l, r) -> { l.addAll(r); return l; });
    }

    @Override
    protected Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(
            final MqlDatum input) {
        // Each group becomes one output datum: its items are wrapped and streamed through the
        // child stream function, which decides what the group yields.
        return group -> {
            checkCanceled();
            Stream<MqlDatum> groupItemStream = group.getValue().stream();
            // One GroupAggregatedValues per group, passed to every item wrapper of that group, so
            // all of that group's items share the same holder.
            GroupAggregatedValues aggregatedValues = new GroupAggregatedValues();
            // The wrappers are produced through the stream's map step, so each item is wrapped
            // only as the child consumes the stream, with a cancellation check per item.
            Stream<MqlDatum> groupDatumStream = groupItemStream.map(datum -> {
                checkCanceled();
                return new GroupByItemDatum(getContext(),aggregatedValues,group.getKey(),group.getValue(),datum);
            });
            return (MqlDatum)getChildAsStreamFunction().apply(newMqlStreamDatum(groupDatumStream,input));
        };
    }

    @Override
    protected MqlDatum getComparatorDatum(MqlDatum datum, Map.Entry<GroupKey, List<MqlDatum>> group) {
        // Comparator datum for ordering: the group key paired with the given datum, without the
        // group's items.
        checkCanceled();
        return new GroupKeyDatum(getContext(), group.getKey(), datum);
    }

    @Override
    protected Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum datum,
            ELNode havingExprNode,boolean isAggregation) {
        return group -> {
            checkCanceled();
            // Aggregate HAVING is evaluated once over the whole group's items, not per item, and
            // its value is turned into a boolean through newExprValue.
            if (isAggregation) {
                Stream<MqlDatum> groupItemStream = group.getValue().stream();
                FullAggregationCollectFunction aggCollectFunc = setFullAggregationCollectionFunction(havingExprNode);
                // The same cached pipeline instance is reused for every group, so the reset
                // happens per group, right before it runs.
                getContext().getAggregationVariableManager().reset(this);
                MqlDatum result = aggCollectFunc.apply(
                        newMqlStreamDatum(groupItemStream,datum));
                return newExprValue(result.getValue()).booleanValue();
            }
            else {
                // Plain HAVING is given only the group key and the outer datum, not the group's
                // item list.
                GroupKeyDatum groupKeyDatum = new GroupKeyDatum(getContext(), group.getKey(), datum);
                return getContext().evalExprAsBoolean(havingExprNode, new ExprEvalContext(groupKeyDatum));
            }
        };
    }

    @Override
    protected Consumer<Map.Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum datum, VarExpr varExpr,
            boolean isAggregation, VarResultApplier applier){
        return group -> {
            checkCanceled();
            // The supplier defers opening the item stream until the aggregate branch needs it; the
            // plain branch never opens it.
            Supplier<Stream<MqlDatum>> groupStreamSupplier = () -> group.getValue().stream();
            Object resultValue = null;
            if (isAggregation) {
                FullAggregationCollectFunction aggCollectFunc = setFullAggregationCollectionFunction(varExpr.getExprNode());
                getContext().getAggregationVariableManager().reset(this);
                MqlDatum result = aggCollectFunc.apply(
                        newMqlStreamDatum(groupStreamSupplier.get(),datum));

                // Stored in its MQL form, as the expression below gives it.
                resultValue = getContext().adaptToMql(result.getValue(), result.getMqlSchema());
            }
            else {
                GroupKeyDatum groupKeyDatum =
                        new GroupKeyDatum(getContext(), group.getKey(), datum);
                resultValue = getContext().evalExpr(varExpr.getExprNode(), new ExprEvalContext(groupKeyDatum));
            }

            // Both branches hand their value to the given applier, together with the variable, its
            // set flag and the group.
            applier.apply(resultValue, varExpr.getVariable(), varExpr.isSet(), group);
        };
    }

    @Override
    protected VarResultApplier getVarApplier() {
        return (result,variable,isSet,group) -> {
            checkCanceled();
            // A global variable is overwritten once per group; the key keeps each group's value,
            // which loadSetVariables puts back before the group's HAVING and row.
            group.getKey().storeValue(variable, result);
            if (isSet) {
                getContext().storeGlobalVariable(variable, result);
            }
            else {
                // A group-scoped value is also stored in the group's item list.
                storeInGroupValues(variable, result, (List<MqlDatum>)group.getValue());
            }
        };
    }

    /**
     * Returns the cached pipeline for exprNode, or builds one: a FullAggregationCollectFunction
     * whose only child is an ExpressionEvalFunction for the node, both given this function's
     * context and datum builder, then caches it. The HashMap lookup relies on ELNode's equals and
     * hashCode.
     */
    private FullAggregationCollectFunction setFullAggregationCollectionFunction(ELNode exprNode) {
        FullAggregationCollectFunction aggCollectFunc = null;
        if (fullAggCollectFuncByExpr != null) {
            aggCollectFunc = fullAggCollectFuncByExpr.get(exprNode);
        }
        if (aggCollectFunc == null) {
            aggCollectFunc = new FullAggregationCollectFunction();
            aggCollectFunc.setContext(getContext());
            aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
            ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
            exprValFunc.setContext(getContext());
            exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
            aggCollectFunc.addChild(exprValFunc);
            if (fullAggCollectFuncByExpr == null) {
                fullAggCollectFuncByExpr = new HashMap<>();
            }
            fullAggCollectFuncByExpr.put(exprNode, aggCollectFunc);
        }
        return aggCollectFunc;
    }

    @Override
    protected Object getValueToCompare(MqlDatum datum, ELNode exprNode, Map.Entry<GroupKey, List<MqlDatum>> group) {
        // Ordering by an aggregate runs the same cached pipeline over the group's items and
        // returns the raw value, without adaptToMql.
        FullAggregationCollectFunction aggCollectFunc = setFullAggregationCollectionFunction(exprNode);
        getContext().getAggregationVariableManager().reset(this);
        MqlDatum result = aggCollectFunc.apply(
                newMqlStreamDatum(group.getValue().stream(),datum));
        return result.getValue();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("groupBy", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The copy gets copied grouping keys plus whatever finalizeGroupByCollectFuncCopy
        // transfers; its aggregation cache starts empty and fills again lazily.
        GroupByCollectFunction copy = new GroupByCollectFunction();
        copy.setInternalGroupByKeys(copy(getGroupByKeys()));
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }
}
