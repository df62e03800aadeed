/*
 * Evaluates expression nodes with the inherited MQL visitor, except that generated nodes are not
 * evaluated and become path values built from their text.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.MqlExprEvalVisitorImpl;

public class ELNodeToPathConverter extends MqlExprEvalVisitorImpl {

    public ELNodeToPathConverter(MqlInterpreterContext mqlContext, ExprLangContext elContext) {
        super(mqlContext, elContext);
    }

    @Override
    protected ExprValue visitGeneratedNode(ELNode node) {
        // The node's image is used unchanged as the path text.
        return new HPathExprValue(node.getImage());
    }
}
