/*
 * Describes a value of unknown type that may still carry a known shape in encapsulatedSchema. The
 * three isUnknown tests classify that shape as a record, an array of plain items, or an array
 * flagged as map entries; no two of them can be true at once. copy passes the internal schema and
 * the same encapsulated schema to the new object. equals and hashCode extend the superclass checks
 * with the encapsulated schema. print writes one line with a shape keyword and does not print the
 * encapsulated schema itself.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Schema of a value whose type is not known. It may encapsulate the shape that is known: a record,
 * an array, or a map (an array of map entries).
 */
public class UnknownMqlSchema extends AbstractMqlSchema {

    /**
     * Null means no known shape; instanceof is false on null, so all three isUnknown tests then
     * return false.
     */
    private MqlSchema encapsulatedSchema;

    public UnknownMqlSchema() {
        super(SchemaType.UNKNOWN);
    }

    public MqlSchema getEncapsulatedSchema() {
        return encapsulatedSchema;
    }

    public void setEncapsulatedSchema(MqlSchema encapsulatedSchema) {
        this.encapsulatedSchema = encapsulatedSchema;
    }

    public boolean isUnknownRecord() {
        return encapsulatedSchema instanceof RecordMqlSchema;
    }

    public boolean isUnknownArray() {
        // isMapEntries splits arrays between this test and isUnknownMap, so an encapsulated array
        // matches exactly one of them.
        return encapsulatedSchema instanceof ArrayMqlSchema && !((ArrayMqlSchema) encapsulatedSchema).isMapEntries();
    }

    public boolean isUnknownMap() {
        return encapsulatedSchema instanceof ArrayMqlSchema && ((ArrayMqlSchema) encapsulatedSchema).isMapEntries();
    }

    /**
     * The encapsulated schema is shared with the copy.
     */
    @Override
    public MqlSchema copy() {
        UnknownMqlSchema copy = new UnknownMqlSchema();
        copyIdAndName(copy);
        copy.setSchema(getInternalSchema());
        // Changes made through the copy's encapsulated schema are seen by this schema too, and the
        // other way round.
        copy.setEncapsulatedSchema(encapsulatedSchema);
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null encapsulated schema counts as 0, matching equals, where two null encapsulated
        // schemas are equal.
        result = prime * result + ((encapsulatedSchema == null) ? 0 : encapsulatedSchema.hashCode());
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
        // The cast needs super.equals to have returned false for objects of any other class.
        UnknownMqlSchema other = (UnknownMqlSchema) obj;
        if (encapsulatedSchema == null) {
            return other.encapsulatedSchema == null;
        }
        return encapsulatedSchema.equals(other.encapsulatedSchema);
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("UNKNOWN");
        printIdAndName(buf);
        // A shape that matches none of the three tests, such as an encapsulated enum, adds no
        // keyword and prints like a bare UNKNOWN.
        if (isUnknownRecord()) {
            buf.append(" RECORD");
        } else if (isUnknownArray()) {
            buf.append(" ARRAY");
        } else if (isUnknownMap()) {
            buf.append(" MAP");
        }
        printFullPath(buf);
        buf.newLine();
    }

}
