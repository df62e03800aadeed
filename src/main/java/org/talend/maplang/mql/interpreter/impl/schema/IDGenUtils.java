package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Set;
import java.util.UUID;

/**
 * Generates schema ids.
 */
public final class IDGenUtils {

    private IDGenUtils() {
    }

    /**
     * Returns a new random id that is not in the given set.
     */
    public static String generateUid(Set<String> usedIds) {
        String id = UUID.randomUUID().toString();
        // The ids are random UUID strings. The loop repeats only on a clash, and usedIds is only
        // read here, never updated.
        while (usedIds.contains(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

}
