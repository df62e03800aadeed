/*
 * Groups the items of a stream by one or more key expressions. Each group can then compute LET and
 * SET variables, be filtered by HAVING, be sorted by ORDER BY and be sliced by OFFSET and LIMIT,
 * and each remaining group is mapped to one output datum. apply drives this order. First
 * groupingBy builds a GroupKey from the evaluated key values and fills a HashMap of lists through
 * the subclass collector. Then a finishing step runs the rest of the pipeline and collects the
 * rows into an array or map. SET values are kept on each GroupKey and copied back into the global
 * store before each group is read, because the store is shared by all groups. Subclasses supply
 * the group collector, the row mapping, the filter, the variable handling and the values used for
 * comparisons.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder.ArrayMapDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKeyValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * *GroupBy functions pick/group items in the array and aggregates them on each
 * parent item
 *
 */
abstract public class AbstractGroupByCollectFunction extends AbstractCollectFunction {

    /**
     * Full group-by key definition (alias, path and group-by node)
     */
    private List<GroupByKey> groupByKeys;

    /**
     * Condition that each group must satisfy to stay in the result. It is set through
     * setHavingExprNode so that it is linked.
     */
    private ELNode havingExprNode;

    /**
     * A variable name bound to an expression. isSet true marks a SET variable whose value is kept
     * per group; false marks a LET variable.
     */
    public static class VarExpr {

        private String variable;

        private ELNode exprNode;

        private boolean isSet;

        public VarExpr(String variable, ELNode exprNode, boolean isSet) {
            super();
            this.variable = variable;
            this.exprNode = exprNode;
            this.isSet = isSet;
        }

        public String getVariable() {
            return variable;
        }

        public ELNode getExprNode() {
            return exprNode;
        }

        public boolean isSet() {
            return isSet;
        }

        public boolean isLet() {
            return !isSet;
        }

    }

    /**
     * Created lazily by getVarExprs; hasVarExprs reads the field without creating it.
     */
    private List<VarExpr> varExprs;

    protected AbstractGroupByCollectFunction() {}


    public void setGroupByKeys(List<GroupByKeyNode> groupByKeyNodes) {
        this.groupByKeys = init(groupByKeyNodes);
    }

    protected void setInternalGroupByKeys(List<GroupByKey> groupByKeys) {
        this.groupByKeys = groupByKeys;
    }

    /**
     * Builds one GroupByKey per node, in the same order. That order fixes each key's position in
     * the GroupKeyValue array that apply builds.
     */
    protected List<GroupByKey> init(List<GroupByKeyNode> groupByKeyNodes) {
        List<GroupByKey> groupByKeys = new ArrayList<>();

        for (GroupByKeyNode groupByKeyNode : groupByKeyNodes) {
            GroupByKey groupByKey = new GroupByKey(groupByKeyNode.getELNode(), groupByKeyNode.getAlias());
            groupByKeys.add(groupByKey);
        }
        return groupByKeys;
    }

    protected boolean hasSingleGroupByKey() {
        // Throws if setGroupByKeys or setInternalGroupByKeys was never called.
        return groupByKeys.size() == 1;
    }

    protected GroupByKey getSingleGroupByKey() {
        return groupByKeys.get(0);
    }

    public List<GroupByKey> getGroupByKeys() {
        return groupByKeys;
    }

    public List<ELNode> getGroupByExprs() {
        return groupByKeys.stream().map(k -> k.getGroupByExprNode()).collect(Collectors.toList());
    }


    public ELNode getHavingExprNode() {
        return havingExprNode;
    }

    public void setHavingExprNode(ELNode havingExprNode) {
        this.havingExprNode = havingExprNode;
        linkToELNode(havingExprNode);
    }

    public boolean hasHavingExprNode() {
        return havingExprNode != null;
    }

    public void addVarExpr(String variable, ELNode exprNode, boolean isSet) {
        getVarExprs().add(new VarExpr(variable, exprNode, isSet));
        linkToELNode(exprNode);
    }

    public List<VarExpr> getVarExprs() {
        // Lazy creation lets addVarExpr append without a separate initialisation step.
        if (varExprs == null) {
            varExprs = new ArrayList<>();
        }
        return varExprs;
    }

    public boolean hasVarExprs() {
        return varExprs != null && !varExprs.isEmpty();
    }

    public List<ELNode> getVarExprNodes() {
        return getVarExprs().stream().map(n -> n.getExprNode()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    protected abstract Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>> getGroupByCollector();

    @Override
    public MqlDatum apply(MqlStreamDatum inputStreamDatum) {
        checkCanceled();
        // The classifier evaluates every group-by expression against the datum, in key order, and
        // wraps the values in a GroupKey. Datums whose GroupKeys are equal end up in the same
        // list.
        Collector<MqlDatum, ?, Map<GroupKey, List<MqlDatum>>> groupByCollector = Collectors.groupingBy(datum -> {
            checkCanceled();
            GroupKeyValue[] groupKeyValues = new GroupKeyValue[groupByKeys.size()];
            for (int i = 0; i < groupByKeys.size(); i++) {
                GroupByKey groupByKey = groupByKeys.get(i);

                ELNode groupByExprNode = groupByKey.getGroupByExprNode();
                Object value = getContext().evalExpr(groupByExprNode, new ExprEvalContext(datum));


                MqlSchema schema = null;
                // A schema declared on the expression node wins over a schema inferred from the
                // value.
                if (groupByExprNode instanceof ELNodeWithMqlSchema) {
                    schema = ((ELNodeWithMqlSchema) groupByExprNode).getMqlSchema();
                }
                // Null or missing values keep a null schema instead of being inferred.
                if (schema == null && value != null && !MissingDatum.isMissingValue(value)) {
                    schema = getContext().getMqlSchemaForValue(value);
                }



                GroupKeyValue groupKeyValue = new GroupKeyValue(getContext(), value, schema, groupByKey.getGroupByPath(),
                        groupByKey.getGroupByVariable(), groupByKey.getGroupByAlias());
                groupKeyValues[i] = groupKeyValue;
            }
            return new GroupKey(groupKeyValues);
        }, getGroupBySupplier(), getGroupByCollector());


        // apply ORDER BY, LIMIT and OFFSET
        Collector<MqlDatum, ?, ArrayMapDatumBuilder> resultCollector = Collectors.collectingAndThen(groupByCollector, groups -> {
            // This step runs only after the whole input has been grouped.
            checkCanceled();
            Stream<Entry<GroupKey, List<MqlDatum>>> groupStream = groups.entrySet().stream();

            if (hasVarExprs()) {
                // variables on functions (count or not) are allowed
                applyVarFunctions(inputStreamDatum, getVarExprs(), groups, getVarApplier());
                // Each group's HAVING and row read the values its SET variables took.
                groupStream = groupStream.peek(this::loadSetVariables);
            }

            if (havingExprNode != null) {
                // The aggregation flag tells the subclass filter how the HAVING expression is to
                // be evaluated for a group.
                boolean isAggregation = MqlFunctionUtils.isAggregationContext(getContext(), havingExprNode);
                groupStream = groupStream.filter(getFilterFunction(inputStreamDatum, havingExprNode, isAggregation));
            }

            // Output paths are read on the rows the groups produce, so with such a key the groups
            // are sorted after the mapping. Without ORDER BY, group order follows HashMap
            // iteration and is not stable.
            boolean outputOrder = hasOrderByNodes()
                    && getOrderByNodes().stream().anyMatch(o -> MqlUtils.isOutputHPath(o.getELNode()));
            // Without an output-path key, groups are sorted before mapping, so mapping runs only
            // for the groups that survive the slice.
            if (hasOrderByNodes() && !outputOrder) {
                groupStream = applyOrderBy(inputStreamDatum, groupStream);
            }

            // sorted consumes every upstream element first, so the earlier peek has already run
            // for all groups and left the store holding the last group's SET values. Loading them
            // again restores each group's own values before it is mapped.
            if (hasVarExprs() && hasOrderByNodes()) {
                groupStream = groupStream.peek(this::loadSetVariables);
            }
            // offset and limit are always applied at the end
            Stream<MqlDatum> resultStream = outputOrder ? slice(sortWithRows(inputStreamDatum, groupStream), inputStreamDatum)
                    : slice(groupStream, inputStreamDatum).map(getGroupMapFunction(inputStreamDatum));
            return resultStream.collect(getArrayCollector(getOutputArrayMqlSchema(), isMapEntries()));
        });

        // The whole input stream goes through grouping and then the finishing step, which yields a
        // single builder.
        ArrayMapDatumBuilder arrayBuilder = inputStreamDatum.collect(resultCollector);
        return arrayBuilder.build();
    }

    protected Supplier<Map<GroupKey, List<MqlDatum>>> getGroupBySupplier() {
        // A HashMap gives no iteration order, so groups come out in an unspecified order unless
        // ORDER BY is used.
        return HashMap::new;
    }

    protected void applyVarFunctions(MqlStreamDatum inputStreamDatum, List<VarExpr> varExprNodes,
            Map<GroupKey, List<MqlDatum>> groups, VarResultApplier applier) {
        // An empty or null list leaves groups untouched.
        if (varExprNodes == null || varExprNodes.isEmpty()) {
            return;
        }
        Supplier<Stream<Entry<GroupKey, List<MqlDatum>>>> streamSupplier = () -> groups.entrySet().stream();

        // Each variable expression gets its own full pass over the groups, in declaration order,
        // so a later variable can read the results of earlier ones. Loading a group's SET values
        // first makes its earlier results visible in the global store while its expression is
        // evaluated.
        for (VarExpr varExpr : varExprNodes) {
            Boolean isAggregation = MqlFunctionUtils.isAggregationContext(getContext(), varExpr.getExprNode());
            streamSupplier.get().peek(this::loadSetVariables)
                    .forEach(getVarConsumer(inputStreamDatum, varExpr, isAggregation, applier));
        }

    }


    /**
     * Puts back in the global store the values that the SET variables took for this group.
     */
    protected void loadSetVariables(Entry<GroupKey, List<MqlDatum>> group) {
        // Only SET variables with a value stored on this group's key are written back. For any
        // other variable, the global store keeps whatever it held before.
        for (VarExpr varExpr : getVarExprs()) {
            if (varExpr.isSet() && group.getKey().hasStoredValue(varExpr.getVariable())) {
                getContext().storeGlobalVariable(varExpr.getVariable(),
                        group.getKey().getStoredValue(varExpr.getVariable()));
            }
        }
    }

    protected interface VarResultApplier {

        void apply(Object value, String variable, boolean isSet, Entry<GroupKey, List<MqlDatum>> group);

    }

    protected abstract Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(MqlDatum inputStreamDatum);

    protected abstract Predicate<Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum input, ELNode exprNode,
            boolean isAggregation);

    protected abstract Consumer<Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum input, VarExpr expr,
            boolean isAggregation, VarResultApplier applier);

    protected abstract VarResultApplier getVarApplier();

    protected Stream<Entry<GroupKey, List<MqlDatum>>> applyOrderBy(MqlDatum input,
            Stream<Entry<GroupKey, List<MqlDatum>>> groupStream) {
        // Groups are sorted by the chained comparator from getCompositeComparator, with ORDER BY
        // nodes applied in order.
        checkCanceled();
        Comparator<Map.Entry<GroupKey, List<MqlDatum>>> comparator = getCompositeComparator(input);
        return groupStream.sorted(comparator);
    }

    /**
     * Maps each group to its row and sorts the rows: output paths are read on the rows, the other
     * keys on the groups.
     */
    protected Stream<MqlDatum> sortWithRows(MqlDatum input, Stream<Entry<GroupKey, List<MqlDatum>>> groupStream) {
        // Each group is paired with its mapped row. An output-path key compares the rows with the
        // order-by comparator, and any other key compares the groups with getComparator. Key
        // comparators are chained in ORDER BY order. Mapping runs for every group before OFFSET
        // and LIMIT are applied.
        Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum> mapFunction = getGroupMapFunction(input);
        Comparator<Entry<Entry<GroupKey, List<MqlDatum>>, MqlDatum>> comparator = null;
        for (OrderByNode orderByNode : getOrderByNodes()) {
            ELNode exprNode = orderByNode.getELNode();
            Comparator<Entry<Entry<GroupKey, List<MqlDatum>>, MqlDatum>> nodeComparator = MqlUtils.isOutputHPath(exprNode)
                    ? Comparator.comparing(Entry::getValue, getOrderByComparator(orderByNode, true))
                    : Comparator.comparing(Entry::getKey, getComparator(input, exprNode, orderByNode.isReversed(),
                            MqlFunctionUtils.isAggregationContext(getContext(), exprNode)));
            comparator = comparator == null ? nodeComparator : comparator.thenComparing(nodeComparator);
        }
        return groupStream.<Entry<Entry<GroupKey, List<MqlDatum>>, MqlDatum>>map(
                group -> new SimpleEntry<>(group, mapFunction.apply(group))).sorted(comparator).map(Entry::getValue);
    }

    protected Comparator<Map.Entry<GroupKey, List<MqlDatum>>> getCompositeComparator(MqlDatum input) {
        // Stays null when there are no ORDER BY nodes, so callers first check hasOrderByNodes.
        Comparator<Map.Entry<GroupKey, List<MqlDatum>>> comparator = null;
        for (OrderByNode orderByNode : getOrderByNodes()) {
            ELNode orderByExprNode = orderByNode.getELNode();
            boolean isAggregation = MqlFunctionUtils.isAggregationContext(getContext(), orderByExprNode);
            Comparator<Map.Entry<GroupKey, List<MqlDatum>>> nodeComparator = getComparator(input, orderByExprNode,
                    orderByNode.isReversed(), isAggregation);
            if (comparator == null) {
                comparator = nodeComparator;
            } else {
                comparator = comparator.thenComparing(nodeComparator);
            }
        }
        return comparator;
    }


    /**
     * Store values in each child datum if it is a StoreDatum
     */
    protected void storeInGroupValues(String key, Object value, List<MqlDatum> values) {
        // Items that are not StoreDatum instances are skipped without error.
        for (final MqlDatum datum : values) {
            if (datum instanceof StoreDatum) {
                ((StoreDatum) datum).storeValue(key, value);
            }
        }
    }


    protected abstract MqlDatum getComparatorDatum(MqlDatum input, Map.Entry<GroupKey, List<MqlDatum>> group);

    protected abstract Object getValueToCompare(MqlDatum input, ELNode exprNode, Map.Entry<GroupKey, List<MqlDatum>> group);

    protected Comparator<Map.Entry<GroupKey, List<MqlDatum>>> getComparator(MqlDatum datum, ELNode orderByExprNode,
            boolean reversed, boolean isAggregation) {
        // Aggregation keys compare the values the subclass computes for each group through
        // ExprValue.compareTo, and the result is negated when reversed. For example, values 3 and
        // 5 give a negative result, and reversed that becomes positive, so 5 sorts first. When
        // either value is null the groups tie.
        return isAggregation ? (group1, group2) -> {
            Object value1 = getValueToCompare(datum, orderByExprNode, group1);
            Object value2 = getValueToCompare(datum, orderByExprNode, group2);
            if (value1 != null && value2 != null) {
                ExprValue exprValue1 = newExprValue(value1);
                ExprValue exprValue2 = newExprValue(value2);
                try {
                    int result = exprValue1.compareTo(exprValue2);
                    return reversed ? -1 * result : result;
                } catch (ExprValueException e) {
                    // A comparison failure is reported with the DSL content and the source range
                    // of the ORDER BY expression.
                    throw new MqlFunctionException(Messages.getMessage("MqlFunction.cannotCompareValues"), e,
                            getContext().getDslContent(), orderByExprNode.getFullRange());
                }
            }
            return 0;
        } : (group1, group2) -> {
            // Non-aggregation keys compare a representative datum for each group, chosen by the
            // subclass.
            MqlDatum datum1 = getComparatorDatum(datum, group1);
            MqlDatum datum2 = getComparatorDatum(datum, group2);
            return compare(orderByExprNode, datum1, datum2, reversed);
        };
    }

    protected void print(String name, StringBuilder buf) {
        // A single key prints its expression, alias and path or variable. Several keys are printed
        // as one keys(...) string built by toString.
        if (hasSingleGroupByKey()) {
            GroupByKey groupByKey = getSingleGroupByKey();
            print(name, buf, groupByKey.getGroupByExprNode(), optional(groupByKey.getGroupByAlias()),
                    optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable()), optional(getOrderByNodes()),
                    optional(getOffsetExprNode()), optional(getLimitExprNode()));
        } else {
            print(name, buf, toString(groupByKeys),
                    optional(getOrderByNodes()), optional(getOffsetExprNode()), optional(getLimitExprNode()));
        }
    }

    protected String toString(List<GroupByKey> groupByKeys) {
        // Produces keys( ... ) with one parenthesised entry per key, separated by commas, each
        // entry starting with the key expression.
        StringBuilder buf = new StringBuilder();
        buf.append("keys");
        buf.append("(");
        boolean first = true;
        for (GroupByKey groupByKey : groupByKeys) {
            if (!first) {
                comma(buf);
            }
            buf.append("(");
            buf.append(groupByKey.getGroupByExprNode());
            comma(buf);
            optional(groupByKey.getGroupByAlias());
            comma(buf);
            optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable());
            buf.append(")");
            first = false;
        }
        buf.append(")");
        return buf.toString();
    }

    protected void finalizeGroupByCollectFuncCopy(AbstractGroupByCollectFunction copy) {
        // The group-by keys are not copied here. Variables are re-added through addVarExpr and
        // ORDER BY nodes are rebuilt with copied expressions and the same reversed flag, so both
        // are linked to the copy.
        finalizeCollectFunctionCopy(copy);
        copy.havingExprNode = copy(havingExprNode);
        if (varExprs != null) {
            for (VarExpr varExpr : varExprs) {
                copy.addVarExpr(varExpr.getVariable(), copy(varExpr.getExprNode()), varExpr.isSet());
            }
        }
        if (hasOrderByNodes()) {
            for (OrderByNode node : getOrderByNodes()) {
                copy.addOrderBy(new OrderByNode(copy(node.getELNode()), node.isReversed()));
            }
        }
    }

    /**
     * Each key is duplicated through the GroupByKey copy constructor, so the copy and the source
     * list do not share entries.
     */
    protected List<GroupByKey> copy(List<GroupByKey> groupByKeys) {
        List<GroupByKey> copy = new ArrayList<>();
        for (GroupByKey groupByKey : groupByKeys) {
            copy.add(new GroupByKey(groupByKey));
        }
        return copy;
    }

}
