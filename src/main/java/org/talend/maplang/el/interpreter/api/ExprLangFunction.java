package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A function of the expression language.
 * <p>
 * A function is called either with the values of its arguments, through
 * {@link #call(ExprLangContext, Object...)}, or, when {@link #isExtendedSyntax()} is true, with
 * its argument nodes, through {@link #call(ExprLangContext, ExprEvalVisitor, ELNode...)}, so that
 * it evaluates them itself.
 * </p>
 */
public interface ExprLangFunction {

    String getName();

    String getDescription();

    /**
     * One of the {@link DselFunctionCategory} names.
     */
    String getDefaultCategory();

    boolean isSingleClassResult();

    Class<?> getResultClass();

    Class<?>[] getResultClasses();

    /**
     * ExprEvalVisitorImpl reports an ExprLangFunctionException as a FunctionCallException, at the
     * exception's own range when it has one.
     */
    Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException;

    /**
     * The call of a function with extended syntax: it gets its unevaluated argument nodes and the
     * visitor to evaluate them.
     */
    default Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes)
            throws ExprLangFunctionException {
        // Reached when a function is called with nodes but does not override this overload. The
        // visitor wraps the exception as a FunctionCallException at the call's range.
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedCall", getName()));
    }

    /**
     * True when the function evaluates its argument nodes itself (see
     * {@link #call(ExprLangContext, ExprEvalVisitor, ELNode...)}).
     */
    boolean isExtendedSyntax();

    /**
     * True when the function gives the same result for the same arguments.
     */
    boolean isPureFunction();

    /**
     * True when the function is shown in function lists.
     */
    boolean isVisible();

    /**
     * The types ({@code DselArgType} names) of the arguments of a call with this number of
     * arguments.
     */
    String[] getArgumentsTypes(int nbrOfArgs);

    boolean isSupportedArgumentType(int nbrOfArgs, int position, String type);

    /**
     * Checks the argument nodes of a call once it is parsed; throws a DSLException when they do not
     * fit.
     */
    void validateArguments(DslContent dslContent, ELNode... argNodes);

}
