/*
 * Supplies the interpreter's messages by resolving keys against one bundle and formatting them
 * through MessagesCore.getString.
 */
package org.talend.maplang.el.interpreter;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

/**
 * Messages of the expression language interpreter.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once, at class initialization; if the bundle cannot be found, that initialization
     * fails.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.maplang.el.interpreter.messages");

    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
