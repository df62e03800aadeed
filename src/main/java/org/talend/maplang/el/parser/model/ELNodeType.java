package org.talend.maplang.el.parser.model;

/**
 * The kinds of expression tree nodes.
 */
public enum ELNodeType {

    ROOT,
    BLOCK,
    ASSIGNMENT,
    IF_THEN_ELSE,
    SWITCH,
    CONDITION,
    THEN,
    ELSE,
    CASE,
    DEFAULT,
    ARRAY,
    EXTERNAL,
    HPATH,
    VARIABLE,
    FUNCTION_CALL,
    BOOLEAN_LITERAL,
    BYTES_LITERAL,
    DECIMAL_LITERAL,
    DOUBLE_LITERAL,
    FLOAT_LITERAL,
    INTEGER_LITERAL,
    LONG_LITERAL,
    NULL_LITERAL,
    STRING_LITERAL,
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULO,
    AND,
    OR,
    NOT,
    EQUAL,
    NOT_EQUAL,
    LOWER,
    LOWER_OR_EQUAL,
    GREATER,
    GREATER_OR_EQUAL;

    public static boolean isOneOfType(ELNodeType type, ELNodeType... types) {
        for (ELNodeType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

}
