package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.model.ExprModelVisitor;

/**
 * Evaluates an expression tree to a value.
 */
public interface ExprEvalVisitor extends ExprModelVisitor<ExprValue> {

}
