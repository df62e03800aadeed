/*
 * Turns a computed string into a parsed path, so the caller receives a path node rather than the
 * data it selects. extendedCall evaluates its single argument through the supplied visitor, reads
 * the result as text and passes it to the context's parser. needExtendedCall answers true, which
 * asks for extendedCall with the raw argument nodes. The result schema is the unknown schema and
 * is reported as constant, because the argument schemas cannot describe what a generated path will
 * later select.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;

public class EvalPath extends AbstractDsqlFunction {

    public static final String NAME = "evalPath";

    public EvalPath() {
        // Passes the name, the count 1 and a single "any" entry to the base constructor, matching
        // the one argument checked in extendedCall.
        super(NAME, 1, new String[] { "any" });
    }

    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public Class<?> getResultClass() {
        return HPathNode.class;
    }

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        return MqlSchemaConstants.getUnknownSchema();
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(final ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(final ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        final ELNode argNode = argNodes[0];
        // The node is evaluated here, not before the call, and the cast requires the visitor to
        // produce an ExprValue; stringValue then gives the path text, so an argument that builds
        // "a.b" is parsed as a.b.
        ExprValue expr = (ExprValue) argNode.accept((ExprModelVisitor) evalVisitor);
        String path = expr.stringValue();
        MqlParser parser = context.getParser();
        try {
            // Returns the parsed path node itself, not a value read through it.
            return parser.parsePath(path);
        } catch (MqlParserException e) {
            // A syntax error in the generated text becomes a function error whose message includes
            // the offending path, with the parser error kept as the cause.
            throw new QueryLangFunctionException(Messages.getMessage("EvalPathFunction.invalidGeneratedPath", path), e);
        }
    }

}
