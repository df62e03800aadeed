package org.talend.maplang.el.interpreter.api;

/**
 * A function that is also written as a keyword operator, e.g. {@code x to y by z} for
 * {@code toBy(x, y, z)}.
 */
public interface CustomOpFunction extends ExprLangFunction {

    /**
     * Where the operands stand around the operator words.
     */
    enum Kind {
        /** {@code op0 x} */
        UNARY,
        /** {@code x op0 y} */
        BINARY,
        /** {@code x op0 y [op1 z]} */
        BINARY_TERNARY
    }

    /**
     * Names must match CustomOperators.OperatorKind, which CustomOperatorsImpl maps by name.
     * BINARY_TERNARY is the only kind with a second operator word.
     */
    Kind getKind();

    /**
     * The operator word at this position: 0 for the first one, 1 for the second word of a
     * BINARY_TERNARY operator.
     */
    String getOperator(int position);

}
