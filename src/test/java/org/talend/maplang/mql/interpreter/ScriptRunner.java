package org.talend.maplang.mql.interpreter;

import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

/**
 * Runs scripts over JSON input for the tests. In the JSON texts given to it and returned by it, single quotes stand
 * for double quotes, so that they read easily in Java strings.
 */
public final class ScriptRunner {

    private ScriptRunner() {
    }

    /** Runs the script over the JSON document named "input" and returns the result as compact JSON. */
    public static String run(String script, String json) {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript(script);
        // Every single quote becomes a double quote, inside values too.
        interpreter.setInput("input", json.replace('\'', '"'));
        return compact(interpreter.evalAsString());
    }

    /** Removes the blanks outside strings and writes double quotes as single quotes. */
    public static String compact(String json) {
        // A null result passes through as null.
        if (json == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // A quote preceded by a backslash is escaped: it neither opens nor closes a string and
            // is copied unchanged.
            if (c == '"' && (i == 0 || json.charAt(i - 1) != '\\')) {
                inString = !inString;
                buf.append('\'');
            } else if (inString || !Character.isWhitespace(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
