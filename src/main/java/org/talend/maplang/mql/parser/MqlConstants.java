package org.talend.maplang.mql.parser;

/**
 * Constants of the MQL language.
 */
public final class MqlConstants {

    /**
     * Both keywords are held as one string with a single space between them.
     */
    public static final String UNION_ALL = "UNION ALL";

    private MqlConstants() {
    }
}
