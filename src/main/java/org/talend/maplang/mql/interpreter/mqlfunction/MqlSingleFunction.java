/*
 * Fixes both the input and output types to plain MqlDatum.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public interface MqlSingleFunction extends MqlFunction<MqlDatum, MqlDatum> {

}
