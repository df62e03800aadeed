/*
 * Base for aggregate functions that fold values into a running result kept in the
 * expression-language store, under a variable name passed as the last argument. extendedCall
 * evaluates the argument nodes and splits off that name. It then starts the result with
 * initAggValue or folds into it with updateAggValue, and writes it back. When any argument is
 * missing, the stored result is left as it was. A nesting counter in the context cache is raised
 * and lowered around each call.
 */
package org.talend.maplang.mql.interpreter.impl.function;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.interpreter.impl.function.builtin.AbstractDsqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.parser.model.AggVariableNode;

/**
 * This class will cache the aggregate expression result to evaluate the function.
 * In this class the first parameters are the aggregate expression results, and the last parameter is the variable name,
 * linked to the function parameter, used to do the analysis.
 *
 */
public abstract class AbstractAggregationFunction extends AbstractDsqlFunction {

    /**
     * A distinct object that equals only itself, usable as a marker apart from null and every real
     * value.
     */
    protected static final Object NO_AGG_VALUE = new Object();

    protected AbstractAggregationFunction(String name) {
        super(name);
    }

    protected AbstractAggregationFunction(String name, int defaultNbrOfArguments, String... argumentTypes) {
        super(name, defaultNbrOfArguments, argumentTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass, int defaultNbrOfArguments, String... argumentTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            String... argumentTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentTypes);
    }

    public String getDefaultCategory() {
        return DsqlFunctionCategory.AGGREGATE;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return true;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // Always true, since evaluation needs the raw argument nodes and interpreter context that
        // extendedCall receives.
        return true;
    }

    /**
     * Without the argument nodes and context this form cannot reach the store, so it always
     * throws.
     */
    public Object call(ExprLangContext context, Object... parms) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall")); //$NON-NLS-1$
    }

    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return false;
    }

    /**
     * Evaluates every argument node in order. A MissingValueException or MqlUnknownPathException
     * yields MissingDatum.VALUE instead of failing, and any missing value flags the whole call. At
     * least two values are needed, the last being the variable name checked against String. For
     * example, values (7, "total") become params [7] and aggVariable "total".
     */
    protected AggFuncParams checkAggFuncParams(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        boolean missingValueContext = false;
        Object[] values = new Object[argNodes.length];
        for (int i = 0; i < argNodes.length; i++) {
            try {
                values[i] = ((ExprValue) argNodes[i].accept((ExprModelVisitor) evalVisitor)).getValue();
            } catch (MissingValueException | MqlUnknownPathException e) {
                values[i] = MissingDatum.VALUE;
            }
            if (MissingDatum.isMissingValue(values[i])) {
                missingValueContext = true;
            }
        }

        if (values.length < 2) {
            throw new ExprLangFunctionException(Messages.getMessage("AggregationFunction.invalidCall", getName())); //$NON-NLS-1$
        } else {
            checkArgumentClass(values, values.length - 1, String.class);
        }
        AggFuncParams aggFuncParams = new AggFuncParams(missingValueContext, values);
        // Subclass hook for function-specific rules on the split parameters and the missing flag.
        checkAggFuncParams(aggFuncParams);

        return aggFuncParams;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // An aggregation variable node of kind ERROR returns a missing result before the counter
        // moves or any argument is evaluated.
        if (hasAggVariableError(argNodes)) {
            return MissingDatum.VALUE;
        }

        String aggVariable;
        // Raised here and lowered in the finally block, so the depth drops back even when argument
        // checks or a subclass throw.
        enterAggregationCall(context);
        Object aggValue = null;
        try {
            AggFuncParams aggFuncParams = checkAggFuncParams(evalVisitor, argNodes);
            aggVariable = aggFuncParams.getAggVariable();
            // A null from the store means nothing has been folded yet for this variable. The first
            // usable call then initialises, and later ones update.
            aggValue = context.getExprLangContext().getStore().get(aggVariable);

            // With a missing argument nothing is folded and the store is not written. The subclass
            // may substitute a value for the current result.
            if (aggFuncParams.isMissingValueContext()) {
                aggValue = getDefaultMissingValue(aggValue);
            } else {
                Object[] params = aggFuncParams.getParams();
                if (aggValue == null) {
                    aggValue = initAggValue(context, aggVariable, params);
                } else {
                    aggValue = updateAggValue(context, aggVariable, aggValue, params);
                }
                // Written back on each non-missing call so the next call reads the running result
                // instead of null.
                context.getExprLangContext().getStore().put(aggVariable, aggValue);
            }
        } finally {
            exitAggregationCall(context);
        }

        // Subclass hook turning the stored form into the returned result, leaving the store itself
        // unchanged.
        return adaptAggValue(aggValue);
    }

    /**
     * Default: the current running value, null if nothing has been stored yet.
     */
    protected Object getDefaultMissingValue(Object value) {
        return value;
    }

    protected Object adaptAggValue(Object aggValue) {
        return aggValue;
    }

    // Tracks the nesting depth of aggregation calls in the context cache.
    protected void enterAggregationCall(MqlInterpreterContext context) {
        // An absent key means depth zero. For example, an aggregate evaluated inside another's
        // argument takes the depth from 1 to 2.
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Object aggCallCounter = cache.get(AggregationContext.AGG_FUNC_COUNTER);
        if (aggCallCounter == null) {
            aggCallCounter = 1;
        } else {
            Integer counter = ((Integer) aggCallCounter).intValue();
            aggCallCounter = counter + 1;
        }
        cache.put(AggregationContext.AGG_FUNC_COUNTER, aggCallCounter);
    }

    /**
     * Lowers the depth raised by enterAggregationCall and removes the key at zero, so an absent
     * key again means no call in progress. For example, nested calls go 1, 2, 1, then removal.
     */
    protected void exitAggregationCall(MqlInterpreterContext context) {
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Integer aggCallCounter = (Integer) cache
                .get(AggregationContext.AGG_FUNC_COUNTER);
        aggCallCounter = aggCallCounter - 1;

        if (aggCallCounter == 0) {
            cache.remove(AggregationContext.AGG_FUNC_COUNTER);
        } else {
            cache.put(AggregationContext.AGG_FUNC_COUNTER, aggCallCounter);
        }
    }

    protected boolean hasAggVariableArgNode(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(argNode -> argNode instanceof AggVariableNode);
    }

    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(
                argNode -> argNode instanceof AggVariableNode
                        && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.STANDARD);
    }

    protected boolean hasAggVariableError(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(
                argNode -> argNode instanceof AggVariableNode
                        && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.ERROR);
    }

    /**
     * Returns one aggregation variable node among the arguments, or null when there is none.
     */
    protected AggVariableNode getAggVarNode(ELNode... argNodes) {
        Optional<ELNode> optionalAggVarNode = Stream.of(argNodes).filter(argNode -> argNode instanceof AggVariableNode)
                .findAny();
        return optionalAggVarNode.isPresent() ? (AggVariableNode) optionalAggVarNode.get() : null;
    }

    protected abstract void checkAggFuncParams(AggFuncParams aggFuncParams);

    /**
     * The number a numeric string holds ("10" gives 10), so that numeric strings add and compare
     * as numbers, not as text; any other value is given back as it is.
     */
    protected Object toNumber(MqlInterpreterContext context, Object value) {
        return MqlInterpreterUtils.isNumberOrNumericString(value)
                ? exprValue(context, value).convertStringOperandToNumericIfPossible().getValue() : value;
    }

    /**
     * Starts the running value from the first parameter. A missing first parameter gives null, so
     * nothing counts as initialised.
     */
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        return MissingDatum.isMissingValue(values[0]) ? null : values[0];
    }

    /**
     * Folds the new parameters into the stored running value and returns what to store.
     * extendedCall calls it only once a non-null value exists.
     */
    protected abstract Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values);

    /**
     * Evaluates only the first argument node. A missing value or unknown path goes through
     * handleException and then reads as MissingDatum.VALUE rather than propagating.
     */
    protected Object evalAggFuncAsStandardFunc(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        Object value = null;
        try {
            value = ((ExprValue) argNodes[0].accept((ExprModelVisitor) evalVisitor)).getValue();
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException((DSLException) e, context);
            value = MissingDatum.VALUE;
        }
        return value;
    }

    /**
     * Same tolerance as evalAggFuncAsStandardFunc, but keeps the ExprValue wrapper, substituting a
     * missing one from the context's value factory.
     */
    protected ExprValue evalAsExprValue(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode argNode) {
        ExprValue exprValue = null;
        try {
            exprValue = (ExprValue) argNode.accept((ExprModelVisitor) evalVisitor);
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException((DSLException) e, context);
            exprValue = context.getMqlExprValueFactory().createMissing();
        }
        return exprValue;
    }

    /**
     * Not pure: the result depends on what earlier calls left in the store.
     */
    public boolean isPureFunction() {
        return false;
    }

    /**
     * When the datum adapter does not treat the value as primitive, this only warns at the
     * argument's full range, and evaluation carries on.
     */
    protected void checkArgumentIsPrimitive(MqlInterpreterContext context, Object value, ELNode argNode, String aggFunc) {
        if (!context.getDatumConfig().getDatumAdapter().isPrimitive(value)) {
            Range range = argNode.getFullRange();
            context.warn(Messages.getMessage("AggregationFunction.invalidArgumentType", aggFunc), range, false);
        }
    }

    /**
     * Split of the evaluated arguments: all values but the last become params, and the last is
     * cast to String as the variable name. The missing flag is kept as given.
     */
    protected static class AggFuncParams {

        private String aggVariable;
        private Object[] params;
        private boolean missingValueContext;

        public AggFuncParams(boolean missingValueContext, Object... parms) {
            this.missingValueContext = missingValueContext;
            init(parms);
        }

        private void init(Object... parms) {
            int size = parms.length;
            params = new Object[size - 1];
            System.arraycopy(parms, 0, params, 0, size - 1);
            aggVariable = (String) parms[size - 1];
        }

        public boolean isMissingValueContext() {
            return missingValueContext;
        }

        public String getAggVariable() {
            return aggVariable;
        }

        public Object[] getParams() {
            return params;
        }
    }

}
