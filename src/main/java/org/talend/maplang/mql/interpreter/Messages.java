/*
 * Resolves interpreter messages by id from one resource bundle, delegating argument formatting to
 * the inherited getString.
 */
package org.talend.maplang.mql.interpreter;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once, when the class initializes.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.maplang.mql.interpreter.messages");

    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
