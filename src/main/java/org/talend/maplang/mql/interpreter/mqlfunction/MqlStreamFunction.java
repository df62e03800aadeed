package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;

/**
 * Takes an MqlStreamDatum as input and returns a plain MqlDatum.
 */
public interface MqlStreamFunction extends MqlFunction<MqlStreamDatum, MqlDatum> {

}
