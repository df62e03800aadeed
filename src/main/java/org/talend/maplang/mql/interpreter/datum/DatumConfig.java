package org.talend.maplang.mql.interpreter.datum;

/**
 * Pairs the adapter that reads raw values with the builder that creates new datums.
 */
public interface DatumConfig {

    DatumAdapter getDatumAdapter();

    MqlDatumBuilder getMqlDatumBuilder();

}
