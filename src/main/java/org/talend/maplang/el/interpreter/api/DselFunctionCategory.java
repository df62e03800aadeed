package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.interpreter.Messages;

/**
 * The categories of functions, as display names.
 */
public class DselFunctionCategory {

    /** Functions on strings. */
    public static final String STRING = Messages.getMessage("DselFunctionCategory.string");

    /** Functions on numbers. */
    public static final String MATHS = Messages.getMessage("DselFunctionCategory.maths");

    /** Comparisons and tests. */
    public static final String LOGICAL = Messages.getMessage("DselFunctionCategory.logical");

    /** Conversions between types. */
    public static final String CONVERSION = Messages.getMessage("DselFunctionCategory.conversion");

    /** Any other function. */
    public static final String OTHER = Messages.getMessage("DselFunctionCategory.other");

    /**
     * The class only holds constants, read from the message bundle when the class loads; a key
     * missing from the bundle yields "!key!" as the category.
     */
    protected DselFunctionCategory() {
    }

}
