/*
 * Keeps an ordered list of enum symbols and an optional schema for their type, on top of the id,
 * name and internal schema handled by AbstractMqlSchema. Symbols are only appended through
 * addSymbol and are handed out as a read-only view. copy passes the internal schema to the copy as
 * is, copies the symbol list, and calls copy() on the symbol schema. equals and hashCode add the
 * symbols and the symbol schema to the superclass checks, and print writes one ENUM line, then the
 * symbol schema one level deeper.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Enumeration schema: a list of symbols and the schema of the symbols (a primitive, or unknown).
 */
public class EnumMqlSchema extends AbstractMqlSchema {

    /**
     * Insertion order is kept and duplicates are not rejected; equals compares the list in order,
     * so the same symbols in another order make a different schema.
     */
    private List<String> symbols = new ArrayList<>();

    /**
     * Null means no symbol schema; hasSymbolSchema, copy, equals, hashCode and print all test for
     * it.
     */
    private MqlSchema symbolSchema;

    public EnumMqlSchema(String name) {
        super(SchemaType.ENUM);
        setName(name);
    }

    public boolean hasSymbolSchema() {
        return symbolSchema != null;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        return symbolSchema;
    }

    public void setSymbolSchema(MqlSchema symbolSchema) {
        this.symbolSchema = symbolSchema;
    }

    public void addSymbol(String symbol) {
        symbols.add(symbol);
    }

    @Override
    public List<String> getSymbols() {
        // The view is read-only, but later addSymbol calls show through it.
        return Collections.unmodifiableList(symbols);
    }

    @Override
    public MqlSchema copy() {
        EnumMqlSchema copy = new EnumMqlSchema(getName());
        copyIdAndName(copy);
        copy.setSchema(getInternalSchema());
        // The copy gets its own list, so adding a symbol to one enum leaves the other unchanged.
        copy.symbols.addAll(symbols);
        if (symbolSchema != null) {
            copy.setSymbolSchema(symbolSchema.copy());
        }
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + symbols.hashCode();
        result = prime * result + ((symbolSchema == null) ? 0 : symbolSchema.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The cast below needs super.equals to have returned false for objects of any other class.
        if (!super.equals(obj)) {
            return false;
        }
        EnumMqlSchema other = (EnumMqlSchema) obj;
        if (!symbols.equals(other.symbols)) {
            return false;
        }
        if (symbolSchema == null) {
            return other.symbolSchema == null;
        }
        return symbolSchema.equals(other.symbolSchema);
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("ENUM");
        printIdAndName(buf);
        buf.space();
        buf.append(symbols);
        printFullPath(buf);
        buf.newLine();
        // The symbol schema is printed at depth + 1 so it appears nested under the ENUM line; the
        // cast requires it to extend AbstractMqlSchema.
        if (symbolSchema != null) {
            ((AbstractMqlSchema) symbolSchema).print(buf, depth + 1);
        }
    }

}
