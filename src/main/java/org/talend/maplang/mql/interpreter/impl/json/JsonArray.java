package org.talend.maplang.mql.interpreter.impl.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The JSON internal representation for a JSON array.
 */
public class JsonArray extends AbstractJsonObject {

    /**
     * Items can be null, plain values or nested JSON objects; print() handles each of them.
     */
    private List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    /**
     * The index must be from 0 to size, both included; any other index throws
     * IndexOutOfBoundsException.
     */
    public void add(int index, Object item) {
        items.add(index, item);
    }

    /**
     * Appends the items of the other array; its schema is not taken.
     */
    public void addAll(JsonArray other) {
        // Adding an array to itself doubles its items, because ArrayList copies the source before
        // appending.
        items.addAll(other.items);
    }

    public Object remove(int index) {
        return items.remove(index);
    }

    public Object get(int index) {
        return items.get(index);
    }

    /**
     * Same as get(int).
     */
    public Object getItem(int index) {
        return get(index);
    }

    /**
     * The live list of items, not a copy.
     */
    public List<Object> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected void print(StringBuilder buf, int depth) {
        // An empty array still prints the opening bracket, a line break, and then the indented
        // closing bracket.
        buf.append(OPENING_SQUARE_BRACKET);
        newLine(buf);
        int size = items.size();
        for (int index = 0; index < size; index++) {
            Object item = items.get(index);
            indent(buf, depth + 1);
            // Nested objects print themselves one level deeper; other values go through
            // printValue.
            if (item instanceof AbstractJsonObject) {
                ((AbstractJsonObject) item).print(buf, depth + 1);
            } else {
                printValue(buf, item, depth + 1);
            }
            // Every item but the last is followed by a comma.
            if (index < size - 1) {
                comma(buf);
            }
            newLine(buf);
        }
        // The closing bracket aligns with the parent depth, as for records.
        indent(buf, depth);
        buf.append(CLOSING_SQUARE_BRACKET);
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the items; the MQL schema is ignored.
        return Objects.hash(items);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes are compared exactly, so an instance of a subclass is never equal to a
        // JsonArray.
        if (getClass() != obj.getClass()) {
            return false;
        }
        JsonArray other = (JsonArray) obj;
        return Objects.equals(items, other.items);
    }

}
