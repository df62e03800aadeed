/*
 * Declares the bridge between raw data values and the MQL interpreter: schema lookup, equality,
 * choice resolution, record, array and map access, and conversion to and from MQL form.
 * Implementers supply the abstract checks and accessors. The defaults send schema-less equality to
 * Objects.equals, fall back from indexed field access to the plain path lookup, and report that no
 * fast path exists.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;

public interface DatumAdapter {

    boolean hasSchema(Object value);

    <S> S getSchema(Object value, Class<S> schemaClass);

    boolean hasMqlSchema(Object value);

    MqlSchema getMqlSchema(Object value);

    /**
     * Delegates with null schemas, so an override of the four-argument form also governs this one.
     */
    default boolean areEqual(Object o1, Object o2) {
        return this.areEqual(o1, null, o2, null);
    }

    default boolean areEqual(Object o1, MqlSchema s1, Object o2, MqlSchema s2) {
        return Objects.equals(o1, o2);
    }

    int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object datum);

    Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int matchedIndex, Object datum);

    boolean isRecord(Object datum);

    /**
     * Deprecated: use the version with FastIndexes instead
     */
    @Deprecated
    Object getRecordFieldValue(Object datum, String path) throws MqlDatumException;

    /**
     * Fallback for adapters without indexed access: it marks the indexes as stopped, so the caller
     * sees that the fast path cannot be followed, then resolves the field by path.
     */
    default Object getRecordFieldValue(Object datum, String path,
            FastIndexes fastIndexes) throws MqlDatumException {
        if (fastIndexes != null) {
            fastIndexes.setStopped(true);
        }
        return getRecordFieldValue(datum, path);
    }

    boolean isArray(Object datum);

    boolean isEmptyArray(Object datum);

    int getArraySize(Object datum);

    List<?> getArrayAsList(Object datum) throws MqlDatumException;

    boolean isMap(Object datum);

    /**
     * Counts a datum as primitive when it is none of record, array or map, so the result depends
     * on all three checks of the implementation.
     */
    default boolean isPrimitive(Object datum) {
        return !this.isRecord(datum) && !this.isArray(datum) && !this.isMap(datum);
    }

    Object getMapEntries(Object datum, ArrayMqlSchema arrayMqlSchema);

    Object getMapValue(Object datum, String key) throws MqlDatumException;

    default Object adaptToMql(Object datum, MqlSchema mqlSchema) throws MqlDatumException {
        return this.adaptToMql(datum, mqlSchema, false);
    }

    Object adaptToMql(Object datum, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    default Object adaptFromMql(Object datum, MqlSchema mqlSchema) throws MqlDatumException {
        return this.adaptFromMql(datum, mqlSchema, false);
    }

    Object adaptFromMql(Object datum, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    default boolean isFastPathSupportChoice() {
        return false;
    }

    /**
     * Callers must test the result with FastPath.isError, because ERROR is a sentinel compared by
     * identity.
     */
    default Object getValue(Object value, FastIndexes fastIndexes) {
        // No fast path by default: report ERROR rather than throwing
        return FastPath.ERROR;
    }

    /**
     * Adapters that cannot modify arrays or maps throw UnsupportedOperationException from this
     * method and the next by default.
     */
    default Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        throw new UnsupportedOperationException();
    }

    default Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        throw new UnsupportedOperationException();
    }

    default boolean hasFields(Object datum) {
        return true;
    }

}
