package org.talend.maplang.mql.interpreter.datum;

import java.util.Objects;

/**
 * Identifies an iteration stream by its position in the FROM/UNNEST/JOIN nesting: its index among
 * its siblings, followed by the chain of its parents up to the root (whose index is -1).
 */
public final class StreamId {

    private final int index;
    private final StreamId parent;

    public StreamId(int index) {
        this(index, null);
    }

    public StreamId(int index, StreamId parent) {
        this.index = index;
        this.parent = parent;
    }

    public int getIndex() {
        return index;
    }

    public StreamId getParent() {
        return parent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, parent);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamId)) {
            return false;
        }
        StreamId other = (StreamId) obj;
        return index == other.index && Objects.equals(parent, other.parent);
    }

    /**
     * Prints the indexes from the root down, for example "-1/0/1".
     */
    @Override
    public String toString() {
        return parent != null ? parent.toString() + "/" + index : Integer.toString(index);
    }

}
