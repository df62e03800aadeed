/*
 * Wraps one item of a group so that it reads as both that item and a member of the group.
 * Aggregated values and the group stream come from the group. Path lookups go to the wrapped item
 * with a leading alias segment stripped, and fall back to the group when the item has no value. In
 * getInDatumOrGroup the lookup order is stored variables, global variables, output paths, the
 * wrapped item, and then the group.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;

/**
 * Return a GroupDatum element to be used as a datum.
 * 
 *
 */
public class GroupAsItemDatum extends AbstractMqlDatumWrapper implements GroupDatum {

    /**
     * Aggregated values are read from and stored here, not on the item.
     */
    private GroupDatum groupDatum;

    /**
     * Name under which the item is referred to in paths; null turns off alias stripping.
     */
    private String alias;

    public GroupAsItemDatum(MqlInterpreterContext context, GroupDatum groupDatum, MqlDatum datum, String alias) {
        super(context, datum);
        this.groupDatum = groupDatum;
        this.alias = alias;
    }

    @Override
    public boolean isGroup() {
        // Reports itself as an item, not the group, even though it implements GroupDatum.
        return false;
    }

    @Override
    public boolean isGroupItem() {
        return true;
    }

    @Override
    public MqlStreamDatum groupStream() {
        return groupDatum.groupStream();
    }

    @Override
    public boolean hasAggregatedValue(ELNode node) {
        return groupDatum.hasAggregatedValue(node);
    }

    @Override
    public Object getAggregatedValue(ELNode node) {
        return groupDatum.getAggregatedValue(node);
    }

    @Override
    public void storeAggregatedValue(ELNode node, Object value) {
        groupDatum.storeAggregatedValue(node, value);
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Node lookups go straight to the item; the alias is not stripped for nodes.
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        // No parent datum is given to the item for this form.
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        if (this.alias == null) {
            return getWrappedDatum().getStream(parentDatum, path, alias);
        } else {
            int nextDotIndex = HPathUtils.nextDotIndex(path);
            // Only a path with a dot at a positive index can start with the alias; other paths,
            // including the bare alias itself, go to the item unchanged.
            if (nextDotIndex > 0) {
                // Example: alias "row" and path "row.name" give a dot at 3 and segment "row",
                // which matches, so the item is asked for "name".
                String segment = path.substring(0, nextDotIndex);
                if (this.alias.equals(segment)) {
                    return getWrappedDatum().getStream(parentDatum, path.substring(nextDotIndex + 1), alias);
                } else {
                    // A different first segment, such as "other.name", is passed through
                    // unchanged.
                    return getWrappedDatum().getStream(parentDatum, path, alias);
                }
            } else {
                // FIXME: should there be an exception for not found path ?
                // what if just the segment is the alias
                return getWrappedDatum().getStream(parentDatum, path, alias);
            }
        }
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // The join is built over this wrapper, not over the item, so the joined datum still goes
        // through this wrapper's alias and group handling; it is marked as in a stream.
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Variables skip alias handling and take the general lookup order.
        if (alias == null || isVariable(path)) {
            return getInDatumOrGroup(path, pathSearchPolicy, streamInfo);
        } else {
            int nextDotIndex = HPathUtils.nextDotIndex(path);
            if (nextDotIndex > 0) {
                String segment = path.substring(0, nextDotIndex);
                if (alias.equals(segment)) {
                    // An alias-prefixed path goes only to the item, with no group fallback and no
                    // store, global or output checks.
                    return getWrappedDatum().get(path.substring(nextDotIndex + 1), pathSearchPolicy, streamInfo);
                } else {
                    return getInDatumOrGroup(path, pathSearchPolicy, streamInfo);
                }
            } else {
                if (alias.equals(path)) {
                    // The bare alias names the whole item, so the item's own value is returned.
                    return getWrappedDatum().getValue();
                } else {
                    return getInDatumOrGroup(path, pathSearchPolicy, streamInfo);
                }
            }
        }
    }

    protected Object getInDatumOrGroup(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        // The first source that applies wins, so a stored variable hides a global one with the
        // same name.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        } else if (getContext().isGlobalVariable(path)) {
            return getContext().getGlobalVariableValue(path);
        } else if (MqlUtils.isOutputPath(path)) {
            return getOutputValue(path);
        } else {
            // Item failures, whether thrown as MqlDatumException or returned as error values, fall
            // through to the group.
            try {
                Object value = getWrappedDatum().get(path, pathSearchPolicy, streamInfo);
                if (!ErrorDatum.isErrorValue(value)) {
                    return value;
                }
            } catch (MqlDatumException e) {
                // not found in in datum, so trying with group
            }
            // The group is asked with noExceptionIfNotFound set on a copy, leaving the caller's
            // policy unchanged.
            PathSearchPolicy groupPathSearchPolicy = pathSearchPolicy.copy();
            groupPathSearchPolicy.setNoExceptionIfNotFound(true);
            return groupDatum.get(path, groupPathSearchPolicy, streamInfo);
        }
    }

    @Override
    public boolean hasStoredValue(String key) {
        // The group's store is checked first, so a key it holds wins over the same key on the
        // wrapper.
        if (groupDatum instanceof StoreDatum && ((StoreDatum) groupDatum).hasStoredValue(key)) {
            return true;
        } else {
            return super.hasStoredValue(key);
        }
    }

    @Override
    public Object getStoredValue(String key) {
        if (groupDatum instanceof StoreDatum && ((StoreDatum) groupDatum).hasStoredValue(key)) {
            return ((StoreDatum) groupDatum).getStoredValue(key);
        } else {
            return super.getStoredValue(key);
        }
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // The item is copied for the new path while the group and alias are shared; copyTo then
        // carries the wrapper's own state over to the copy.
        GroupAsItemDatum datum = new GroupAsItemDatum(getContext(), groupDatum, getWrappedDatum().copy(fullPath),
                alias);
        copyTo(datum);
        return datum;
    }
}
