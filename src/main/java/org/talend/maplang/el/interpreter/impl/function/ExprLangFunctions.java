package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * The functions of a context, looked up by name without regard to case. It reads the function map
 * of the context at each call, so functions registered later are seen.
 */
public class ExprLangFunctions implements DSLFunctions {

    private final ExprLangContext context;

    public ExprLangFunctions(ExprLangContext context) {
        this.context = context;
    }

    /**
     * The function with this name, or null when there is none.
     */
    public ExprLangFunction getFunction(String functionName) {
        // The name is lowered before lookup, so map keys must be stored in lower case.
        // toLowerCase() here uses the default locale.
        return functionName == null ? null : context.getFunctions().get(functionName.toLowerCase());
    }

    @Override
    public boolean isDefinedFunction(String functionName) {
        return getFunction(functionName) != null;
    }

    @Override
    public boolean isPureFunction(String functionName) {
        ExprLangFunction function = getFunction(functionName);
        return function != null && function.isPureFunction();
    }

    @Override
    public void validateArguments(String functionName, DslContent dslContent, ELNode... argNodes) {
        ExprLangFunction function = getFunction(functionName);
        // An unknown name is not reported here; it fails later, when the function is called.
        if (function != null) {
            function.validateArguments(dslContent, argNodes);
        }
    }

    /**
     * True when the function evaluates its argument nodes itself.
     */
    public boolean isExtendedFunction(String functionName) {
        ExprLangFunction function = getFunction(functionName);
        return function != null && function.isExtendedSyntax();
    }

    /**
     * Calls the function with the raw values of the arguments and returns its result as a value of
     * the value factory of the context. DSLExceptions thrown by the function go through unchanged;
     * any other runtime exception becomes an ExprLangFunctionException.
     */
    public ExprValue call(String functionName, ExprValue[] args) throws ExprLangFunctionException {
        ExprLangFunction function = getFunction(functionName);
        if (function == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunctions.unknownFunction", functionName));
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null entry becomes a null argument; the function gets raw values, not wrappers.
            values[i] = args[i] == null ? null : args[i].getValue();
        }
        Object result;
        try {
            result = function.call(context, values);
        } catch (DSLException e) {
            throw e;
        } catch (RuntimeException e) {
            // e.toString() puts the exception class into the message; the original exception is
            // kept as the cause.
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunctions.callError", function.getName(), e.toString()), e, null, null);
        }
        // A null result also goes through the factory, so the caller gets a value object even when
        // there is no value.
        return ExprValueFactoryImpl.getFactory(context).create(result);
    }

}
