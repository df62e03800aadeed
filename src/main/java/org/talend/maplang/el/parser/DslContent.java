package org.talend.maplang.el.parser;

/**
 * The source text of a script or expression, kept for error reports.
 */
public class DslContent {

    /**
     * Kept as given; getText returns this same string.
     */
    private final String text;

    public DslContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
