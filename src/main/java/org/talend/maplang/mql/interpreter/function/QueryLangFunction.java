package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * 
 * Interface to implement a function that can be used in a MQL or EL expression.
 */
public interface QueryLangFunction extends ExprLangFunction {

    /**
     * Result schema simple static definition to use within AvroMapLang
     */
    public MqlSchema getResultSchema(MqlSchema... argsSchemas);

    /**
     * Result schema advanced definition to use within AvroMapLang
     */
    public default MqlSchema getResultSchema(MqlSchema[] argsSchema, ExprEvalVisitor ee, ELNode[] function) {
        // The default ignores the visitor and nodes and falls back to the simple definition, so
        // only functions whose schema depends on the call expression need to override this.
        return getResultSchema(argsSchema);
    }

    /**
     * Is the result schema of this function could be fully determinate before its execution
     */
    public default boolean isResultSchemaConstant() {
        // Returning false by default means callers cannot precompute the result schema; an
        // override returning true must keep it independent of runtime values.
        return false;
    }

    public boolean isAggregation(ELNode... args);

    public static enum FunctionType {
        STANDARD,
        AGGREGATION,
        MIXED
    }

    /**
     * The default never yields MIXED; only an override can report a function that is aggregating
     * for some arguments and standard for others.
     */
    public default FunctionType getFunctionType(ELNode... args) {
        return isAggregation(args) ? FunctionType.AGGREGATION : FunctionType.STANDARD;
    }

    /**
     * Calling this on a function that does not override it always throws, so callers should first
     * check that the function is an aggregation.
     */
    public default boolean isAggregationFunctionWithDefaultResult() {
        throw new ExprLangFunctionException(Messages.getMessage("QueryLangFunction.notAnAggregationFunction", getName()));
    }

    /**
     * If this function needs to be executed with a custom syntax extension.
     * 
     * It has to be called only if the function :
     * 
     * <ul>
     * <li>{@link #isExtendedSyntax()} returns true</li>
     * <li>Some elns have been parsed (it exists a eln with extendedSyntax)</li>
     * </ul>
     */
    boolean needExtendedCall(ELNode... elnList);

    /**
     * Execute this function with given {@link MqlInterpreterContext} and given eln.
     * 
     * Elns are present to be able to get the name of the parameters specified by user.
     * 
     * @param interpreterContext
     * @param ee
     * @param elnList
     */
    Object extendedCall(MqlInterpreterContext interpreterContext, ExprEvalVisitor ee, ELNode... elnList);

}
