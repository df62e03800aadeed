package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Called by MqlParser.parseExpression on the ROOT node of the parsed expression, before it is
 * returned, so that the caller can fit the expression to the context it is evaluated in.
 */
public interface ParsingContextUpdater {

    /**
     * The node is returned to the caller after this call, so changes made to it here are what the
     * caller gets.
     */
    void update(ELNode expressionRoot);
}
