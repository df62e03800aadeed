/*
 * Holds an immutable line-and-column point whose equality compares both numbers, so two instances
 * at the same position are interchangeable wherever Range compares its ends.
 */
package org.talend.maplang.el.parser;

/**
 * A point in a script: line and column, both starting at 1.
 */
public class Location {

    private final int line;

    private final int column;

    public Location(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        return line == other.line && column == other.column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }

    @Override
    public String toString() {
        return "(" + line + "," + column + ")";
    }

}
