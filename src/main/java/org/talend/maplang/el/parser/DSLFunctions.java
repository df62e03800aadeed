package org.talend.maplang.el.parser;

/**
 * The function table seen by the parser. Names are matched without regard to case.
 */
public interface DSLFunctions {

    /**
     * True when the function is defined and gives the same result for the same arguments.
     */
    boolean isPureFunction(String functionName);

    boolean isDefinedFunction(String functionName);

}
