/*
 * Collects a stream of datums into one array or map datum. Each input goes through the child
 * single function, is sorted when ORDER BY nodes exist, and is sliced by OFFSET and LIMIT. The
 * result is added to a builder created for the output array schema. ORDER BY, OFFSET and LIMIT
 * expressions must be set through the setters, because those setters also call linkToELNode on
 * each expression. Copies carry the flag and the slice expressions through
 * finalizeCollectFunctionCopy.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder.ArrayMapDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

abstract public class AbstractCollectFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * When true, the collector builds a map datum instead of an array datum.
     */
    private boolean mapEntries;

    private List<OrderByNode> orderByNodes;

    private ELNode offsetExprNode;

    private ELNode limitExprNode;

    public boolean isMapEntries() {
        return mapEntries;
    }

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    /**
     * Replaces any earlier list with a new ArrayList copy of the given nodes and links each node's
     * expression.
     */
    public void setOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        this.orderByNodes = new ArrayList<>();
        for (OrderByNode orderByNode : orderByNodes) {
            this.orderByNodes.add(orderByNode);
            linkToELNode(orderByNode.getELNode());
        }
    }

    public void addOrderBy(OrderByNode orderByNode) {
        // The list is created lazily, so getOrderByNodes can return null until a node is added.
        if (orderByNodes == null) {
            orderByNodes = new ArrayList<>();
        }
        orderByNodes.add(orderByNode);
        linkToELNode(orderByNode.getELNode());
    }

    public void setOffsetExprNode(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
        linkToELNode(offsetExprNode);
    }

    protected ELNode getOffsetExprNode() {
        return offsetExprNode;
    }

    public void setLimitExprNode(ELNode limitExprNode) {
        this.limitExprNode = limitExprNode;
        linkToELNode(limitExprNode);
    }

    protected ELNode getLimitExprNode() {
        return limitExprNode;
    }

    /**
     * Applies OFFSET then LIMIT, evaluated on the input; a null value means no slicing.
     */
    protected <T> Stream<T> slice(Stream<T> stream, MqlDatum input) {
        // Both values are evaluated against the input datum. Offset is skipped before limit is
        // taken: with offset 2 and limit 3 on ten items, the items at indices 2, 3 and 4 remain.
        Long offsetValue = offsetExprNode != null ? MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode, input) : null;
        Long limitValue = limitExprNode != null ? MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, input) : null;
        Stream<T> offsetStream = offsetValue != null ? stream.skip(offsetValue) : stream;
        return limitValue != null ? offsetStream.limit(limitValue) : offsetStream;
    }

    public List<OrderByNode> getOrderByNodes() {
        return orderByNodes;
    }

    public boolean hasOrderByNodes() {
        return (orderByNodes != null && !orderByNodes.isEmpty());
    }

    public boolean hasSingleOrderByNode() {
        return (orderByNodes != null && orderByNodes.size() == 1);
    }

    /**
     * Precondition: at least one node is set, otherwise the list access throws.
     */
    public OrderByNode getSingleOrderByNode() {
        return orderByNodes.get(0);
    }

    /**
     * Throws if no order-by node was ever set, because the list is then null.
     */
    public List<ELNode> getOrderByExprNodes() {
        return orderByNodes.stream().map(o -> o.getELNode()).collect(Collectors.toList());
    }

    @Override
    protected ArrayMqlSchema getOutputArrayMqlSchema() {
        MqlSchema outputSchema = super.getOutputMqlSchema();
        // A null or unknown schema yields null so that builders are created without a schema. A
        // known schema that is not an array is an error.
        if (MqlSchemaUtils.isNullOrUnknown(outputSchema)) {
            return null;
        } else if (outputSchema.getSchemaType() != SchemaType.ARRAY) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.collectFunctionNeedAnArraySchema"));
        }
        return (ArrayMqlSchema) outputSchema;
    }


    /**
     * Maps each input through the child function, sorts when ORDER BY is present and slices the
     * sorted items by OFFSET and LIMIT, then builds an array or map. Cancellation is checked once
     * up front and again per item.
     */
    protected MqlDatum collect(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        Function<MqlDatum, MqlDatum> mappingFunc = (input) -> {
            // This check runs for every mapped item, so a long stream can be interrupted midway.
            checkCanceled();
            return getChildAsSingleFunction().apply(input);
        };
        MqlStreamDatum outputStream = mqlStreamDatum.mqlMap(mappingFunc);
        if (hasOrderByNodes()) {
            Comparator<MqlDatum> comparator = getOutputComparator();
            outputStream = outputStream.sorted(comparator);
        }
        // getOutputArrayMqlSchema may throw here when the declared output schema is not an array.
        Collector<MqlDatum, ArrayMapDatumBuilder, ArrayMapDatumBuilder> collector = getArrayCollector(getOutputArrayMqlSchema(),
                isMapEntries());
        // Slicing comes after sorting, so OFFSET and LIMIT pick positions in the sorted order.
        ArrayMapDatumBuilder arrayBuilder = slice(outputStream, mqlStreamDatum).collect(collector);
        return arrayBuilder.build();
    }

    protected Comparator<MqlDatum> getOutputComparator() {
        // A single node uses its own comparator. Several nodes are combined into one comparator by
        // getMultiOrderByComparator.
        if (hasSingleOrderByNode()) {
            return getSingleComparator();
        } else {
            return getMultiComparator();
        }
    }

    protected Comparator<MqlDatum> getSingleComparator() {
        return getOrderByComparator(getSingleOrderByNode(), true);
    }

    protected Comparator<MqlDatum> getMultiComparator() {
        return getMultiOrderByComparator(getOrderByNodes(), true);
    }

    protected Collector<MqlDatum, ArrayMapDatumBuilder, ArrayMapDatumBuilder> getArrayCollector(ArrayMqlSchema arraySchema,
            boolean isMap) {
        // Missing datums and empty arrays are dropped, so a child result of an empty array adds
        // nothing. Other items are added under the output element path the context holds at that
        // moment.
        BiConsumer<ArrayMapDatumBuilder, MqlDatum> accumulator = (arrayBuilder, item) -> {
            if (isMissingDatum(item)) {
                return;
            } else if (item.isArray() && item.isEmpty()) {
                return;
            } else {
                arrayBuilder.addItem(item, getContext().getCurrentOutputElementPath());

            }
        };
        return Collector.of(getArraySupplier(arraySchema, isMap), accumulator, arrayCombiner);
    }

    /**
     * Merges two partial builders by building the second one and appending its items to the first,
     * which keeps the items of the first builder ahead of the second's.
     */
    protected BinaryOperator<ArrayMapDatumBuilder> arrayCombiner = (arrayBuilder1, arrayBuilder2) -> {
        MqlDatum array2 = arrayBuilder2.build();
        arrayBuilder1.addAllItems(array2);
        return arrayBuilder1;
    };

    protected Supplier<ArrayMapDatumBuilder> getArraySupplier(ArrayMqlSchema arraySchema, boolean isMap) {
        // Each call to the supplier creates a new builder, so no builder is shared between
        // collections.
        return () -> isMap ? getMqlDatumBuilder().getMapDatumBuilder(arraySchema, getContext())
                : getMqlDatumBuilder().getArrayDatumBuilder(arraySchema, getContext());
    }

    /**
     * Copies the mapEntries flag and the OFFSET and LIMIT expressions; order-by nodes are copied by
     * subclasses.
     */
    protected void finalizeCollectFunctionCopy(AbstractCollectFunction copy) {
        // Offset and limit go through the setters so that the copied expressions are linked to the
        // copy.
        copy.mapEntries = this.mapEntries;
        copy.setOffsetExprNode(copy(offsetExprNode));
        copy.setLimitExprNode(copy(limitExprNode));
    }

}
