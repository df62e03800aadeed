/*
 * A multi-datum produced by a join, which may or may not carry a joined datum.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.impl.datum.MultiDatum;

public interface JoinDatum extends MultiDatum {

    boolean hasJoinedDatum();

    MqlDatum getJoinedDatum();

}
