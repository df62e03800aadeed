/*
 * Holds at most one FastPath per key in a HashMap; registering a route whose key equals an
 * existing one replaces the earlier entry.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.HashMap;
import java.util.Map;

public class FastPathCache {

    private Map<FastPath.FastPathKey, FastPath> cache = new HashMap<>();

    /**
     * registerFastPath never stores a null value, so this tells whether a route was registered
     * under the key.
     */
    public boolean hasFastPath(FastPath.FastPathKey fastPathKey) {
        return this.cache.get(fastPathKey) != null;
    }

    public FastPath getFastPath(FastPath.FastPathKey fastPathKey) {
        return this.cache.get(fastPathKey);
    }

    public void registerFastPath(FastPath fastPath) {
        this.cache.put(fastPath.getKey(), fastPath);
    }

    public void clear() {
        this.cache.clear();
    }

    /**
     * Prints one line per entry, the key and then the route without repeating its key; the order
     * of the entries follows the HashMap and is unspecified.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        boolean newLine = false;
        for (Map.Entry<FastPath.FastPathKey, FastPath> entry : this.cache.entrySet()) {
            if (newLine) {
                buf.append("\n");
            }
            buf.append(entry.getKey());
            buf.append(" -> ");
            buf.append(entry.getValue().toString(false));
            newLine = true;
        }
        return buf.toString();
    }

}
