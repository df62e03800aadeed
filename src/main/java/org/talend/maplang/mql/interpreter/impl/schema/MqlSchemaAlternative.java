/*
 * Pairs a fixed index with a replaceable, possibly null schema for one branch of a choice. equals
 * and hashCode use both, so two alternatives with equal schemas but different indices are
 * different. copy keeps the index and calls copy() on the schema, while toString shows only the
 * index.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Objects;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * One alternative of a choice schema, with the index it had when it was added to the choice.
 */
public class MqlSchemaAlternative implements WithMqlSchema {

    /**
     * Set once at construction; copy keeps it instead of renumbering.
     */
    private final int index;
    private MqlSchema schema;

    public MqlSchemaAlternative(int index) {
        // Starts with no schema, so hasSchema is false until setSchema is called.
        this(index, null);
    }

    public MqlSchemaAlternative(int index, MqlSchema schema) {
        this.index = index;
        this.schema = schema;
    }

    public int getIndex() {
        return index;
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

    /**
     * Keeps the index; the schema is deep-copied.
     */
    public MqlSchemaAlternative copy() {
        return new MqlSchemaAlternative(index, schema != null ? schema.copy() : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, schema);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes means an instance of a subclass never equals an instance of this
        // class, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlSchemaAlternative other = (MqlSchemaAlternative) obj;
        return index == other.index && Objects.equals(schema, other.schema);
    }

    @Override
    public String toString() {
        // The schema is left out, so printing an alternative does not walk its nested schema.
        return "MqlSchemaAlternative [index=" + index + "]";
    }

}
