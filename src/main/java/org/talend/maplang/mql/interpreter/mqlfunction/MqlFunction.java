/*
 * Marks a standard Java Function that maps one MqlDatum subtype to another.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import java.util.function.Function;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public interface MqlFunction<T extends MqlDatum, R extends MqlDatum> extends Function<T, R> {

}
