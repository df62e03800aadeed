package org.talend.maplang.mql.interpreter.schema;

import java.util.Objects;

import org.talend.maplang.mql.interpreter.impl.schema.WithMqlSchema;

/**
 * A record field: its DSQL name (possibly escaped), its original source name (null when it is the
 * same as the name), its schema, whether it is optional, and its position in the record.
 */
public class MqlSchemaField implements WithMqlSchema {

    private String name;
    private String originalName;
    private MqlSchema schema;
    private boolean optional;
    /**
     * Position defaults to 0. It is carried over by neither the copy constructor nor copy(), and
     * equals and hashCode ignore it.
     */
    private int position;

    public MqlSchemaField(String name) {
        this(name, null, null);
    }

    public MqlSchemaField(String name, String originalName) {
        this(name, originalName, null);
    }

    public MqlSchemaField(String name, String originalName, MqlSchema schema) {
        this.name = name;
        this.originalName = originalName;
        this.schema = schema;
    }

    /**
     * Keeps the name, the original name, the schema (shared) and the optional flag.
     */
    public MqlSchemaField(MqlSchemaField other) {
        // The schema is shared rather than copied, and the position is reset to 0.
        this(other.name, other.originalName, other.schema);
        this.optional = other.optional;
    }

    public String getName() {
        return name;
    }

    /**
     * When this is false, getOriginalName returns null.
     */
    public boolean hasOriginalName() {
        return originalName != null;
    }

    public String getOriginalName() {
        return originalName;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    @Override
    public MqlSchema getSchema() {
        return schema;
    }

    @Override
    public void setSchema(MqlSchema schema) {
        this.schema = schema;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * A fresh field whose schema is a deep copy of this one's.
     */
    public MqlSchemaField copy() {
        // Unlike the copy constructor, this copy owns its schema, so changes to it do not reach
        // this field.
        MqlSchemaField copy = new MqlSchemaField(name, originalName, schema != null ? schema.copy() : null);
        copy.setOptional(optional);
        return copy;
    }

    /**
     * The position is left out: it is reassigned whenever the field is added to a record.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, originalName, optional, schema);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlSchemaField other = (MqlSchemaField) obj;
        // Position is left out, which matches hashCode.
        return optional == other.optional && Objects.equals(name, other.name)
                && Objects.equals(originalName, other.originalName) && Objects.equals(schema, other.schema);
    }

    @Override
    public String toString() {
        // The schema is left out of the text.
        return "MqlSchemaField [name=" + name + ", originalName=" + originalName + ", optional=" + optional + "]";
    }

}
