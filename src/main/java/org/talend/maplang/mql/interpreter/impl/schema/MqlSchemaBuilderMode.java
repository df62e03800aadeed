package org.talend.maplang.mql.interpreter.impl.schema;

/**
 * MQL schema build modes, indicating the level
 * of details in the expected schema.
 */
public enum MqlSchemaBuilderMode {

    /**
     * Limited schema.
     */
    LIMITED,

    /**
     * Full schema.
     */
    FULL;

    /**
     * @return is the schema full
     */
    public boolean isFull() {
        // LIMITED and FULL are exclusive, so exactly one of isFull and isLimited is true.
        return this == FULL;
    }

    /**
     * @return is the schema limited
     */
    public boolean isLimited() {
        return this == LIMITED;
    }

}
