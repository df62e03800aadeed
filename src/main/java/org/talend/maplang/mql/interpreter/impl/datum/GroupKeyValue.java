/*
 * Holds one grouping key: a computed value plus the optional schema, source path, variable and
 * alias it was bound under. hasValue checks whether a path falls under any of those three names,
 * and getValue(String) either returns this key on an exact match or builds a child key by reading
 * the rest of the path out of the value. equals and hashCode make keys usable in hash-based
 * grouping, with every missing value counted as one key.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Objects;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class GroupKeyValue {

    private MqlInterpreterContext context;

    private Object value;

    private MqlSchema schema;

    private String path;

    private String variable;

    private String alias;

    public GroupKeyValue(MqlInterpreterContext context, Object value, MqlSchema schema, String path, String variable,
            String alias) {
        this.context = context;
        this.value = value;
        this.schema = schema;
        this.path = path;
        this.variable = variable;
        this.alias = alias;
    }

    /**
     * Used only for child keys built by getValue; with no schema, path, variable or alias, such a
     * key never matches in hasValue and getValue(String) returns null for it.
     */
    private GroupKeyValue(MqlInterpreterContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasSchema() {
        return schema != null;
    }

    public MqlSchema getSchema() {
        return schema;
    }

    public boolean hasPath() {
        return path != null;
    }

    public String getPath() {
        return path;
    }

    public boolean hasVariable() {
        return variable != null;
    }

    public String getVariable() {
        return variable;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Names are tried in the order path, variable, alias; getValue(String) follows the same order,
     * so when names overlap the first match wins.
     */
    public boolean hasValue(String path) {
        return (hasPath() && MqlUtils.pathStartsWith(path, getPath()))
                || (hasVariable() && MqlUtils.pathStartsWith(path, getVariable()))
                || (hasAlias() && MqlUtils.pathStartsWith(path, getAlias()));
    }

    /**
     * An exact match returns this key with its schema kept; for key path "a" and path "a.b" the
     * remainder "b" is read from the value.
     */
    public GroupKeyValue getValue(String path) {
        if (hasPath() && MqlUtils.pathStartsWith(path, getPath())) {
            if (getPath().equals(path)) {
                return this;
            } else {
                return getValue(this.value, getRelativePath(getPath(), path));
            }
        } else if (hasVariable() && MqlUtils.pathStartsWith(path, getVariable())) {
            if (getVariable().equals(path)) {
                return this;
            } else {
                return getValue(this.value, getRelativePath(getVariable(), path));
            }
        } else if (hasAlias() && MqlUtils.pathStartsWith(path, getAlias())) {
            if (getAlias().equals(path)) {
                return this;
            } else {
                return getValue(this.value, getRelativePath(getAlias(), path));
            }
        } else {
            return null;
        }
    }

    protected String getRelativePath(String keyPath, String path) {
        // Relies on keyPath being a prefix of path, as checked by the callers via pathStartsWith;
        // for "order" and "order.id" this yields ".id", then "id".
        String relativePath = path.substring(keyPath.length());

        if (relativePath.startsWith(".")) {
            relativePath = relativePath.substring(1);
        }
        return relativePath;
    }

    protected GroupKeyValue getValue(Object keyValue, String relativePath) {
        // The schema comes from the value through the context, not from this key's schema, and the
        // lookup stays inside this value only.
        MqlSchema schema = context.getMqlSchemaForValue(keyValue);
        MqlDatum datum = new SingleMqlDatum(context, keyValue, schema);
        Object value = datum.get(relativePath, PathSearchPolicy.ONLY_IN_CURRENT_DATUM);
        return new GroupKeyValue(context, value);
    }

    /**
     * Hashes the value alone, while equals also passes both schemas to the adapter. Keys the
     * adapter treats as equal must also have equal hashes here, or grouping by hash will split
     * them. Missing values, which may each carry a schema, are one key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(MissingDatum.isMissingValue(this.value) ? MissingDatum.VALUE : this.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupKeyValue other = (GroupKeyValue) obj;
        // A missing value equals only another missing value, without asking the adapter; this
        // matches hashCode, which maps every missing value to MissingDatum.VALUE.
        if (MissingDatum.isMissingValue(this.value) || MissingDatum.isMissingValue(other.value)) {
            return MissingDatum.isMissingValue(this.value) && MissingDatum.isMissingValue(other.value);
        }
        // The adapter decides equality using this key's context and both schemas, which may be
        // null for child keys.
        return context.getDatumConfig().getDatumAdapter().areEqual(this.value, this.schema, other.value, other.schema);
    }
}
