/*
 * Wraps one member datum of a group produced by a group-by so that expressions evaluated for that
 * item also see the group key. Schema, parent, value, alias, path, stream and type queries go
 * straight to the wrapped datum. Path lookups follow a fixed order: group key values, then
 * variables stored on the key, then global variables, then the wrapped datum. A field known in the
 * current stream may be read only while an aggregation function call is in progress, which is
 * detected through a counter entry in the expression-language cache. groupStream re-wraps every
 * item of the shared list with the same key; joins, stores and copies are rejected.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The {@link org.talend.maplang.mql.interpreter.datum.MqlDatum MqlDatum} corresponding to a group item.
 */
public class GroupByItemDatum extends AbstractGroupDatum implements StoreDatum {

    /**
     * Key shared by all items of the group and checked first in every path lookup.
     */
    private GroupKey groupKey;
    /**
     * Full list of the group's items, shared by this object and by every wrapper created in
     * groupStream.
     */
    private List<MqlDatum> groupItems;
    /**
     * The single item this object stands for; most accessors simply forward to it.
     */
    private MqlDatum datum;

    /**
     * Create the group item.
     * @param context Interpreter context
     * @param aggregatedValues Set of group aggregated values
     * @param groupKey Group key
     * @param groupItems Group items
     * @param datum MqlDatum from which the MqlDatum corresponding to the group item is created
     */
    public GroupByItemDatum(MqlInterpreterContext context, GroupAggregatedValues aggregatedValues, GroupKey groupKey,
        List<MqlDatum> groupItems, MqlDatum datum) {
        // aggregatedValues may be null, as it is for the wrappers built in groupStream.
        super(context, aggregatedValues);
        this.groupKey = groupKey;
        this.groupItems = groupItems;
        this.datum = datum;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isGroupItem() {
        return true;
    }

    @Override
    public MqlStreamDatum groupStream() {
        Stream<MqlDatum> stream =
            groupItems.stream().map(new Function<MqlDatum, MqlDatum>() {

                @Override
                public MqlDatum apply(MqlDatum datum) {
                    // Each wrapper keeps the same key and item list, so calling groupStream on it
                    // again yields the same group items.
                    return new GroupByItemDatum(getContext(), null, groupKey, groupItems, datum);
                }
            });
        // Stream.map is lazy, so the wrappers are created only as the stream is consumed.
        return new MqlStreamDatumImpl(this, stream);
    }

    @Override
    public boolean hasMqlSchema() {
        return datum.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return datum.getMqlSchema();
    }

    @Override
    public boolean hasParent() {
        return datum.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return datum.getParent();
    }

    @Override
    public Object getValue() {
        return datum.getValue();
    }
    
    @Override
    public boolean hasAlias() {
        return datum.hasAlias();
    }

    @Override
    public String getAlias() {
        return datum.getAlias();
    }
    
    @Override
    public boolean hasFullPath() {
        return datum.hasFullPath();
    }
    
    @Override
    public String getFullPath() {
        return datum.getFullPath();
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Passes this wrapper as the parent datum, so streams opened from the item are parented to
        // the group item rather than to the raw datum.
        return getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
        throws MqlDatumException {
        return datum.getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        return datum.getStream(parentDatum, path, alias);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
        throws MqlDatumException {
        // The FastPath hint is ignored, so the lookup still goes through the ordered checks of the
        // three-argument get.
        return get(path, pathSearchPolicy, streamInfo);
    }
    
    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("GroupItemDatum.invalidGetJoin"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return get(path, pathSearchPolicy, null);
    }
    
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
        throws MqlDatumException {
        // The order gives precedence: a group key name hides a stored variable, which hides a
        // global variable, which hides a field of the item.
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        } else if (groupKey.isStoredVariable(path)) {
            return groupKey.getStoredValue(path);
        } else if (getContext().isGlobalVariable(path)) {
            return getContext().getGlobalVariableValue(path);
        } else if (datum.isKnown(path, PathSearchPolicy.ONLY_IN_CURRENT_STREAM)
            && !isInAggregationFunctionCallContext()) {
            // A hint can be given only when the key has exactly one value that was built from a
            // path.
            if (groupKey.hasSingleValue()) {
                GroupKeyValue singleKeyValue = groupKey.getSingleGroupKeyValue();
                if (singleKeyValue.hasPath()) {
                    String groupKeyPath = singleKeyValue.getPath();
                    // With index > 0 rather than >= 0, a path whose only dot is the first
                    // character is compared whole. For example, key path "order.customer" and path
                    // "customer" give "customer" on both sides, so the error names the group key
                    // instead.
                    int index1 = groupKeyPath.lastIndexOf(".");
                    String lastSegment1 = (index1 > 0 ? groupKeyPath.substring(index1 + 1) : groupKeyPath);
                    int index2 = path.lastIndexOf(".");
                    String lastSegment2 = (index2 > 0 ? path.substring(index2 + 1) : path);
                    if (lastSegment1.equals(lastSegment2)) {
                        // suggest using the group key
                        throw new MqlDatumException(Messages.getMessage("GroupKeyDatum.invalidGroupKey2",
                            path, groupKeyPath));
                    }
                }
            }
            // item fields may only be read inside an aggregation function call
            throw new MqlDatumException(
                Messages.getMessage("GroupItemDatum.notInAggregationFunctionCallContext", path));
        } else {
            // Reached for paths the item does not know in the current stream, or for any read
            // during an aggregation call; the caller's policy is passed on unchanged.
            return datum.get(path, pathSearchPolicy, streamInfo);
        }
    }

    /**
     * Any non-null value under the counter key counts as being inside an aggregation call.
     */
    protected boolean isInAggregationFunctionCallContext() {
        return getContext().getExprLangContext().getCache().get(
            AggregationContext.AGG_FUNC_COUNTER) != null;
    }

    @Override
    public boolean isRecord() {
        return datum.isRecord();
    }

    @Override
    public boolean isArray() {
        return datum.isArray();
    }

    @Override
    public boolean isMap() {
        return datum.isMap();
    }

    @Override
    public boolean isEmpty() {
        return datum.isEmpty();
    }

    @Override
    public Object getItem(int index) {
        // An out-of-range index yields MissingDatum.VALUE rather than propagating the exception.
        try {
            return datum.getItem(index);
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    @Override
    public boolean isInStream() {
        return true;
    }

    @Override
    public boolean isStartOfStream() {
        // Every group item reports itself as the start of a stream, not only the first.
        return true;
    }
    
    @Override
    public Object get(String path) throws MqlDatumException {
        return get(path, PathSearchPolicy.FULL);
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        // Runs a full lookup, so a field read outside an aggregation call also reports false,
        // because get throws for it.
        try {
            get(path, pathSearchPolicy);
        } catch (MqlDatumException e) {
            return false;
        }
        return true;
    }
    
    @Override
    public void storeValue(String key, Object value) {
        // Writing is refused, but reading stored values is forwarded to the wrapped datum when
        // that datum is a StoreDatum.
        throw new MqlDatumException(Messages.getMessage("GroupItemDatum.invalidStoreValue"));
    }

    @Override
    public boolean hasStoredValue(String key) {
        // A wrapped datum that is not a StoreDatum has no stored values, so this gives false here
        // and null from getStoredValue.
        return datum instanceof StoreDatum ? ((StoreDatum)datum).hasStoredValue(key) : false;
    }

    @Override
    public Object getStoredValue(String key) {
        return datum instanceof StoreDatum ? ((StoreDatum)datum).getStoredValue(key) : null;
    }

    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }
}
