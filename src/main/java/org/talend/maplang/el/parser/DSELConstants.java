package org.talend.maplang.el.parser;

/**
 * Holds only constants; the private constructor prevents instances.
 */
public final class DSELConstants {

    /**
     * Separator of path segments.
     */
    public static final String DOT = ".";

    private DSELConstants() {
    }

}
