package org.talend.maplang.mql.parser;

/**
 * A token of an MQL text, with its 1-based start and end (last character) positions.
 */
class MqlToken {

    enum Kind {
        /** plain name, [A-Za-z_][A-Za-z0-9_]* (keywords too) */
        NAME,
        /** back-quoted name; the text is the escaped form of the name */
        QUOTED_NAME,
        /** $name */
        VARIABLE,
        /**
         * Numeric literal kinds; isNumber accepts exactly these five.
         */
        INTEGER, LONG, DECIMAL, FLOAT, DOUBLE, STRING,
        /** operators and punctuation; the text is the symbol */
        SYMBOL,
        EOF
    }

    final Kind kind;

    final String text;

    /**
     * line and column give the first character; endLine and endColumn give the last character,
     * both inclusive.
     */
    final int line;

    final int column;

    final int endLine;

    final int endColumn;

    /** offsets of the token in the text: first character, and just after the last one */
    final int start;

    /**
     * Exclusive, so end - start is the token length: "abc" at offset 4 has start 4 and end 7.
     */
    final int end;

    MqlToken(Kind kind, String text, int line, int column, int endLine, int endColumn, int start, int end) {
        this.kind = kind;
        this.text = text;
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.start = start;
        this.end = end;
    }

    /**
     * Matches SYMBOL tokens only, so a string or name token with the same text never counts.
     */
    boolean is(String symbol) {
        return kind == Kind.SYMBOL && text.equals(symbol);
    }

    /** A plain name equal to the keyword, ignoring case. */
    boolean isWord(String keyword) {
        return kind == Kind.NAME && text.equalsIgnoreCase(keyword);
    }

    boolean isNumber() {
        return kind == Kind.INTEGER || kind == Kind.LONG || kind == Kind.DECIMAL || kind == Kind.FLOAT
                || kind == Kind.DOUBLE;
    }

    /**
     * For error messages: EOF is shown as words, any other token as its quoted text.
     */
    String describe() {
        return kind == Kind.EOF ? "end of text" : "'" + text + "'";
    }

    @Override
    public String toString() {
        return kind + " " + text + " (" + line + "," + column + ")";
    }
}
