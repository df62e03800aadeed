package org.talend.maplang.el.interpreter.impl.function;

import java.util.Arrays;

/**
 * The names of the argument types of functions. The shared arrays must not be modified.
 */
public class DselArgType {

    public static final String ANY = "any";

    public static final String STRING = "string";

    public static final String NUMBER = "number";

    public static final String BOOLEAN = "boolean";

    /**
     * These arrays are public and shared; the functions keep them without copying, so changing an
     * entry changes every function that uses it.
     */
    public static final String[] ANY_ARRAY_2 = getAnyInArray(2);

    public static final String[] NUMBER_ARRAY_3 = getInArray(NUMBER, 3);

    public static final String[] STRING_ARRAY_2 = getStringInArray(2);

    public static final String[] STRING_ARRAY_3 = getStringInArray(3);

    protected DselArgType() {
    }

    /**
     * A new array of n times "any".
     */
    public static String[] getAnyInArray(int n) {
        return getInArray(ANY, n);
    }

    /**
     * A new array of n times "string".
     */
    public static String[] getStringInArray(int n) {
        return getInArray(STRING, n);
    }

    private static String[] getInArray(String type, int n) {
        // n must not be negative, or the array creation throws NegativeArraySizeException.
        String[] types = new String[n];
        Arrays.fill(types, type);
        return types;
    }

}
