package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Static helpers for the MQL function tree: aggregation context of an expression, OFFSET and LIMIT
 * values, and navigation through the function tree.
 */
public final class MqlFunctionUtils {

    private MqlFunctionUtils() {
    }

    public static boolean isAggregationContext(MqlInterpreterContext context, ELNode exprNode) {
        return getAggregationContext(context, exprNode).isFullOrPartial();
    }

    /**
     * An expression that calls at least one aggregation function is a full aggregation, with a
     * default result when one of these functions has one (as count, which gives 0 over no item).
     * Any other expression is no aggregation.
     */
    public static AggregationContext getAggregationContext(MqlInterpreterContext context, ELNode exprNode) {
        // A one-element array, so the anonymous visitor can update a local it captures.
        boolean[] withDefaultResult = { false };
        BaseBooleanExprModelVisitor aggFuncFinder = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                boolean aggregation = context.isAggregationFunction(functionNode);
                if (aggregation) {
                    QueryLangFunction function = (QueryLangFunction) context.getFunction(functionNode.getImage());
                    // The or-assignment makes one function with a default result enough, and the
                    // flag never goes back to false.
                    withDefaultResult[0] |= function.isAggregationFunctionWithDefaultResult();
                }
                // The arguments are always visited, even after a match, so that nested aggregation
                // functions also count and add their default-result flag.
                Boolean inArguments = super.visitFunctionCall(functionNode);
                // A null result from the arguments counts as false.
                return aggregation || Boolean.TRUE.equals(inArguments);
            }
        };
        Boolean aggregation = exprNode.accept(aggFuncFinder);
        // A null result from the visit counts as no aggregation.
        if (!Boolean.TRUE.equals(aggregation)) {
            return AggregationContext.NONE;
        }
        // This method only ever returns NONE or a full context, never a partial one.
        return withDefaultResult[0] ? AggregationContext.FULL_DEFAULT : AggregationContext.FULL_STANDARD;
    }

    /**
     * Evaluates the OFFSET expression against the datum; null (no slicing) when it has no value.
     */
    public static Long getOffsetValue(MqlInterpreterContext context, ELNode offsetExprNode, MqlDatum datum) {
        return getLongValue(context, offsetExprNode, datum);
    }

    /**
     * Evaluates the LIMIT expression against the datum; null (no slicing) when it has no value.
     */
    public static Long getLimitValue(MqlInterpreterContext context, ELNode limitExprNode, MqlDatum datum) {
        return getLongValue(context, limitExprNode, datum);
    }

    private static Long getLongValue(MqlInterpreterContext context, ELNode exprNode, MqlDatum datum) {
        Object value = context.evalExpr(exprNode, new ExprEvalContext(datum));
        // Both null and a missing value give null, which callers treat as no slicing.
        if (value == null || MissingDatum.isMissingValue(value)) {
            return null;
        }
        return context.getMqlExprValueFactory().create(value, context.getDatumConfig().getDatumAdapter()).longValue();
    }

    /**
     * The function itself when it is a main function, else its nearest main function ancestor,
     * or null.
     */
    public static MainFunction getMainFunction(AbstractMqlFunction function) {
        AbstractMqlFunction func = function;
        // A null function, or one with no main function ancestor, gives null.
        while (func != null && !(func instanceof MainFunction)) {
            func = func.getParent();
        }
        return (MainFunction) func;
    }

    /**
     * The nearest ancestor (the function itself excluded) that is an instance of one of the types,
     * or null.
     */
    @SafeVarargs
    public static AbstractMqlFunction getFirstAncestor(AbstractMqlFunction function,
            Class<? extends AbstractMqlFunction>... types) {
        // The function itself is skipped, and with no types given the result is always null. The
        // function must not be null.
        AbstractMqlFunction ancestor = function.getParent();
        while (ancestor != null) {
            for (Class<? extends AbstractMqlFunction> type : types) {
                if (type.isInstance(ancestor)) {
                    return ancestor;
                }
            }
            ancestor = ancestor.getParent();
        }
        return null;
    }

    /**
     * Whether the function carries an annotation of this type and name (names are
     * case-insensitive).
     */
    public static boolean hasAnnotation(AbstractMqlFunction function, AnnotationType type, String name) {
        if (function.hasAnnotationNodes()) {
            for (MqlAnnotationNode annotationNode : function.getAnnotationNodes()) {
                // The type is compared by identity. The name argument must not be null, as it is
                // the receiver of equalsIgnoreCase.
                if (annotationNode.getType() == type && name.equalsIgnoreCase(annotationNode.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
