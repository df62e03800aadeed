package org.talend.maplang.mql.interpreter.impl.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumException;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * The JSON internal representation for a JSON record.
 */
public class JsonRecord extends AbstractJsonObject {

    /**
     * Insertion-ordered so printing and field iteration follow the order fields were put.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Set<Map.Entry<String, Object>> fieldSet() {
        return map.entrySet();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * Return <code>true</code> if the specified field exists in this JSON Object, <code>false</code> otherwise.
     * 
     * @param fieldName the name of the field to check.
     * @return <code>true</code> if the field exists, <code>false</code> otherwise.
     */
    public boolean hasField(String fieldName) {
        // True for a key present with a null value, unlike hasValue.
        return map.containsKey(fieldName);
    }

    /**
     * Return <code>true</code> if the specified field index exists in this JSON Object, <code>false</code> otherwise.
     * If this JSON object does not have a record schema, a {@link JsonDatumException} is thrown.
     * 
     * @param index the index of the field to check.
     * @return <code>true</code> if the field exists, <code>false</code> otherwise.
     */
    public boolean hasField(int index) {
        // Index access needs a record schema to map the position to a field name; plain map-typed
        // objects reject it.
        if (hasRecordSchema()) {
            RecordMqlSchema recordMqlSchema = getRecordMqlSchema();
            MqlSchemaField field = recordMqlSchema.getField(index);
            String fieldName = getFieldName(field);
            return map.containsKey(fieldName);
        }
        throw new JsonDatumException(Messages.getMessage("JsonRecord.notSupportedWithMapType"));
    }

    /**
     * Return <code>true</code> if the specified field has a non-null value in this JSON Object, <code>false</code>
     * otherwise.
     * 
     * @param fieldName the name of the field to check.
     * @return <code>true</code> if the field has a value, <code>false</code> otherwise.
     */
    public boolean hasValue(String fieldName) {
        return get(fieldName) != null;
    }

    /**
     * Get the value of the specified JSON field.
     * 
     * @param fieldName the name of the JSON field.
     * @return the value of the specified JSON field.
     */
    public Object get(String fieldName) {
        return map.get(fieldName);
    }

    /**
     * Return <code>true</code> if the specified field index has a non-null value in this JSON Object, <code>false</code>
     * otherwise.
     * 
     * @param index the index of the field to check.
     * @return <code>true</code> if the field has a value, <code>false</code> otherwise.
     */
    public boolean hasValue(int index) {
        // Unlike hasField(int), no record-schema check: a missing or non-record schema fails on
        // the cast or a null dereference.
        MqlSchemaField field = getRecordMqlSchema().getField(index);
        return field != null ? hasValue(getFieldName(field)) : false;
    }

    /**
     * Return the JSON field name associated to the specified MQL schema field.
     * 
     * @param field the MQL schema field to get the JSON field name from.
     * @return the JSON field name.
     */
    protected String getFieldName(MqlSchemaField field) {
        // name and original name can be different, then get the good one
        String fieldName = field.getName();
        String originalName = field.hasOriginalName() ? field.getOriginalName() : null;
        // The JSON key is the original name when it differs, e.g. a field renamed to "a_b" with
        // original "a-b" is stored under "a-b".
        if (originalName != null && !originalName.equals(fieldName)) {
            fieldName = originalName;
        }
        return fieldName;
    }

    /**
     * Get the value of the specified record field index. This method can only be used when this JSON Object is a JSON
     * Record.
     * 
     * @param index the field index to get the value of.
     * @return the value of the specified JSON record field index.
     */
    public Object get(int index) {
        if (hasRecordSchema()) {
            RecordMqlSchema recordMqlSchema = getRecordMqlSchema();
            MqlSchemaField field = recordMqlSchema.getField(index);
            String fieldName = getFieldName(field);
            return map.get(fieldName);
        }
        throw new JsonDatumException(Messages.getMessage("JsonRecord.notSupportedWithMapType"));
    }

    /**
     * Return <code>true</code> if this JSON object is a JSON Record (and has a record MQL schema), <code>false</code>
     * otherwise.
     * 
     * @return <code>true</code> if this JSON object is a JSON Record, <code>false</code> otherwise.
     */
    public boolean hasRecordSchema() {
        return getMqlSchema() instanceof RecordMqlSchema;
    }

    /**
     * Return the associated record MQL schema if it's a JSON Record.
     * 
     * @return the associated record MQL schema if it's a JSON Record.
     */
    public RecordMqlSchema getRecordMqlSchema() {
        return (RecordMqlSchema) getMqlSchema();
    }

    /**
     * Return the number of JSON Record fields.
     * 
     * If this JSON object is not a JSON Record, the return result is <code>-1</code>, and if it's a JSON Record, the
     * number of fields is returned.
     * 
     * @return the number of JSON Record fields.
     */
    public int getNbrOfFields() {
        // -1 distinguishes map-typed objects from records with zero fields.
        return hasRecordSchema() ? getRecordMqlSchema().getNbrOfFields() : -1;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    protected void print(StringBuilder buf, int depth) {
        buf.append(OPENING_CURLY_BRACKET);
        newLine(buf);
        int size = map.size();
        int index = 0;
        for (Map.Entry<String, Object> entry : fieldSet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            printField(buf, name, value, depth + 1);
            // Comma after every field but the last: with 3 fields, after indices 0 and 1.
            if (index < size - 1) {
                comma(buf);
            }
            newLine(buf);
            index++;
        }
        // Closing brace aligns with the parent depth while fields sit one level deeper.
        indent(buf, depth);
        buf.append(CLOSING_CURLY_BRACKET);
    }

    /**
     * Internal field printer method.
     * 
     * @param buf the buffer to append field to.
     * @param name the name of the field to append.
     * @param value the value of the field to append.
     * @param depth the JSON depth of this field.
     */
    protected void printField(StringBuilder buf, String name, Object value, int depth) {
        indent(buf, depth);
        printString(buf, name);
        space(buf);
        assign(buf);
        space(buf);
        // Nested objects print at the field's depth so their closing brace lines up with the field
        // name.
        if (value instanceof AbstractJsonObject) {
            ((AbstractJsonObject) value).print(buf, depth);
        } else {
            printValue(buf, value, depth);
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the field map; the MQL schema is ignored, and insertion order
        // does not matter since map equality is order-insensitive.
        return Objects.hash(map);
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
        JsonRecord other = (JsonRecord) obj;
        return Objects.equals(map, other.map);
    }

}
