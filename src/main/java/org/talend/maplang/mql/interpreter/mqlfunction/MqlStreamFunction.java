/*
 * Narrows the function type to take an MqlStreamDatum and return any MqlDatum.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

public interface MqlStreamFunction extends MqlFunction<MqlStreamDatum, MqlDatum> {

}
