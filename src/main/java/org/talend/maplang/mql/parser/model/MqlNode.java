package org.talend.maplang.mql.parser.model;

import java.util.List;

import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * A node of the MQL model that may carry annotations: the script, and the items of a block or of
 * the WITH/SET part of a query.
 */
public interface MqlNode {

    /**
     * Lets callers skip getAnnotations when there are none.
     */
    boolean hasAnnotations();

    List<MqlAnnotationNode> getAnnotations();
}
