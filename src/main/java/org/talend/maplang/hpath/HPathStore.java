package org.talend.maplang.hpath;

/**
 * A store of values keyed by path, used by the expression interpreter for variables ($name).
 */
public interface HPathStore {

    /**
     * Stores the value and returns the previous one, or null.
     */
    Object put(String path, Object value);

    boolean contains(String path);

    Object get(String path);

    /**
     * Removes the value and returns it, or null.
     */
    Object remove(String path);

    void clear();

    /**
     * Records a checkpoint of the store.
     */
    void mark();

    /**
     * Restores the store to the last checkpoint recorded by {@link #mark()}.
     */
    void reset();

}
