/*
 * A datum that can store values by path and later report or return them.
 */
package org.talend.maplang.mql.interpreter.datum;

public interface StoreDatum extends MqlDatum {

    void storeValue(String path, Object value);

    boolean hasStoredValue(String path);

    Object getStoredValue(String path);

}
