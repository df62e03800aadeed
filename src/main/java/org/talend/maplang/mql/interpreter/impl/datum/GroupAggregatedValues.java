/*
 * Caches one value per expression node for a group, keyed by the node, with the map created on the
 * first store.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;

public class GroupAggregatedValues {

    private Map<ELNode, Object> aggregatedValues;

    public boolean hasAggregatedValue(ELNode node) {
        // A stored null counts as absent, so this is true exactly when getAggregatedValue returns
        // non-null.
        return aggregatedValues != null && aggregatedValues.get(node) != null;
    }

    public Object getAggregatedValue(ELNode node) {
        return aggregatedValues != null ? aggregatedValues.get(node) : null;
    }

    public void storeAggregatedValue(ELNode node, Object value) {
        if (aggregatedValues == null) {
            aggregatedValues = new HashMap<ELNode, Object>();
        }
        aggregatedValues.put(node, value);
    }

}
