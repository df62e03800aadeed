/*
 * Implements the query function resolveChoice, which gives an integer for a value that has a
 * choice schema. The interpreter is expected to use extendedCall, because needExtendedCall always
 * answers true and the plain call throws. extendedCall reads the schema attached to a path
 * argument, evaluates that path through the visitor, and passes the schema and the value to the
 * datum adapter of the context's datum configuration.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

public class ResolveChoice extends AbstractDsqlFunction {

    public static final String NAME = "resolveChoice";

    public ResolveChoice() {
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct evaluation on computed values is refused: the choice schema is read from the
        // unevaluated path node, so a plain value is not enough.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false; // NOSONAR
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true; // NOSONAR
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Exactly one argument node is expected.
        checkNbrOfArguments(argNodes, 1);

        ELNode argNode = argNodes[0];
        // Only a path node carries a schema here. A literal or function-call argument is never
        // evaluated and falls through to -1.
        if (argNode instanceof HPathNode pathNode) {
            MqlSchema mqlSchema = pathNode.getMqlSchema();
            if (mqlSchema != null && mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                // The path is evaluated only after its schema is confirmed to be a choice, so
                // other paths are never evaluated.
                ExprValue exprValue = (ExprValue) pathNode.accept(evalVisitor);

                return context.getDatumConfig().getDatumAdapter().resolveChoice(choiceSchema, exprValue.getValue());
            }
        }

        // -1 covers every argument that is not a path with a choice schema, including a path whose
        // schema is null.
        return -1;
    }
}
