/*
 * Groups stream items under a GroupKey and exposes each group as a GroupMqlDatum carrying the key,
 * the group's item list and the group-as name, so expressions can address the whole group. Groups
 * are held in a LinkedHashMap and come out in the order their key was first seen; undefined items
 * are removed when each group's list is finished. HAVING filters, variable assignments and
 * ordering all build a GroupMqlDatum for the group. Aggregate expressions run a cached
 * ExpressionEvalFunction on it after resetting the aggregation variable manager, while plain ones
 * go through the context's evalExpr. Each group is then mapped to one output by the single child
 * function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupMqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;

public class GroupByGroupAsCollectFunction extends AbstractGroupByCollectFunction {

    /**
     * One ExpressionEvalFunction per expression node, created lazily and reused for every group;
     * null until the first aggregate expression.
     */
    private Map<ELNode, ExpressionEvalFunction> exprEvalFuncByExpr;
    
    /**
     * Name under which the group is exposed in each GroupMqlDatum; it is also printed and passed
     * to copies.
     */
    private String groupAs;

    public GroupByGroupAsCollectFunction(String groupAs) {
        this.groupAs = groupAs;
    }
    
    public String getGroupAs() {
        return groupAs;
    }

    @Override
    protected Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>> getGroupByCollector() {
        // A list collector with a filtering finisher. It declares no characteristics, so the
        // stream framework never treats the finisher as identity and always applies it.
        return new Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>>(){

            @Override
            public Supplier<List<MqlDatum>> supplier() {
                return ArrayList::new;
            }

            @Override
            public BiConsumer<List<MqlDatum>, MqlDatum> accumulator() {
                return List::add;
            }

            @Override
            public BinaryOperator<List<MqlDatum>> combiner() {
                // Merges partial lists by appending the right list to the left one and returning
                // the left.
                return (left,right) -> {
                    left.addAll(right);
                    return left;
                };
            }

            @Override
            public Function<List<MqlDatum>, List<MqlDatum>> finisher() {
                // Undefined datums are dropped only here, after accumulation; a group whose items
                // are all undefined keeps its key with an empty list.
                return (group) -> group.stream().filter(d -> MqlDatumUtils.isDefinedDatum(d)).collect(Collectors.toList());
            }

            @Override
            public Set<Characteristics> characteristics() {
                return Collections.emptySet();
            }
            
        };
    }

    @Override
    protected Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(
            final MqlDatum input) {
        return group -> {
            checkCanceled();
            // Unlike the other GroupMqlDatum builds in this class, which pass null, this one is
            // given the input datum; the single child returns one output per group.
            GroupMqlDatum groupDatum = new GroupMqlDatum(getContext(), input, group.getKey(), group.getValue(), groupAs);
            return (MqlDatum)getChildAsSingleFunction().apply(groupDatum);
        };
    }

    @Override
    protected Supplier<Map<GroupKey, List<MqlDatum>>> getGroupBySupplier() {
        // Insertion-ordered map: groups appear in the order their key first occurred.
        return LinkedHashMap::new;
    }

    @Override
    protected Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum datum,
            ELNode havingExprNode,boolean isAggregation) {
        return group -> {
            checkCanceled();
            Object resultValue = null;
            // HAVING is evaluated on the group datum, built with null where the map function
            // passes the input datum.
            GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
            // Both branches end in the same newExprValue boolean conversion, so the plain branch
            // uses evalExpr rather than evalExprAsBoolean.
            if (isAggregation) {
                ExpressionEvalFunction exprValFunc = setExpressionEvalFunctionWithAggVariable(havingExprNode);
                // The cached evaluator is reused for every group, so the aggregation variables are
                // reset per group right before it runs.
                getContext().getAggregationVariableManager().reset(this);
                MqlDatum result = exprValFunc.apply(
                        groupMqlDatum);
                resultValue = result.getValue();
            }
            else {
                resultValue = getContext().evalExpr(havingExprNode, new ExprEvalContext(groupMqlDatum));
            }
            return newExprValue(resultValue).booleanValue();
        };
    }

    @Override
    protected Consumer<Map.Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum datum, VarExpr varExpr,
            boolean isAggregation, VarResultApplier applier){
        return group -> {
            checkCanceled();
            Object resultValue = null;
            // Same group datum shape as HAVING; the aggregate value is adapted to MQL form, while
            // the plain branch already gets it from evalExpr.
            GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
            if (isAggregation) {
                ExpressionEvalFunction exprValFunc = setExpressionEvalFunctionWithAggVariable(varExpr.getExprNode());
                getContext().getAggregationVariableManager().reset(this);
                MqlDatum result = exprValFunc.apply(
                        groupMqlDatum);

                // Stored in its MQL form, as the expression below gives it.
                resultValue = getContext().adaptToMql(result.getValue(), result.getMqlSchema());
            }
            else {
                resultValue = getContext().evalExpr(varExpr.getExprNode(), new ExprEvalContext(groupMqlDatum));
            }

            applier.apply(resultValue, varExpr.getVariable(), varExpr.isSet(), group);
        };
    }

    @Override
    protected VarResultApplier getVarApplier() {
        return (result,variable,isSet,group) -> {
            checkCanceled();
            // The key keeps every assigned value; a set variable also goes to the context's
            // globals, a group-scoped one to the group's item list through storeInGroupValues.
            group.getKey().storeValue(variable, result);
            if (isSet) {
                getContext().storeGlobalVariable(variable, result);
            }
            else {
                storeInGroupValues(variable, result, (List<MqlDatum>)group.getValue());
            }
        };
    }

    /**
     * Looks up or builds the evaluator for exprNode, giving it this function's context and datum
     * builder before caching it. No FullAggregationCollectFunction wraps it, because it is applied
     * to the single GroupMqlDatum, not to a stream of items.
     */
    private ExpressionEvalFunction setExpressionEvalFunctionWithAggVariable(ELNode exprNode) {
        ExpressionEvalFunction exprValFunc = null;
        if (exprEvalFuncByExpr != null) {
            exprValFunc = exprEvalFuncByExpr.get(exprNode);
        }
        if (exprValFunc == null) {
            exprValFunc = new ExpressionEvalFunction(exprNode);
            exprValFunc.setContext(getContext());
            exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
            if (exprEvalFuncByExpr == null) {
                exprEvalFuncByExpr = new HashMap<>();
            }
            exprEvalFuncByExpr.put(exprNode, exprValFunc);
        }
        return exprValFunc;
    }

    @Override
    protected MqlDatum getComparatorDatum(MqlDatum datum, Map.Entry<GroupKey, List<MqlDatum>> group) {
        checkCanceled();
        return new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
    }

    @Override
    protected Object getValueToCompare(MqlDatum datum, ELNode exprNode, Map.Entry<GroupKey, List<MqlDatum>> group) {
        // Ordering by an aggregate runs the cached evaluator on the group datum and returns the
        // raw value, without adaptToMql.
        GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
        ExpressionEvalFunction exprValFunc = setExpressionEvalFunctionWithAggVariable(exprNode);
        getContext().getAggregationVariableManager().reset(this);
        MqlDatum result = exprValFunc.apply(groupMqlDatum);
        return result.getValue();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupByGroupAs(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // A single key is printed in full (expression, optional alias, optional path or variable);
        // several keys are printed as one string. The group-as name, ORDER BY, offset and limit
        // follow in both forms.
        if (hasSingleGroupByKey()) {
            GroupByKey groupByKey = getSingleGroupByKey();
            print("groupByGroupAs", buf,
                    groupByKey.getGroupByExprNode(),
                    optional(groupByKey.getGroupByAlias()),
                    optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable()),
                    groupAs,
                    optional(getOrderByNodes()),
                    optional(getOffsetExprNode()),
                    optional(getLimitExprNode()));
        }
        else {
            print("groupByGroupAs", buf,
                    toString(getGroupByKeys()),
                    groupAs,
                    optional(getOrderByNodes()),
                    optional(getOffsetExprNode()),
                    optional(getLimitExprNode()));
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The group-as name goes through the constructor; the evaluator cache is not copied and
        // fills again lazily.
        GroupByGroupAsCollectFunction copy = new GroupByGroupAsCollectFunction(groupAs);
        copy.setInternalGroupByKeys(copy(getGroupByKeys()));
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }
}
