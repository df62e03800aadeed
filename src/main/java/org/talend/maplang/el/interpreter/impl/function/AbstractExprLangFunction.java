package org.talend.maplang.el.interpreter.impl.function;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base of the functions: name, result classes, default number of arguments and argument types,
 * with the checks of the arguments.
 * <p>
 * The argument types given to the constructor are the types of the first arguments; the last one
 * stands for any further argument. A function takes its default number of arguments, or, when a
 * maximal number is given too, a number between them (see {@link #checkNbrOfArguments(Object[])}).
 * </p>
 */
public abstract class AbstractExprLangFunction implements ExprLangFunction {

    protected static final Class<?> RESULT_STRING_CLASS = String.class;

    protected static final Class<?> RESULT_BOOLEAN_CLASS = Boolean.class;

    protected static final Class<?> RESULT_INTEGER_CLASS = Integer.class;

    protected static final Class<?> RESULT_DECIMAL_CLASS = BigDecimal.class;

    protected static final Class<?> RESULT_ANY_CLASS = Object.class;

    /**
     * Shared arrays: the constructors keep the array they are given, so a subclass must not change
     * these.
     */
    protected static final Class<?>[] RESULT_NUMBER_CLASSES = { Integer.class, Long.class, Float.class,
            Double.class, BigDecimal.class };

    protected static final Class<?>[] RESULT_INT_CLASSES = { Integer.class, int.class };

    private static final String[] NO_ARGUMENTS_TYPES = {};

    private final String name;

    private final Class<?>[] resultClasses;

    private final int defaultNbrOfArguments;

    private final int maxNbrOfArguments;

    private final String[] argumentsTypes;

    protected AbstractExprLangFunction(String name) {
        // With no argument types, getArgumentsTypes gives "any" at every position. The default and
        // maximal numbers are both 0.
        this(name, RESULT_ANY_CLASS, 0, NO_ARGUMENTS_TYPES);
    }

    protected AbstractExprLangFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        this(name, RESULT_ANY_CLASS, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentsTypes) {
        this(name, RESULT_ANY_CLASS, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?> resultClass) {
        this(name, resultClass, 0, NO_ARGUMENTS_TYPES);
    }

    protected AbstractExprLangFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            String... argumentsTypes) {
        // The maximal number equals the default, so checkNbrOfArguments requires exactly that many
        // arguments.
        this(name, resultClass, defaultNbrOfArguments, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentsTypes) {
        this(name, new Class<?>[] { resultClass }, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses) {
        this(name, resultClasses, 0, NO_ARGUMENTS_TYPES);
    }

    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            String... argumentsTypes) {
        this(name, resultClasses, defaultNbrOfArguments, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentsTypes) {
        this.name = name;
        // The array is kept as given, not copied; getResultClasses hands out a copy instead.
        this.resultClasses = resultClasses;
        this.defaultNbrOfArguments = defaultNbrOfArguments;
        this.maxNbrOfArguments = maxNbrOfArguments;
        this.argumentsTypes = argumentsTypes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        // The message key is built from the name, e.g. ExprLangFunction.description.upper for a
        // function named upper.
        return Messages.getMessage("ExprLangFunction.description." + getName());
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.OTHER;
    }

    @Override
    public boolean isSingleClassResult() {
        return resultClasses.length == 1;
    }

    @Override
    public Class<?> getResultClass() {
        // resultClasses must not be empty, or this throws ArrayIndexOutOfBoundsException.
        return resultClasses[0];
    }

    @Override
    public Class<?>[] getResultClasses() {
        // A copy, so callers cannot change the classes kept by the function.
        return resultClasses.clone();
    }

    /**
     * Calls {@link #call(Object...)}; functions that need the context override this method.
     */
    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        // The context is dropped here; a function that needs it must override this method.
        return call(args);
    }

    /**
     * Not supported unless a subclass overrides it.
     */
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedCall", getName()));
    }

    @Override
    public boolean isExtendedSyntax() {
        return false;
    }

    @Override
    public boolean isPureFunction() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * The declared argument types, the last one repeated for the arguments beyond them ("any" when
     * none is declared).
     */
    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        String[] types = new String[nbrOfArgs];
        for (int i = 0; i < nbrOfArgs; i++) {
            // E.g. declared types {string, number} with 4 arguments give string, number, number,
            // number.
            types[i] = argumentsTypes.length == 0 ? DselArgType.ANY
                    : argumentsTypes[Math.min(i, argumentsTypes.length - 1)];
        }
        return types;
    }

    /**
     * True when the type is the one expected at this position, or when any type is expected there.
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // position must be below nbrOfArgs, or the array lookup throws.
        String expected = getArgumentsTypes(nbrOfArgs)[position];
        return DselArgType.ANY.equals(expected) || expected.equals(type);
    }

    /**
     * Nothing to check by default: the number of arguments is checked when the function is called.
     */
    @Override
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        // no check
    }

    /**
     * True when the type is one of the declared argument types.
     */
    protected boolean isOneOfArgTypes(String type) {
        for (String argumentsType : argumentsTypes) {
            if (argumentsType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws an ExprLangFunctionException unless the number of arguments is the one given to the
     * constructor, or between the default and the maximal numbers when both were given.
     */
    protected void checkNbrOfArguments(Object[] args) {
        // The numbers are equal unless a maximal number was given. E.g. default 1 and max 3 accept
        // 1 to 3 arguments. A max below the default rejects every count.
        if (defaultNbrOfArguments == maxNbrOfArguments) {
            checkNbrOfArguments(args, defaultNbrOfArguments);
        } else {
            checkNbrOfArguments(args, defaultNbrOfArguments, maxNbrOfArguments);
        }
    }

    /**
     * Throws an ExprLangFunctionException unless there are exactly nbrOfArguments arguments.
     */
    protected void checkNbrOfArguments(Object[] args, int nbrOfArguments) {
        if (args.length != nbrOfArguments) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidNbrOfArguments", getName(), nbrOfArguments, args.length));
        }
    }

    /**
     * Throws an ExprLangFunctionException unless there are between min and max arguments.
     */
    protected void checkNbrOfArguments(Object[] args, int min, int max) {
        if (args.length < min || args.length > max) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidRangeOfArguments", getName(), min, max, args.length));
        }
    }

    /**
     * Throws an ExprLangFunctionException when there are fewer than min arguments.
     */
    protected void checkMinimalNbrOfArguments(Object[] args, int min) {
        if (args.length < min) {
            // The message gives the minimum but not the actual count.
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), min));
        }
    }

    /**
     * Throws an ExprLangFunctionException unless the argument at this index is an instance of the
     * class.
     */
    protected void checkArgumentClass(Object[] args, int index, Class<?> clazz) {
        // index must be within args, or this throws ArrayIndexOutOfBoundsException rather than the
        // function exception.
        Object arg = args[index];
        // isInstance is false for null, so a null argument always fails the check.
        if (!clazz.isInstance(arg)) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClass", getName(),
                    index + 1, clazz.getSimpleName(), arg == null ? "null" : arg.getClass().getSimpleName()));
        }
    }

    /**
     * Throws an ExprLangFunctionException unless every argument is an instance of the class.
     */
    protected void checkArgumentsClass(Object[] args, Class<?> clazz) {
        for (int i = 0; i < args.length; i++) {
            checkArgumentClass(args, i, clazz);
        }
    }

    /**
     * The value built by the value factory of the context (a plain value when it has none).
     */
    protected ExprValue exprValue(ExprLangContext context, Object value) {
        // The factory comes from the context, so the kind of value built depends on the caller's
        // context.
        return ExprValueFactoryImpl.getFactory(context).create(value);
    }

}
