package org.talend.maplang.el.parser;

import java.util.Collection;
import java.util.List;

/**
 * The keyword operators that functions add to the language, e.g. {@code x to y [by z]} or
 * {@code exists x}. Such an operator is parsed into a call of its function. An operator is known
 * by its keyword, its first operator word; keywords are matched without regard to case.
 */
public interface CustomOperators {

    /**
     * How the operands stand around the operator words.
     */
    enum OperatorKind {
        /** {@code word0 x} */
        UNARY,
        /** {@code x word0 y} */
        BINARY,
        /** {@code x word0 y [word1 z]} */
        BINARY_TERNARY
    }

    /** The keywords of all the custom operators, as their functions spell them. */
    Collection<String> getKeywords();

    /** The name of the function called by the operator with this keyword, or null when no operator has it. */
    String getFunctionName(String keyword);

    /** The kind of the operator with this keyword, or null. */
    OperatorKind getKind(String keyword);

    /**
     * The operator words of the operator with this keyword, in order, or null: word 0 is the keyword;
     * a BINARY_TERNARY operator has a second word before its optional third operand.
     */
    List<String> getOperators(String keyword);

}
