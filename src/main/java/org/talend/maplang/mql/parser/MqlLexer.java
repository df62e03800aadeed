/*
 * Scans the text once from left to right, moving pos, line and column only through advance(), so
 * each token records its start and end line, column and character offsets. tokenize alternates
 * between skipping blanks and comments and reading one token, and ends the list with an EOF token.
 * nextToken picks the kind from the first character: name, $variable, number, quoted string,
 * back-quoted name or symbol. Each malformed input raises an MqlParser.error carrying its
 * position.
 */
package org.talend.maplang.mql.parser;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Splits an MQL text into tokens. Blanks and comments (// and /* *&#47;) only separate tokens.
 */
class MqlLexer {

    /**
     * nextToken takes the first match, and longer symbols come before their one-character
     * prefixes, so "<=" is read as one token and not as "<" then "=".
     */
    private static final String[] SYMBOLS = { "==", "!=", "<=", ">=", "&&", "||", "<", ">", "=", "!", "+", "-", "*",
            "/", "%", "(", ")", "[", "]", "{", "}", ",", ".", ":", ";", "@", "#" };

    private final DslContent dslContent;

    private final String text;

    /**
     * Offset of the next unread character; line and column are 1-based and move with it in
     * advance().
     */
    private int pos;

    private int line = 1;

    private int column = 1;

    MqlLexer(String text, DslContent dslContent) {
        this.text = text;
        this.dslContent = dslContent;
    }

    List<MqlToken> tokenize() {
        List<MqlToken> tokens = new ArrayList<>();
        while (true) {
            skipBlanksAndComments();
            if (pos >= text.length()) {
                // The EOF token has an empty image and zero width at the end position, so even
                // empty or blank text yields one token.
                tokens.add(new MqlToken(MqlToken.Kind.EOF, "", line, column, line, column, pos, pos));
                return tokens;
            }
            tokens.add(nextToken());
        }
    }

    private void skipBlanksAndComments() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                advance();
            } else if (c == '/' && peek(1) == '/') {
                // Stops before the newline, which the next pass then consumes as whitespace.
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    advance();
                }
            } else if (c == '/' && peek(1) == '*') {
                int startLine = line;
                int startColumn = column;
                advance();
                advance();
                while (pos < text.length() && !(text.charAt(pos) == '*' && peek(1) == '/')) {
                    advance();
                }
                if (pos >= text.length()) {
                    throw MqlParser.error(dslContent, "Unterminated comment", startLine, startColumn, line, column);
                }
                advance();
                advance();
            } else {
                return;
            }
        }
    }

    private MqlToken nextToken() {
        int startLine = line;
        int startColumn = column;
        int start = pos;
        char c = text.charAt(pos);
        MqlToken.Kind kind;
        String image;
        if (isNameStart(c)) {
            skipNameChars();
            kind = MqlToken.Kind.NAME;
            image = text.substring(start, pos);
        } else if (c == '$' && pos + 1 < text.length() && isNameChar(text.charAt(pos + 1))) {
            advance();
            skipNameChars();
            kind = MqlToken.Kind.VARIABLE;
            image = text.substring(start, pos);
        } else if (c >= '0' && c <= '9') {
            kind = readNumber(start, startLine, startColumn);
            image = text.substring(start, pos);
        } else if (c == '\'' || c == '"') {
            // The image keeps the quotes and the backslash escapes as written.
            readQuoted(c, startLine, startColumn, "Unterminated string literal");
            kind = MqlToken.Kind.STRING;
            image = text.substring(start, pos);
        } else if (c == '`') {
            readQuoted(c, startLine, startColumn, "Unterminated back-quoted name");
            // The name is unescaped and then escaped again with escapeFieldName, so the image is
            // that escaped form rather than the source text.
            String raw = DslEscapeUtils.unescape(text.substring(start, pos));
            if (raw.isEmpty()) {
                throw MqlParser.error(dslContent, "Empty back-quoted name", startLine, startColumn, line, column - 1);
            }
            kind = MqlToken.Kind.QUOTED_NAME;
            image = DslEscapeUtils.escapeFieldName(raw);
        } else {
            image = null;
            for (String symbol : SYMBOLS) {
                if (text.startsWith(symbol, pos)) {
                    image = symbol;
                    break;
                }
            }
            if (image == null) {
                throw MqlParser.error(dslContent, "Unexpected character '" + c + "'", startLine, startColumn,
                        startLine, startColumn);
            }
            for (int i = 0; i < image.length(); i++) {
                advance();
            }
            kind = MqlToken.Kind.SYMBOL;
        }
        return new MqlToken(kind, image, startLine, startColumn, line, column - 1, start, pos);
    }

    /**
     * digits [ "." digits ] [ ("e"|"E") ["+"|"-"] digits ] [ suffix ]: L (long, integers only), F (float), D
     * (double). Without suffix: integer, decimal, or double when there is an exponent.
     */
    private MqlToken.Kind readNumber(int start, int startLine, int startColumn) {
        boolean integer = true;
        skipDigits();
        // A dot counts only when a digit follows: "3.5" is a decimal, but "1.x" gives "1", "." and
        // "x".
        if (peek(0) == '.' && isDigit(peek(1))) {
            integer = false;
            advance();
            skipDigits();
        }
        boolean exponent = false;
        char e = peek(0);
        // "2e" has no digit after the e, so no exponent is read, and the trailing-name-character
        // check below rejects it as "Malformed number '2e'".
        if ((e == 'e' || e == 'E')
                && (isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && isDigit(peek(2))))) {
            exponent = true;
            advance();
            // These two calls consume the "e" and then either the sign or the first digit.
            advance();
            skipDigits();
        }
        MqlToken.Kind kind = exponent ? MqlToken.Kind.DOUBLE
                : integer ? MqlToken.Kind.INTEGER : MqlToken.Kind.DECIMAL;
        // Suffixes are case-insensitive: "10L" is LONG and "1e3F" is FLOAT, but "1.5L" keeps its L
        // unread and fails the check below.
        char suffix = Character.toUpperCase(peek(0));
        if (suffix == 'L' && integer && !exponent) {
            kind = MqlToken.Kind.LONG;
            advance();
        } else if (suffix == 'F') {
            kind = MqlToken.Kind.FLOAT;
            advance();
        } else if (suffix == 'D') {
            kind = MqlToken.Kind.DOUBLE;
            advance();
        }
        if (isNameChar(peek(0))) {
            // The substring runs to pos + 1 so that the message shows the offending character, as
            // in "12a".
            throw MqlParser.error(dslContent, "Malformed number '" + text.substring(start, pos + 1) + "'", startLine,
                    startColumn, line, column);
        }
        return kind;
    }

    private void readQuoted(char quote, int startLine, int startColumn, String message) {
        advance();
        while (pos < text.length() && text.charAt(pos) != quote) {
            // A backslash makes the next character get skipped, so in 'it\'s' the escaped quote
            // does not end the literal.
            if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                advance();
            }
            advance();
        }
        if (pos >= text.length()) {
            // The error points only at the opening quote.
            throw MqlParser.error(dslContent, message, startLine, startColumn, startLine, startColumn);
        }
        advance();
    }

    private void skipNameChars() {
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
            advance();
        }
    }

    private void skipDigits() {
        while (pos < text.length() && isDigit(text.charAt(pos))) {
            advance();
        }
    }

    private char peek(int offset) {
        // Past the end this returns '\0', which is neither a digit nor a name character, so
        // lookahead at the end simply fails those tests.
        return pos + offset < text.length() ? text.charAt(pos + offset) : '\0';
    }

    private void advance() {
        // Requires pos to be inside the text; every caller checks this before advancing.
        if (text.charAt(pos) == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
        pos++;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * ASCII only: a non-ASCII letter reaches the symbol branch and raises an unexpected-character
     * error.
     */
    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || isDigit(c);
    }
}
