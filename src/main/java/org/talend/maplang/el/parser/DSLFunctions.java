package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * The function table seen by the parser. Names are matched without regard to case.
 */
public interface DSLFunctions {

    /**
     * True when the function is defined and gives the same result for the same arguments.
     */
    boolean isPureFunction(String functionName);

    /**
     * True when the table has a function of that name; validateArguments checks nothing for a name
     * that gives false here.
     */
    boolean isDefinedFunction(String functionName);

    /**
     * Checks the argument nodes of a parsed call of this function (see the function's
     * validateArguments); does nothing for an unknown function.
     */
    void validateArguments(String functionName, DslContent dslContent, ELNode... argNodes);

}
