package org.talend.maplang.el.interpreter.impl.function;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;

/**
 * A call of a Java method from an expression:
 * {@code javaCall('pkg.Class', 'method', args...)} for a static method,
 * {@code javaCall(object, 'method', args...)} for a method of an object, and
 * {@code javaCall(javaNew('pkg.Class', ctorArgs...), 'method', args...)} for a method of a new
 * object.
 * <p>
 * The public method (or constructor) with the given name and number of parameters whose
 * parameters accept the arguments is called; when several do, the one whose parameter classes
 * match the most argument classes exactly is chosen. An argument is converted to the parameter
 * class when it is a number, string, boolean, bytes, date, time or date-time class, except that a
 * number is never narrowed (a long does not fit an int); a null argument fits any parameter of a
 * non-primitive class.
 * </p>
 */
public class JavaFunction {

    /**
     * Matched without regard to case by isJavaCall, so 'javacall' or 'JAVACALL' also name this
     * function.
     */
    public static final String JAVA_CALL = "javaCall";

    /**
     * Matched without regard to case by isJavaNew.
     */
    public static final String JAVA_NEW = "javaNew";

    private final String className;

    private final String methodName;

    private final ClassLoader classLoader;

    private final ExprValueFactory exprValueFactory;

    public JavaFunction(String className, String methodName, ClassLoader classLoader,
            ExprValueFactory exprValueFactory) {
        this.className = className;
        this.methodName = methodName;
        this.classLoader = classLoader;
        this.exprValueFactory = exprValueFactory;
    }

    public static boolean isJavaCall(String functionName) {
        return JAVA_CALL.equalsIgnoreCase(functionName);
    }

    public static boolean isJavaNew(String functionName) {
        return JAVA_NEW.equalsIgnoreCase(functionName);
    }

    /**
     * Builds an object of the class with the constructor arguments, then calls the method on it.
     */
    public ExprValue call(ExprValue[] constructorArgs, ExprValue[] methodArgs) throws ExprLangFunctionException {
        Class<?> clazz = loadClass();
        // Filled by findExecutable with the converted arguments of the chosen constructor; its
        // length equals the number of constructor arguments, which is also the chosen
        // constructor's parameter count.
        Object[] values = new Object[constructorArgs.length];
        // The staticOnly flag is false because the name and static filters in findExecutable apply
        // only to methods; every public constructor is a candidate.
        Constructor<?> constructor = (Constructor<?>) findExecutable(clazz.getConstructors(), constructorArgs,
                values, false);
        if (constructor == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("JavaFunction.constructorNotFound", className, constructorArgs.length));
        }
        Object target;
        try {
            target = constructor.newInstance(values);
        } catch (InvocationTargetException e) {
            // The exception thrown by the constructor itself is reported, not its reflection
            // wrapper.
            throw callError(e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw callError(e);
        }
        // The target is not null here, so both instance and static methods are candidates.
        return invoke(clazz, target, methodArgs);
    }

    /**
     * Calls the static method of the class.
     */
    public ExprValue callStatic(ExprValue[] args) throws ExprLangFunctionException {
        // A null target makes findExecutable keep only static methods.
        return invoke(loadClass(), null, args);
    }

    /**
     * Calls the method on the object.
     */
    public ExprValue callObject(Object target, ExprValue[] args) throws ExprLangFunctionException {
        // The runtime class of the object is searched, so methods it gains over its declared type
        // are found.
        return invoke(target.getClass(), target, args);
    }

    private Class<?> loadClass() {
        try {
            // True makes the class initialize now; a failing static initializer comes out as a
            // LinkageError and is reported like a missing class.
            return Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ExprLangFunctionException(Messages.getMessage("JavaFunction.classNotFound", className), e, null,
                    null);
        }
    }

    private ExprValue invoke(Class<?> clazz, Object target, ExprValue[] args) {
        Object[] values = new Object[args.length];
        // A null target means a static call, so instance methods are left out.
        Method method = (Method) findExecutable(clazz.getMethods(), args, values, target == null);
        if (method == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("JavaFunction.methodNotFound", methodName, className, args.length));
        }
        // A public method declared by a non-public class cannot be invoked from outside its
        // package, so the same method is looked up through a public class or interface. When none
        // is found, the original method is kept and the call fails with a call error.
        if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            Method accessible = publicMethod(clazz, method);
            if (accessible != null) {
                method = accessible;
            }
        }
        Object result;
        try {
            // For a static method the target is null and ignored.
            result = method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw callError(e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw callError(e);
        }
        // A void method yields null, which is wrapped like any other result.
        return exprValueFactory.create(result);
    }

    /**
     * The same method as declared by a public class or interface of the class; null when none.
     */
    private static Method publicMethod(Class<?> clazz, Method method) {
        // Ends the search above Object or at the top of an interface hierarchy.
        if (clazz == null) {
            return null;
        }
        if (Modifier.isPublic(clazz.getModifiers())) {
            try {
                return clazz.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        // Interfaces are searched depth first, before the superclass.
        for (Class<?> iface : clazz.getInterfaces()) {
            Method found = publicMethod(iface, method);
            if (found != null) {
                return found;
            }
        }
        return publicMethod(clazz.getSuperclass(), method);
    }

    private ExprLangFunctionException callError(Throwable cause) {
        // String.valueOf still gives a message when the cause is null.
        return new ExprLangFunctionException(
                Messages.getMessage("JavaFunction.callError", className, methodName, String.valueOf(cause)), cause,
                null, null);
    }

    /**
     * The best executable for the arguments, with the converted arguments put into values; null
     * when none fits.
     */
    private Executable findExecutable(Executable[] executables, ExprValue[] args, Object[] values,
            boolean staticOnly) {
        Executable best = null;
        // Starting below zero lets an executable whose arguments all needed conversion (score 0)
        // still be chosen.
        int bestScore = -1;
        for (Executable executable : executables) {
            // Name and static filters apply only to methods; constructors pass.
            if (executable instanceof Method && (!executable.getName().equals(methodName)
                    || staticOnly && !Modifier.isStatic(executable.getModifiers()))) {
                continue;
            }
            Class<?>[] parameterTypes = executable.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            Object[] converted = new Object[args.length];
            int score = 0;
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                Object raw = args[i].getValue();
                // The wrapper class is tested, so an Integer fits an int parameter exactly. A null
                // never scores.
                if (raw != null && wrap(parameterTypes[i]).isInstance(raw)) {
                    converted[i] = raw;
                    score++;
                } else {
                    try {
                        converted[i] = convert(args[i], parameterTypes[i]);
                    } catch (ExprValueException | ClassCastException e) {
                        // Ends the loop; the remaining arguments are not tried.
                        fits = false;
                    }
                }
            }
            // Strictly greater, so on a tie the first candidate in array order wins. getMethods
            // and getConstructors return no particular order, so which tied candidate wins is not
            // fixed.
            if (fits && score > bestScore) {
                best = executable;
                bestScore = score;
                // Values are copied only for a new best, so they always belong to the executable
                // returned.
                System.arraycopy(converted, 0, values, 0, converted.length);
            }
        }
        return best;
    }

    private static Class<?> wrap(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        } else if (clazz == char.class) {
            return Character.class;
        }
        // Only void is left.
        return Void.class;
    }

    /**
     * The width of a number class (byte and short 0, int 1, long 2, float 3, double 4, BigDecimal 5),
     * or -1 for any other class.
     */
    private static int numericRank(Class<?> type) {
        if (type == Byte.class || type == Short.class) {
            return 0;
        } else if (type == Integer.class) {
            return 1;
        } else if (type == Long.class) {
            return 2;
        } else if (type == Float.class) {
            return 3;
        } else if (type == Double.class) {
            return 4;
        } else if (type == BigDecimal.class) {
            return 5;
        }
        return -1;
    }

    /**
     * The argument converted to the parameter class; throws an ExprValueException when it cannot
     * be.
     */
    private static Object convert(ExprValue arg, Class<?> parameterType) {
        Object raw = arg.getValue();
        Class<?> type = wrap(parameterType);
        if (raw == null) {
            if (parameterType.isPrimitive()) {
                throw new ExprValueException(Messages.getMessage("JavaFunction.nullForPrimitive"));
            }
            return null;
        }
        // Rejects a number whose class is wider than the parameter's. For example, a Long (rank 2)
        // for an int (rank 1) is rejected, but an Integer for a long passes. Byte and short share
        // rank 0, and a raw number of any other class ranks -1, so neither is ever rejected here.
        if (raw instanceof Number && numericRank(type) >= 0 && numericRank(type) < numericRank(raw.getClass())) {
            // no narrowing of numbers
            throw new ExprValueException(Messages.getMessage("JavaFunction.narrowingConversion", raw, type.getSimpleName()));
        }
        if (type == Integer.class) {
            return arg.intValue();
        } else if (type == Long.class) {
            return arg.longValue();
        } else if (type == Double.class) {
            return arg.doubleValue();
        } else if (type == Float.class) {
            return arg.floatValue();
        } else if (type == Short.class) {
            // Goes through int, so only the low 16 bits of the int are kept.
            return arg.intValue().shortValue();
        } else if (type == Byte.class) {
            return arg.intValue().byteValue();
        } else if (type == Boolean.class) {
            return arg.booleanValue();
        } else if (type == BigDecimal.class) {
            return arg.bigDecimalValue();
        } else if (type == String.class || type == CharSequence.class) {
            return arg.stringValue();
        } else if (type == Character.class) {
            // A char parameter takes only a one-character string.
            String s = arg.stringValue();
            if (s.length() != 1) {
                throw new ExprValueException(Messages.getMessage("JavaFunction.notACharacter", s));
            }
            return s.charAt(0);
        } else if (type == byte[].class) {
            return arg.bytesValue();
        } else if (type == LocalDate.class) {
            return arg.dateValue();
        } else if (type == LocalTime.class) {
            return arg.timeValue();
        } else if (type == OffsetDateTime.class) {
            return arg.dateTimeValue();
        }
        // Any other class must already fit. A ClassCastException here makes findExecutable treat
        // the executable as not fitting.
        return type.cast(raw);
    }

}
