/*
 * Describes a record schema as an ordered list of fields plus an index from field name to field.
 * Each field's position is its insertion index. Lookup by name tries three steps in turn: the
 * exact name, then the original name after unescaping, then the field index that the context's
 * SchemaContentProvider reports for the attached internal schema. copy deep-copies the fields into
 * a new record that shares the context and the internal schema. print writes the record line, then
 * each field, with nested schemas indented one level deeper.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

public class RecordMqlSchema extends AbstractMqlSchema {
    
    /**
     * Kept in insertion order; each field's position equals its index in this list.
     */
    private List<MqlSchemaField> fields = new ArrayList<>();
    /**
     * A second field with the same name replaces the entry here while both stay in the list, so a
     * lookup by that name returns the later field.
     */
    private Map<String, MqlSchemaField> fieldMap = new HashMap<>();

    public RecordMqlSchema() {
        this((String)null, (MqlInterpreterContext)null);
    }
    
    public RecordMqlSchema(String name) {
        this(name, (MqlInterpreterContext)null);
    }
    
    public RecordMqlSchema(MqlInterpreterContext context) {
        this((String)null, context);
    }
    
    public RecordMqlSchema(String name, MqlInterpreterContext context) {
        super(context, SchemaType.RECORD);
        setName(name);
    }

    public void addField(MqlSchemaField field) {
        // The position is taken before the add, so it equals the new index; for example, the third
        // field added gets position 2. getFieldIndex relies on this.
        field.setPosition(fields.size());
        fields.add(field);
        fieldMap.put(field.getName(), field);
    }
    
    public void addField(String name, MqlSchema schema) {
        addField(name, (String)null, schema);
    }
    
    public void addField(String name, String originalName, MqlSchema schema) {
        addField(name, originalName, schema, false);
    }
    
    public void addField(String name, MqlSchema schema, boolean optional) {
        addField(name, (String)null, schema, optional);
    }

    public void addField(String name, String originalName, MqlSchema schema, boolean optional) {
        // The shorter overloads pass a null originalName and optional false.
        MqlSchemaField field = new MqlSchemaField(name, originalName, schema);
        field.setOptional(optional);
        addField(field);
    }
    
    @Override
    public List<MqlSchemaField> getFields() {
        // Read-only view; all changes go through addField, which keeps the list and the map in
        // step.
        return Collections.unmodifiableList(fields);
    }
    
    public int getNbrOfFields() {
        return fields.size();
    }

    /**
     * Returns -1 when none of getField's three lookup steps finds the field.
     */
    public int getFieldIndex(String name) {
        MqlSchemaField field = getField(name);
        return (field != null) ? field.getPosition() : -1;
    }
    
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getNbrOfFields() minus 1.
     */
    public MqlSchemaField getField(int index) {
        return fields.get(index);
    }

    @Override
    public MqlSchemaField getField(String name) {
        // Get the field by name
        MqlSchemaField field = fieldMap.get(name);
        
        // If not found, get by original name
        if (field == null) {
            // An escaped name is unescaped before it is compared with original names, which are
            // held unescaped.
            String originalName = DslEscapeUtils.isEscaped(name)
                    ? DslEscapeUtils.unescape(name) : name;
            // When several fields share the original name, the first in list order wins.
            field = fields.stream()
                                .filter(f -> f.hasOriginalName() && f.getOriginalName().equals(originalName))
                                .findFirst()
                                .orElse(null);
        }
        
        // If still not found, try to get it from the attached schema
        if ((field == null) && hasContext() && hasInternalSchema()) {
            // Get the schema content provider
            @SuppressWarnings("unchecked")
            SchemaContentProvider<Object> schemaContentProvider = (SchemaContentProvider<Object>)getContext().getSchemaConfig().getSchemaContentProvider();
            Object internalSchema = getInternalSchema();
            // The provider gets the name as given, not unescaped, and its index is applied to this
            // record's list. This assumes the internal schema orders its fields the same way; a
            // negative result means not found.
            int fieldIndex = schemaContentProvider.getFieldIndex(internalSchema, name);
            if (fieldIndex >= 0) {
                field = fields.get(fieldIndex);
            }
        }
        return field;
    }
    
    /**
     * Follows the same three steps as getField but returns only whether a match exists.
     */
    public boolean hasField(String name) {
        // Check by name
        boolean found = fieldMap.get(name) != null;
        
        // If not found, check by original name
        if (!found) {
            String originalName = DslEscapeUtils.isEscaped(name)
                    ? DslEscapeUtils.unescape(name) : name;
            found = fields.stream()
                        .anyMatch(f -> f.hasOriginalName() && f.getOriginalName().equals(originalName));
        }
        
        // If still not found, try to get it from the attached schema
        if (!found && hasContext() && hasInternalSchema()) {
            // Get the schema content provider
            @SuppressWarnings("unchecked")
            SchemaContentProvider<Object> schemaContentProvider = (SchemaContentProvider<Object>)getContext().getSchemaConfig().getSchemaContentProvider();
            Object internalSchema = getInternalSchema();
            found = (schemaContentProvider.getFieldIndex(internalSchema, name) >= 0);
        }
        
        return found;
    }
    
    /**
     * Needs an exact name match; the original name is only compared when the field has one. For
     * example, a field a without an original name matches hasField("a", anything). No unescaping
     * or provider lookup happens here.
     */
    public boolean hasField(String name, String originalName) {
        return fields.stream()
                .anyMatch(f -> f.getName().equals(name)
                        && (!f.hasOriginalName() || f.getOriginalName().equals(originalName)));
    }

    @Override
    public MqlSchema copy() {
        // Fields are copied through addField, so the copy rebuilds positions and the name map.
        RecordMqlSchema copy = new RecordMqlSchema(getContext());
        copyIdAndName(copy);
        copy.setSchema(getInternalSchema());
        for (MqlSchemaField field : fields) {
            copy.addField(field.copy());
        }
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The hash depends on field order because it comes from the list.
        result = prime * result + ((fields == null) ? 0 : fields.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RecordMqlSchema other = (RecordMqlSchema) obj;
        if (fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!fields.equals(other.fields)) {
            return false;
        }
        return true;
    }
    
    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("RECORD");
        printIdAndName(buf);
        printFullPath(buf);
        buf.newLine();
        for (MqlSchemaField field : getFields()) {
            print(field, buf, depth + 1);
        }
    }

    /**
     * Prints, for example, FIELD name `orig` (optional) at this depth, then the field's schema one
     * level deeper.
     */
    protected void print(MqlSchemaField field, PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("FIELD");
        buf.space();
        String fieldName = field.getName();
        buf.append(fieldName);
        if (field.hasOriginalName()) {
            buf.space();
            buf.append("`");
            buf.append(field.getOriginalName());
            buf.append("`");
        }
        if (field.isOptional()) {
            buf.space();
            buf.append("(optional)");
        }
        printFullPath(buf, field.getSchema());
        buf.newLine();

        // Requires every field schema to be an AbstractMqlSchema, since print is reached through
        // this cast.
        AbstractMqlSchema fieldSchema = (AbstractMqlSchema)field.getSchema();
        fieldSchema.print(buf, depth + 1);
    }
}
