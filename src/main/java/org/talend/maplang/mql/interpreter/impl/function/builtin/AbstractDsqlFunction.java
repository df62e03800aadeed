/*
 * Base for query language functions: its constructors pass the name, result class or classes,
 * argument counts and argument types to the expression-language function base. It adds a
 * description looked up in the message bundle from the function name, and logging of DSL
 * exceptions through the interpreter context instead of throwing them. It also wraps values using
 * the expression-language context held by the interpreter context, and dereferences schemas
 * through MqlSchemaUtils. The call method that takes only arguments throws
 * UnsupportedOperationException.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** Abstract Dsql function class. */
public abstract class AbstractDsqlFunction extends AbstractExprLangFunction implements QueryLangFunction {

    //for getting message by function name e.g.: sum->DsqlFunction.description.sum
    protected static final String DSQL_MSG_ID_FOR_DESC = "DsqlFunction.description.";

    /** Constructor. */
    protected AbstractDsqlFunction(String name) {
        super(name);
    }

    protected AbstractDsqlFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    /**
     * Variants with a maximum count pass an upper bound on the number of arguments alongside the
     * default count.
     */
    protected AbstractDsqlFunction(String name, int defaultNbrOfArguments, int maxNbOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, maxNbOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(
            String name, Class<?> resultClass, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(
            String name,
            Class<?> resultClass,
            int defaultNbrOfArguments,
            int maxNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    protected AbstractDsqlFunction(
            String name, Class<?>[] resultClasses, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(
            String name,
            Class<?>[] resultClasses,
            int defaultNbrOfArguments,
            int maxNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDescription() {
        // The description depends on each function having a message entry keyed by its own name
        // under this prefix.
        return Messages.getMessage(DSQL_MSG_ID_FOR_DESC + this.getName());
    }

    /**
     * The DSL exception is wrapped with its message and cause kept, then handed to the context for
     * logging. Nothing is rethrown, so the caller goes on after this returns.
     */
    protected void handleException(DSLException exception, MqlInterpreterContext context) {
        MqlInterpreterException e = new MqlInterpreterException(exception.getMessage(), exception);
        context.logException(e);
    }

    protected ExprValue exprValue(MqlInterpreterContext context, Object value) {
        // Delegates to the inherited exprValue, using the expression-language context that the
        // interpreter context holds.
        return exprValue(context.getExprLangContext(), value);
    }

    public Object call(Object... args) throws ExprLangFunctionException {
        // Calls that pass arguments without a context are not supported by these functions.
        throw new UnsupportedOperationException();
    }

    protected MqlSchema unref(MqlSchema schema) {
        // Same as unref with expand set to false.
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        // The expand flag is passed unchanged to MqlSchemaUtils.unref.
        return MqlSchemaUtils.unref(schema, expand);
    }
}
