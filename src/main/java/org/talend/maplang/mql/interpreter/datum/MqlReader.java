package org.talend.maplang.mql.interpreter.datum;

/**
 * Reads the input payloads of an interpreter, as supplied by an {@code MqlIOConfig}.
 */
public interface MqlReader {

}
