/*
 * Turns a node tree into text by one recursive pass: print dispatches on the node type and calls
 * printOperand for each sub-expression. printOperand compares the node's precedence from
 * getPrecedence with a minimum set by the parent and adds parentheses only when the node ranks
 * lower. Layout goes through newLine, so the multiLine flag alone decides between line breaks with
 * indentation and single spaces. The customOperators field is read by both getPrecedence and
 * printCustomOperator through getCustomOperatorKeyword, so a call printed in operator form is also
 * ranked as an operator.
 */
package org.talend.maplang.el.parser.model;

import java.util.List;

import org.talend.maplang.el.parser.CustomOperators;

/**
 * Prints an expression tree back to source text. Operators are written with their symbols and
 * operands are put between parentheses where the precedence requires it. Calls of the functions of
 * custom operators are written in the operator form when custom operators are set. EXTERNAL nodes
 * are printed by the external node printer.
 */
public class DefaultELNodePrinter {

    /**
     * Higher numbers bind tighter; STATEMENT is the lowest, so an operand whose minimum is
     * STATEMENT never gets parentheses.
     */
    private static final int STATEMENT = 0;
    private static final int OR = 1;
    private static final int AND = 2;
    private static final int NOT = 3;
    private static final int COMPARISON = 4;
    private static final int ADDITIVE = 5;
    private static final int MULTIPLICATIVE = 6;
    private static final int UNARY = 7;
    private static final int PRIMARY = 8;

    private static final String STATEMENT_SEPARATOR = ";";

    private final ExternalNodePrinter externalNodePrinter;

    private final String indent;

    private final boolean multiLine;

    /**
     * Stays null until setCustomOperators is called, and while it is null every function call is
     * printed in call form.
     */
    private CustomOperators customOperators;

    /**
     * @param externalNodePrinter prints the EXTERNAL nodes; may be null
     * @param indent the indentation of one level, used on multiple lines
     * @param multiLine true to print the branches of conditionals and the statements of switch
     *            cases on separate, indented lines; false to print everything on one line
     */
    public DefaultELNodePrinter(ExternalNodePrinter externalNodePrinter, String indent, boolean multiLine) {
        this.externalNodePrinter = externalNodePrinter;
        this.indent = indent;
        this.multiLine = multiLine;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        this.customOperators = customOperators;
    }

    public String prettyPrint(ELNode node) {
        StringBuilder buf = new StringBuilder();
        print(node, 0, buf);
        return buf.toString();
    }

    private void print(ELNode node, int depth, StringBuilder buf) {
        switch (node.getType()) {
            case ROOT:
            case BLOCK:
            case CONDITION:
            case THEN:
            case ELSE:
            case CASE:
            case DEFAULT:
                printStatements(node.getChildren(), depth, buf);
                break;
            // The target has a minimum of PRIMARY, so any non-primary target is wrapped; the value
            // has a minimum of STATEMENT, so it is never wrapped.
            case ASSIGNMENT:
                printOperand(node.getChild(0), PRIMARY, depth, buf);
                buf.append(" = ");
                printOperand(node.getChild(1), STATEMENT, depth, buf);
                break;
            case IF_THEN_ELSE:
                printIfThenElse(node, depth, buf);
                break;
            case SWITCH:
                printSwitch(node, depth, buf);
                break;
            case ARRAY:
                buf.append('[');
                printList(node.getChildren(), depth, buf);
                buf.append(']');
                break;
            case EXTERNAL:
                if (externalNodePrinter != null) {
                    buf.append(externalNodePrinter.print(node, this));
                } else {
                    buf.append(node.getImage());
                    // Without a printer, an external node with no children prints as its bare
                    // image.
                    if (node.hasChildren()) {
                        buf.append('(');
                        printList(node.getChildren(), depth, buf);
                        buf.append(')');
                    }
                }
                break;
            case FUNCTION_CALL:
                // The operator form is tried first; the call form is used only when no custom
                // operator fits.
                if (!printCustomOperator(node, depth, buf)) {
                    buf.append(node.getImage()).append('(');
                    printList(node.getChildren(), depth, buf);
                    buf.append(')');
                }
                break;
            case NOT:
                // A minimum of UNARY wraps most operands: NOT over AND prints !(a && b), while NOT
                // over a variable prints !a.
                buf.append('!');
                printOperand(node.getChild(0), UNARY, depth, buf);
                break;
            case PLUS:
            case MINUS:
            case MULTIPLY:
            case DIVIDE:
            case MODULO:
                // Arithmetic is treated as left-associative; logical and comparison operators are
                // not.
                printOperation(node, getOperator(node.getType()), true, depth, buf);
                break;
            case AND:
            case OR:
            case EQUAL:
            case NOT_EQUAL:
            case LOWER:
            case LOWER_OR_EQUAL:
            case GREATER:
            case GREATER_OR_EQUAL:
                printOperation(node, getOperator(node.getType()), false, depth, buf);
                break;
            default:
                // paths, variables and literals
                buf.append(node.getImage());
                break;
        }
    }

    /**
     * The operands are separated by the operator; all but a left-associative first operand need a
     * strictly higher precedence than the operation.
     */
    private void printOperation(ELNode node, String operator, boolean leftAssociative, int depth, StringBuilder buf) {
        // For MINUS(a, MINUS(b, c)), the first operand needs 5 and the second needs 6; the inner
        // MINUS ranks 5, so the result is a - (b - c), while MINUS(MINUS(a, b), c) prints a - b -
        // c.
        int precedence = getPrecedence(node);
        List<ELNode> operands = node.getChildren();
        for (int i = 0; i < operands.size(); i++) {
            if (i > 0) {
                buf.append(' ').append(operator).append(' ');
            }
            printOperand(operands.get(i), i == 0 && leftAssociative ? precedence : precedence + 1, depth, buf);
        }
    }

    private void printOperand(ELNode node, int minPrecedence, int depth, StringBuilder buf) {
        // The comparison is strict, so an operand of equal precedence is printed without
        // parentheses.
        if (getPrecedence(node) < minPrecedence) {
            buf.append('(');
            print(node, depth, buf);
            buf.append(')');
        } else {
            print(node, depth, buf);
        }
    }

    private void printList(List<ELNode> nodes, int depth, StringBuilder buf) {
        for (int i = 0; i < nodes.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            // List items are separated by commas, so no item ever needs parentheses.
            printOperand(nodes.get(i), STATEMENT, depth, buf);
        }
    }

    private void printStatements(List<ELNode> statements, int depth, StringBuilder buf) {
        for (int i = 0; i < statements.size(); i++) {
            // The separator goes only between statements, and each later statement starts on a new
            // line at the same depth: "a; b" on one line.
            if (i > 0) {
                buf.append(STATEMENT_SEPARATOR);
                newLine(depth, buf);
            }
            printOperand(statements.get(i), STATEMENT, depth, buf);
        }
    }

    /**
     * IF c1 THEN t1 ELSE IF c2 THEN t2 ELSE e. Conditions and THEN branches that are themselves
     * conditionals go between parentheses, so that a following ELSE stays with this node.
     */
    private void printIfThenElse(ELNode node, int depth, StringBuilder buf) {
        // Only the first CONDITION opens with a bare IF; each later one is preceded by ELSE, so
        // the condition/then pairs print as an ELSE IF chain.
        boolean first = true;
        for (ELNode child : node.getChildren()) {
            switch (child.getType()) {
                case CONDITION:
                    if (!first) {
                        newLine(depth, buf);
                        buf.append("ELSE ");
                    }
                    buf.append("IF ");
                    // With a minimum of OR, a conditional (rank STATEMENT) inside a condition or
                    // THEN is wrapped, while any OR expression or tighter one stays bare.
                    printOperand(child, OR, depth, buf);
                    first = false;
                    break;
                case THEN:
                    buf.append(" THEN ");
                    printOperand(child, OR, depth, buf);
                    break;
                // Any child other than CONDITION or THEN is the final branch; its minimum is
                // STATEMENT, so a nested IF there prints bare and extends the chain.
                default:
                    newLine(depth, buf);
                    buf.append("ELSE ");
                    printOperand(child, STATEMENT, depth, buf);
                    break;
            }
        }
    }

    /**
     * SWITCH (subject) { CASE value: statements ... DEFAULT: statements }.
     */
    private void printSwitch(ELNode node, int depth, StringBuilder buf) {
        buf.append("SWITCH (");
        // The subject is printed with print rather than printOperand because the SWITCH
        // parentheses already enclose it; without a CONDITION child they stay empty.
        ELNode subject = node.getFirstChild(ELNodeType.CONDITION);
        if (subject != null) {
            print(subject, depth, buf);
        }
        buf.append(") {");
        // The CONDITION child and any type other than CASE and DEFAULT are skipped here.
        for (ELNode child : node.getChildren()) {
            if (child.getType() == ELNodeType.CASE) {
                newLine(depth + 1, buf);
                buf.append("CASE ");
                // Child 0 of a CASE is its value, so its statements start at index 1; DEFAULT has
                // no value and starts at 0.
                printOperand(child.getChild(0), STATEMENT, depth + 1, buf);
                buf.append(':');
                printCaseStatements(child, 1, depth + 1, buf);
            } else if (child.getType() == ELNodeType.DEFAULT) {
                newLine(depth + 1, buf);
                buf.append("DEFAULT:");
                printCaseStatements(child, 0, depth + 1, buf);
            }
        }
        newLine(depth, buf);
        buf.append('}');
    }

    private void printCaseStatements(ELNode caseNode, int index, int depth, StringBuilder buf) {
        // Only the child at index is printed, one level below the label, and a case with no child
        // there ends after its colon.
        if (caseNode.getNbrOfChildren() > index) {
            newLine(depth + 1, buf);
            print(caseNode.getChild(index), depth + 1, buf);
        }
    }

    /**
     * Writes the call of a custom operator function in the operator form, when the number of
     * arguments fits the operator.
     */
    private boolean printCustomOperator(ELNode node, int depth, StringBuilder buf) {
        String keyword = getCustomOperatorKeyword(node);
        if (keyword == null) {
            return false;
        }
        // A unary operator writes its first word before the operand; a binary operator puts
        // words.get(i - 1) between arguments, so three arguments print as a W0 b W1 c.
        List<String> words = customOperators.getOperators(keyword);
        List<ELNode> args = node.getChildren();
        if (customOperators.getKind(keyword) == CustomOperators.OperatorKind.UNARY) {
            buf.append(words.get(0)).append(' ');
            printOperand(args.get(0), UNARY, depth, buf);
        } else {
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) {
                    buf.append(' ').append(words.get(i - 1)).append(' ');
                }
                // A minimum of ADDITIVE wraps comparisons, logic and other binary custom operators
                // used as arguments, while arithmetic stays bare.
                printOperand(args.get(i), ADDITIVE, depth, buf);
            }
        }
        return true;
    }

    /**
     * The keyword of the custom operator that the function call can be written with, or null.
     */
    private String getCustomOperatorKeyword(ELNode node) {
        // Both cases yield null: no custom operators set, or a node that is not a function call.
        if (customOperators == null || node.getType() != ELNodeType.FUNCTION_CALL) {
            return null;
        }
        for (String keyword : customOperators.getKeywords()) {
            String functionName = customOperators.getFunctionName(keyword);
            // The search stops at the first keyword whose function name matches, ignoring case;
            // when its argument count doesn't fit, the result is null even if a later keyword
            // names the same function.
            if (functionName != null && functionName.equalsIgnoreCase(node.getImage())) {
                int nbrOfArgs = node.getNbrOfChildren();
                switch (customOperators.getKind(keyword)) {
                    case UNARY:
                        return nbrOfArgs == 1 ? keyword : null;
                    case BINARY:
                        return nbrOfArgs == 2 ? keyword : null;
                    case BINARY_TERNARY:
                        return nbrOfArgs == 2 || nbrOfArgs == 3 ? keyword : null;
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    private int getPrecedence(ELNode node) {
        switch (node.getType()) {
            case ROOT:
            case BLOCK:
            case CONDITION:
            case THEN:
            case ELSE:
                // A container with one child ranks as that child, so a THEN holding only a + b
                // ranks ADDITIVE and isn't wrapped; with several children it ranks STATEMENT.
                return node.hasSingleChild() ? getPrecedence(node.getChild(0)) : STATEMENT;
            case CASE:
            case DEFAULT:
            case ASSIGNMENT:
            case IF_THEN_ELSE:
            case SWITCH:
                return STATEMENT;
            case OR:
                return OR;
            case AND:
                return AND;
            case NOT:
                return NOT;
            case EQUAL:
            case NOT_EQUAL:
            case LOWER:
            case LOWER_OR_EQUAL:
            case GREATER:
            case GREATER_OR_EQUAL:
                return COMPARISON;
            case PLUS:
            case MINUS:
                return ADDITIVE;
            case MULTIPLY:
            case DIVIDE:
            case MODULO:
                return MULTIPLICATIVE;
            case FUNCTION_CALL:
                String keyword = getCustomOperatorKeyword(node);
                if (keyword == null) {
                    return PRIMARY;
                }
                // Binary and ternary custom operators rank with comparisons, unary ones with
                // NOT-style prefixes, and plain calls as PRIMARY.
                return customOperators.getKind(keyword) == CustomOperators.OperatorKind.UNARY ? UNARY : COMPARISON;
            default:
                return PRIMARY;
        }
    }

    /**
     * Only operator types map to a symbol; print calls this just for those types, and any other
     * type throws.
     */
    private static String getOperator(ELNodeType type) {
        switch (type) {
            case PLUS:
                return "+";
            case MINUS:
                return "-";
            case MULTIPLY:
                return "*";
            case DIVIDE:
                return "/";
            case MODULO:
                return "%";
            case AND:
                return "&&";
            case OR:
                return "||";
            case EQUAL:
                return "==";
            case NOT_EQUAL:
                return "!=";
            case LOWER:
                return "<";
            case LOWER_OR_EQUAL:
                return "<=";
            case GREATER:
                return ">";
            case GREATER_OR_EQUAL:
                return ">=";
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    /**
     * On multiple lines, a line break and the indentation of the depth; on one line, a space.
     */
    private void newLine(int depth, StringBuilder buf) {
        // The indent string is repeated depth times, so depth 2 with "  " gives four spaces.
        if (multiLine) {
            buf.append('\n');
            for (int i = 0; i < depth; i++) {
                buf.append(indent);
            }
        } else {
            buf.append(' ');
        }
    }

}
