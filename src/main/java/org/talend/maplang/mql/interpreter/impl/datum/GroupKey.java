package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathUtils;

/**
 * The runtime value of one GROUP BY key: one {@link GroupKeyValue} per GROUP BY expression, in
 * order, plus a store for the variables computed per group. Two keys are equal when their values
 * are; the store takes no part in equality.
 */
public class GroupKey {

    private final GroupKeyValue[] groupKeyValues;

    /**
     * Created on the first store and null until then.
     */
    private Map<String, Object> store;

    public GroupKey(GroupKeyValue[] groupKeyValues) {
        this.groupKeyValues = groupKeyValues;
    }

    public boolean hasSingleValue() {
        return groupKeyValues.length == 1;
    }

    public GroupKeyValue getSingleGroupKeyValue() {
        return groupKeyValues[0];
    }

    public Object getSingleValue() {
        return getSingleGroupKeyValue().getValue();
    }

    public String getSingleAlias() {
        return getSingleGroupKeyValue().getAlias();
    }

    /**
     * The first key value that resolves the path (by its path, variable or alias), or null.
     */
    public GroupKeyValue getGroupKeyValue(String path) {
        for (GroupKeyValue keyValue : groupKeyValues) {
            GroupKeyValue value = keyValue.getValue(path);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public void storeValue(String variable, Object value) {
        if (store == null) {
            store = new HashMap<>();
        }
        store.put(variable, value);
    }

    public boolean hasStoredValue(String variable) {
        return store != null && store.containsKey(variable);
    }

    public Object getStoredValue(String variable) {
        return store != null ? store.get(variable) : null;
    }

    /**
     * The path is a variable ("$v", "$v[0]", "$v.a") whose base name, before the first dot and
     * the first "[", holds a stored value.
     */
    public boolean isStoredVariable(String path) {
        if (path.startsWith("$")) {
            int nextDotIndex = HPathUtils.nextDotIndex(path);
            String variable = nextDotIndex < 0 ? path : path.substring(0, nextDotIndex);
            int nextOpeningSqBracketIndex = variable.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                variable = variable.substring(0, nextOpeningSqBracketIndex);
            }
            return hasStoredValue(variable);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(groupKeyValues);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(groupKeyValues, ((GroupKey) obj).groupKeyValues);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("GroupKey [");
        for (int i = 0; i < groupKeyValues.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(groupKeyValues[i].getValue());
        }
        return buf.append("]").toString();
    }

}
