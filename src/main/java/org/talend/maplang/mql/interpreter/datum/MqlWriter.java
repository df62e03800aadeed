package org.talend.maplang.mql.interpreter.datum;

/**
 * Writes the output of an interpreter, as supplied by an {@code MqlIOConfig}.
 */
public interface MqlWriter {

}
