package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Static helpers of the interpreter; the value tests are those of {@link MqlUtils}.
 */
public final class MqlInterpreterUtils {

    private MqlInterpreterUtils() {
    }

    public static boolean hasValue(Object value) {
        return MqlUtils.hasValue(value);
    }

    public static boolean isNumberOrNumericString(Object value) {
        return MqlUtils.isNumberOrNumericString(value);
    }

    /**
     * Reads the value stored under an output path (for example by an {@code @ref} annotation) from
     * the store, else the output datum's own field at the path without its prefix, guided by the
     * node's schema when it carries one.
     */
    public static Object getValueForOutputPath(String path, ELNode node, MqlPathStore store) {
        MqlSchema schema = (node instanceof ELNodeWithMqlSchema) ? ((ELNodeWithMqlSchema) node).getMqlSchema() : null;
        try {
            return store.get(path, schema);
        } catch (MqlUnknownPathException e) {
            return store.get(org.talend.maplang.mql.parser.MqlUtils.removeOutputPathPrefix(path), schema);
        }
    }

}
