package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.ParsingContextUpdater;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * Base of the functions that evaluate content generated at run time: the content is parsed, and
 * the parsed node is then evaluated in place of the call. The result schema cannot be known
 * before.
 */
public abstract class AbstractEvalContent extends AbstractDsqlFunction {

    protected AbstractEvalContent(String name, int nbrOfArgs, String... argTypes) {
        super(name, nbrOfArgs, argTypes);
    }

    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The content exists only at run time, so no schema can be given ahead of evaluation.
        return MqlSchemaConstants.getUnknownSchema();
    }

    @Override
    public boolean isResultSchemaConstant() {
        // The unknown result never depends on the argument schemas.
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    /**
     * Fits a parsed expression to the context it is evaluated in, as the function builder does for
     * the expressions of the script: every sub-query of the expression (in predicates too) gets
     * its function, built with the context's function builder.
     */
    protected ParsingContextUpdater getParsingContextUpdater(MqlInterpreterContext context) {
        // The ALL policy visits every branch of conditional expressions, so sub-queries get
        // functions whichever branch is taken.
        return expressionRoot -> expressionRoot.accept(new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryNode = (SubQueryELNode) externalNode;
                    // Only sub-queries without a function get one, so a node visited twice, or
                    // prepared before, keeps its function.
                    if (subQueryNode.getFunction() == null) {
                        MainFunction function = (MainFunction) context.getMqlFunctionBuilder()
                                .build(subQueryNode.getQueryNode(), new NullProgressMonitor());
                        // When the builder gives no function, the node is left as it is.
                        if (function != null) {
                            // The holder and the sub-query flag are set before the function is
                            // attached to the node.
                            function.setHolderNode(subQueryNode);
                            function.setSubQuery(true);
                            subQueryNode.setFunction(function);
                        }
                    }
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    // Predicates are visited with this same visitor, so sub-queries nested inside
                    // them also get functions.
                    for (ELNode predicate : ((HPathNodeWithPredicates) externalNode).getPredicates()) {
                        predicate.accept(this);
                    }
                }
                // The base visit still runs for every external node.
                return super.visitExternal(externalNode);
            }
        });
    }

}
