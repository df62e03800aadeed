package org.talend.maplang.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message classes: looks up a message in a bundle and formats it with its arguments.
 */
public class MessagesCore {

    /**
     * Protected so that only subclasses exist; the lookup itself is static.
     */
    protected MessagesCore() {
    }

    /**
     * The message is formatted with {@link MessageFormat}. A key that the bundle does not hold
     * gives "!key!" instead of an exception.
     */
    public static String getString(String msgId, ResourceBundle bundle, Object... args) {
        String pattern;
        try {
            pattern = bundle.getString(msgId);
        } catch (MissingResourceException e) {
            // A missing key shows up in the text, e.g. "!Foo.bar!", and the caller keeps running.
            return "!" + msgId + "!";
        }
        // In MessageFormat patterns a single quote escapes, so a literal apostrophe must be
        // doubled.
        return MessageFormat.format(pattern, args);
    }

}
