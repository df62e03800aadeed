/*
 * Exposes a group's key as a datum, so expressions evaluated for each group can read the key
 * values but nothing else of the grouped data. Path lookups check the key's named values, then
 * variables stored on the key, then global variables. Any other path fails with an
 * MqlUnknownPathException, whose message names the key when the key has a single value. The datum
 * has no schema, full path or items, is not a record, array or map, and can open streams only
 * through its parent. Its value is defined only for a single-valued key.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The {@link org.talend.maplang.mql.interpreter.datum.MqlDatum MqlDatum} corresponding to a group key.
 */
public class GroupKeyDatum implements MqlDatum {

    private MqlInterpreterContext context;
    private GroupKey groupKey;
    /**
     * May be null; then hasParent is false and every getStream call throws.
     */
    private MqlDatum parent;
    
    /**
     * Create the group key.
     * @param context Interpreter context
     * @param groupKey Group key
     * @param parent Parent {@link MqlDatum}
     */
    public GroupKeyDatum(MqlInterpreterContext context, GroupKey groupKey, MqlDatum parent) {
        this.context = context;
        this.groupKey = groupKey;
        this.parent = parent;
    }

    @Override
    public boolean hasMqlSchema() {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return null;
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
        // A composite key has no single value to return, so reading it as a whole fails.
        if (groupKey.hasSingleValue()) {
            return groupKey.getSingleValue();
        }
        throw new MqlDatumException(Messages.getMessage("GroupKeyDatum.multipleValues"));
    }
    
    @Override
    public boolean hasAlias() {
        // True only for a single-valued key that carries a non-null alias.
        return groupKey.hasSingleValue() && groupKey.getSingleAlias() != null;
    }

    @Override
    public String getAlias() {
        return groupKey.hasSingleValue() ? groupKey.getSingleAlias() : null;
    }
    
    @Override
    public boolean hasFullPath() {
        return false;
    }
    
    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Unlike the group item, which passes itself, this passes a null parent datum on to the
        // parent's getStream.
        return getStream(null, sourceNode, alias);
    }
    
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
        throws MqlDatumException {
        if (parent != null) {
            return parent.getStream(parentDatum, sourceNode, alias);
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }
    
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        if (parent != null) {
            return parent.getStream(parentDatum, path, alias);
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
        throws MqlDatumException {
        // The FastPath hint is ignored, and the lookup uses the same ordered checks as the
        // three-argument get.
        return get(path, pathSearchPolicy, streamInfo);
    }
    
    @Override
    public boolean isInStream() {
        return false;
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
        return get(path, PathSearchPolicy.FULL);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return get(path, pathSearchPolicy, null);
    }
    
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
        throws MqlDatumException {
        // Same lookup order as for a group item, but with no fallback to item fields: anything
        // else is an error.
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        } else if (groupKey.isStoredVariable(path)) {
            return groupKey.getStoredValue(path);
        } else if (context.isGlobalVariable(path)) {
            return context.getGlobalVariableValue(path);
        } else {
            String groupByKey = null;
            if (groupKey.hasSingleValue()) {
                GroupKeyValue singleGroupKeyValue = groupKey.getSingleGroupKeyValue();
                // Picks a name to suggest in the error: the key's path first, then its variable,
                // then its alias. For example, a key built from path "o.country" and a lookup of
                // "o.city" give a message naming both.
                groupByKey =
                    singleGroupKeyValue.hasPath() ? singleGroupKeyValue.getPath()
                        : (singleGroupKeyValue.hasVariable() ? singleGroupKeyValue.getVariable()
                            : (singleGroupKeyValue.hasAlias() ? singleGroupKeyValue.getAlias() : null));
            }
            if (groupByKey != null) {
                throw new MqlUnknownPathException(Messages.getMessage("GroupKeyDatum.invalidGroupKey2", path,
                    groupByKey));
            } else {
                // Reached when the key has several values or its single value has no path,
                // variable or alias.
                throw new MqlUnknownPathException(Messages.getMessage("GroupKeyDatum.invalidGroupKey", path));
            }
        }
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        // Reports true only when the full lookup succeeds; any MqlDatumException from get becomes
        // false.
        try {
            get(path, pathSearchPolicy);
        } catch (MqlDatumException e) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Object getItem(int index) {
        // A key datum has no indexed items, so any index is rejected.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }
    
    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }
}
