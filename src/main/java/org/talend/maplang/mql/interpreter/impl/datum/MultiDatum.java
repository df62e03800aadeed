/*
 * Declares a datum made of one main datum plus an indexed, possibly empty, list of extra datums.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public interface MultiDatum extends MqlDatum {

    public MqlDatum getMainDatum();

    public boolean hasExtraDatum();

    public int getExtraDatumSize();

    public MqlDatum getExtraDatum(int index);

}
