package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;

/**
 * Internal MQL datum passed to aggregate functions inside the group by function.
 */
public class GroupMqlDatum extends AbstractGroupDatum implements StoreDatum {

    // the parent MQL datum, if any
    private MqlDatum parent;

    // the group key
    private GroupKey groupKey;

    // the MQL datums in the group
    private List<MqlDatum> groupValues;

    // the alias in the group by body that will point to the array of MQL datums
    private String groupAs;

    // the schema used to build the MQL datum array
    private ArrayMqlSchema groupMqlSchema;

    // the MQL datum array
    private Object group;

    // the storage space for the group datum (not to be confused with the store of the group key)
    private Map<String, Object> store;

    public GroupMqlDatum(MqlInterpreterContext context, MqlDatum parent, GroupKey groupKey, List<MqlDatum> groupValues,
            String groupAs) {
        super(context);
        this.parent = parent;
        this.groupKey = groupKey;
        // The list is copied, so later changes to the caller's list do not change the group.
        this.groupValues = new ArrayList<>(groupValues);
        this.groupAs = groupAs;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean isGroupItem() {
        return false;
    }

    @Override
    public boolean hasMqlSchema() {
        return getOrCreateGroupMqlSchema() != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return getOrCreateGroupMqlSchema();
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public MqlDatum getParent() {
        return parent;
    }

    @Override
    public Object getValue() {
        // The group array is built once on first access and cached; a group with no defined item
        // is cached as MissingDatum.VALUE instead.
        if (group == null) {
            if (hasDefinedValues(groupValues)) {
                buildGroup(groupValues, getOrCreateGroupMqlSchema(), getContext());
            } else {
                group = MissingDatum.VALUE;
            }
        }
        return group;
    }

    protected ArrayMqlSchema getOrCreateGroupMqlSchema() {
        // The item schema is taken from the first defined item only, and stays null while no item is
        // defined, so hasMqlSchema() is then false.
        if (groupMqlSchema == null && hasDefinedValues(groupValues)) {
            groupMqlSchema = new ArrayMqlSchema();
            MqlDatum itemDatum = groupValues.stream().filter(v -> MqlDatumUtils.isDefinedDatum(v)).findFirst()
                    .get();
            MqlSchema itemMqlSchema = itemDatum.getMqlSchema();
            if (itemMqlSchema == null) {
                // the item datum has no MQL schema: infer it from its value
                itemMqlSchema = getContext().getMqlSchemaForValue(itemDatum.getValue());
            }
            groupMqlSchema.setItemSchema(itemMqlSchema);
        }
        return groupMqlSchema;
    }

    protected boolean hasDefinedValues(List<MqlDatum> values) {
        return values.stream().anyMatch(v -> MqlDatumUtils.isDefinedDatum(v));
    }

    /**
     * Items are added in list order, so index i in the built array matches groupValues.get(i).
     */
    private void buildGroup(List<MqlDatum> groupValues, ArrayMqlSchema groupMqlSchema, MqlInterpreterContext context) {
        MqlDatumBuilder mqlDatumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = mqlDatumBuilder.getArrayDatumBuilder(groupMqlSchema,
                context);
        for (MqlDatum itemDatum : groupValues) {
            arrayDatumBuilder.addItem(itemDatum);
        }
        MqlDatum arrayDatum = arrayDatumBuilder.build();
        group = arrayDatum.getValue();
    }

    /**
     * A null value fails with "noValue" rather than returning null; a value of another class fails
     * instead of being cast unchecked.
     */
    public <T> T getValue(Class<T> valueClass) {
        Object value = getValue();
        if (value == null) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.noValue"));
        }
        if (valueClass.isAssignableFrom(value.getClass())) {
            return (T) value;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidValueClass", value.getClass(), valueClass));
    }

    @Override
    public boolean hasAlias() {
        // Always true because the group is reachable only through its group-by alias.
        return true;
    }

    @Override
    public String getAlias() {
        return groupAs;
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("GroupMqlDatum.cannotGetFullPath"));
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        // this MQL datum is not a stream, even if it is in a stream, so we forward the call to the parent
        if (parent != null) {
            return parent.getStream(parentDatum, sourceNode, alias);
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        if (MqlUtils.isFirstSegmentOf(this.groupAs, path)) {
            if (path.equals(groupAs)) {
                // Only the bare alias streams the whole group; each item is copied under the alias
                // path and marked as in a stream.
                String theAlias = MqlUtils.getImplicitAliasForArrayItem(path, alias, getOrCreateGroupMqlSchema());
                return groupValues.stream()
                        .map(datum -> new GroupAsItemDatum(getContext(), this, newItemDatum(datum, groupAs), theAlias)
                                .setInStream(true));
            }

            // if the path contains an indexed collection, we need to retrieve the item at the given position
            // and get the getStream from this item
            int nextOpeningSqBracketIndex = path.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                MqlDatum groupItemDatum = null;
                int nextClosingSqBracketIndex = path.indexOf("]");

                String indexStr = path.substring(nextOpeningSqBracketIndex + 1, nextClosingSqBracketIndex);
                // A non-numeric index fails at once; an out-of-range or negative index falls
                // through to the parent lookup instead.
                int index = -1;
                try {
                    index = Integer.parseInt(indexStr);
                } catch (NumberFormatException e) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidIndexInPath", path), e);
                }

                try {
                    groupItemDatum = groupValues.get(index);
                } catch (IndexOutOfBoundsException e) {
                    // fall below
                    groupItemDatum = null;
                }

                if (groupItemDatum != null) {
                    if (path.length() > nextClosingSqBracketIndex + 1) {
                        String relativePath = path.substring(nextClosingSqBracketIndex + 1);
                        if (relativePath.startsWith(".")) {
                            relativePath = relativePath.substring(1);
                        }
                        String theAlias = MqlUtils.getImplicitAliasForArrayItem(path, alias,
                                getOrCreateGroupMqlSchema());
                        return groupItemDatum.getStream(relativePath, theAlias);
                    } else {
                        // path contains only the index => return the item value as a stream
                        Object groupItem = groupItemDatum.getValue();
                        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
                        if (datumAdapter.isArray(groupItem)) {
                            MqlSchema groupItemSchema = getOrCreateGroupMqlSchema().getItemSchema();
                            StreamInfo streamInfo = new StreamInfo();
                            streamInfo.setMqlSchema(groupItemSchema);
                            List<?> groupItemAsList = datumAdapter.getArrayAsList(groupItem);
                            Stream<?> groupItemStream = groupItemAsList.stream();
                            return MqlDatumUtils.finalizeStream(groupItemStream, streamInfo, this, path, alias,
                                    getContext());
                        }
                    }
                }
            }
        }
        // Any path not resolved above, including one under the alias, is tried in the parent
        // before failing.
        if (parent != null) {
            return parent.getStream(parentDatum, path, alias);
        }
        throw new MqlDatumException(Messages.getMessage("GroupMqlDatum.invalidStreamPath", path));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        // The fast path is ignored; lookup always goes through the full resolution order below.
        return get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public boolean isInStream() {
        // this MQL datum is not inside a stream during grouping, but this will be a datum from the stream after grouping
        return true;
    }

    @Override
    public boolean isStartOfStream() {
        return false;
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        // The path can represent:
        // - a part of the group key
        // - a stored variable
        // - the group property (ie the array), as an alias defined in the group-by
        // - an indexed group property (e.g. prop1[14], if prop1 is the group property)
        // - otherwise a path searched in the parent

        return get(path, PathSearchPolicy.FULL); // search all
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return get(path, pathSearchPolicy, null);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Order sets precedence: a group key part hides a stored variable of the same name, and
        // both hide the group alias.
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        }
        if (isVariable(path) && hasStoredValue(path)) {
            return getStoredValue(path);
        }
        if (groupAs.equals(path)) {
            return getValue();
        }
        // A path whose first segment is the alias but has no index, or whose segment begins with
        // a bracket, ends in the unknown-path exception without reaching the parent.
        if (MqlUtils.isFirstSegmentOf(groupAs, path)) {
            String relativePath = path;
            int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
            String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
            int nextOpeningSqBracketIndex = segment.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                int nextClosingSqBracketIndex = segment.indexOf("]");
                String strIndex = segment.substring(nextOpeningSqBracketIndex + 1, nextClosingSqBracketIndex);

                int index = -1;
                MqlDatum datum;
                try {
                    index = Integer.parseInt(strIndex);
                    datum = null;
                } catch (NumberFormatException e) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidIndexInPath", relativePath), e);
                }

                // Get the datum at index, and forward the rest of the path to get of the datum
                try {
                    // An index out of range gives MissingDatum.VALUE rather than an error; a
                    // negative index also lands here.
                    datum = groupValues.get(index);
                } catch (IndexOutOfBoundsException e) {
                    return MissingDatum.VALUE;
                }

                // For "g[1][0]" the second bracket follows the first, so "[0]" is forwarded to
                // item 1; for "g[1].a" only "a" is forwarded.
                nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                    return datum.get(relativePath);
                } else if (nextDotIndex > 0) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                    return datum.get(relativePath);
                } else {
                    return datum.getValue();
                }
            }
        } else if (parent != null && pathSearchPolicy.searchInParents()
                && (!pathSearchPolicy.isOnlyInCurrentStream() || (isInStream() && !isStartOfStream()))) {
            return parent.get(path, pathSearchPolicy, streamInfo);
        }
        throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path));
    }

    private boolean isVariable(String variable) {
        // a variable starts with "$" and contains no path
        return variable.startsWith("$") && variable.indexOf(".") < 0;
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL); // search all
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        // Any path whose lookup throws counts as unknown, including a malformed index.
        try {
            get(path, pathSearchPolicy);
            return true;
        } catch (MqlDatumException e) {
            // no need to log
            return false;
        }
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Counts all items, so a group whose items are all undefined is not empty though
        // getValue() returns MissingDatum.VALUE.
        return groupValues.isEmpty();
    }

    @Override
    public Object getItem(int index) {
        try {
            return groupValues.get(index).getValue();
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    @Override
    public MqlStreamDatum groupStream() {
        Stream<MqlDatum> stream = groupValues.stream()
                .map(datum -> new GroupAsItemDatum(getContext(), this, datum, null).setInStream(true));
        return new MqlStreamDatumImpl(this, stream);
    }

    @Override
    public void storeValue(String key, Object value) {
        // The store is created only on the first write, so reads must allow for a null map.
        if (store == null) {
            store = new HashMap<>();
        }
        store.put(key, value);
    }

    @Override
    public boolean hasStoredValue(String key) {
        // The group's own store is checked first, so a value stored here hides one with the same
        // key in the group key.
        if (store != null && store.containsKey(key)) {
            return true;
        }
        // the value may be stored in the group key
        return groupKey.hasStoredValue(key);
    }

    @Override
    public Object getStoredValue(String key) {
        if (store != null && store.containsKey(key)) {
            return store.get(key);
        }
        // the value may be stored in the group key
        return groupKey.getStoredValue(key);
    }

    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }

    protected MqlDatum newItemDatum(MqlDatum datum, String fullPath) {
        // Copying fails for item datums whose copy is unsupported, such as another GroupMqlDatum.
        return datum.copy(fullPath);
    }
}
