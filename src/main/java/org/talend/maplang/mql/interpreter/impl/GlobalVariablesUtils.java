/*
 * Parses text holding one name=value pair per line into a map, trimming names and values; null or
 * blank text gives an empty map.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;

public class GlobalVariablesUtils {

    private static final String VARIABLES_SEP = "\n"; //$NON-NLS-1$

    private static final String KEY_VALUE_SEP = "="; //$NON-NLS-1$

    public static Map<String, Object> parse(String text) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (text != null && text.trim().length() > 0) { // parse text
            text = text.trim().replace("\r", "");
            String[] lines = text.split(VARIABLES_SEP);
            for (String line : lines) {
                String[] parts = line.split(KEY_VALUE_SEP);
                // A line with no '=', with more than one '=', or with nothing after '=' (split
                // drops trailing empty parts), and also a blank line between entries, fails the
                // whole parse.
                if (parts.length != 2) {
                    throw new IllegalArgumentException(Messages.getMessage("GlobalVariablesUtils.parseError", text, VARIABLES_SEP, KEY_VALUE_SEP));
                }
                result.put(parts[0].trim(), parts[1].trim());
            }
        }
        return result;
    }

}
