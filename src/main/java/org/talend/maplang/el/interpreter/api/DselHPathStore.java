package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathStore;

/**
 * A store of values keyed by path or variable name. A key stored with a null value is contained.
 */
public class DselHPathStore implements HPathStore {

    /**
     * Not final, because reset swaps in a new map.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * Null until the first mark.
     */
    private Map<String, Object> checkpoint;

    public DselHPathStore() {
    }

    @Override
    public Object put(String path, Object value) {
        return values.put(path, value);
    }

    @Override
    public boolean contains(String path) {
        // A key stored with null counts as present, while get gives null for it and for an absent
        // key alike.
        return values.containsKey(path);
    }

    @Override
    public Object get(String path) {
        return values.get(path);
    }

    @Override
    public Object remove(String path) {
        return values.remove(path);
    }

    @Override
    public void clear() {
        values.clear();
    }

    /**
     * Records the current content; a later mark replaces it.
     */
    @Override
    public void mark() {
        // Copied, so later puts do not change the checkpoint. The values themselves are shared.
        checkpoint = new HashMap<>(values);
    }

    /**
     * Restores the content recorded by the last mark, which stays recorded. Does nothing when
     * there was no mark.
     */
    @Override
    public void reset() {
        if (checkpoint != null) {
            // Copied again, so changes after a reset leave the checkpoint intact for another
            // reset.
            values = new HashMap<>(checkpoint);
        }
    }

}
