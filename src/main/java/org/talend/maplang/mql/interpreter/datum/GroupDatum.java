/*
 * A datum that may be a group or a group item, exposes the group's stream, and caches aggregated
 * values keyed by expression node.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.model.ELNode;

public interface GroupDatum extends MqlDatum {

    boolean isGroup();

    boolean isGroupItem();

    MqlStreamDatum groupStream();

    boolean hasAggregatedValue(ELNode identifier);

    Object getAggregatedValue(ELNode identifier);

    void storeAggregatedValue(ELNode identifier, Object value);

}
