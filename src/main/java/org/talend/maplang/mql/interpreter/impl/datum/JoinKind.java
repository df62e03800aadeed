package org.talend.maplang.mql.interpreter.impl.datum;

/** Kind of join.
 *
 */
public enum JoinKind {
    /** Usual kind of join. */
    INNER,
    
    /** Indicate a left outer join. */
    LEFT_OUTER,
}
