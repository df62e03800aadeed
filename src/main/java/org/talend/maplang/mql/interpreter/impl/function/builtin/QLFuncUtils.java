/*
 * Evaluates function argument nodes into plain values by having each node accept the expression
 * visitor and unwrapping the returned ExprValue, one array slot per node.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;

public class QLFuncUtils {

    public static Object[] evaluateArgs(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        IntStream.range(0, nbrOfArgs)
                .forEach(i -> args[i] = ((ExprValue) argNodes[i].accept(evalVisitor)).getValue());
        return args;
    }

    public static Object[] evaluateArgsWithFirstArgNotMissing(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // The first node is evaluated alone; if its value is missing, null is returned and the
        // remaining nodes are never evaluated. An empty node array fails here at argNodes[0], so
        // callers check the count first.
        Object value = ((ExprValue) argNodes[0].accept(evalVisitor)).getValue();
        if (MissingDatum.isMissingValue(value)) {
            return null;
        }
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        args[0] = value;
        IntStream.range(1, nbrOfArgs)
                .forEach(i -> args[i] = ((ExprValue) argNodes[i].accept(evalVisitor)).getValue());
        return args;
    }
}
