/*
 * Walks a parsed expression tree and computes an ExprValue for each node, dispatching children
 * back through accept so that operands are evaluated before their operator combines them.
 * Variables and paths are read from and written to the context's store, which is created on first
 * use when the context has none. The function registry is also built on first use and kept for the
 * life of the visitor. Failures found here are raised as ExprInterpreterException or its
 * subclasses, tagged with the DslContent given to setDslContent and the range of the node. Java
 * calls go through javaCall and need the context's switch on; a javaNew standing alone is
 * rejected.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;

/**
 * Evaluates expression trees.
 * <p>
 * The work goes through protected hooks that subclasses may change: values are built by
 * {@link #newExprValue(Object)}, operands by {@link #evaluateChildExpr(ELNode, int)}, function
 * arguments by {@link #evaluateArguments(ELNode, int, int)}, paths and variables are read by
 * {@link #getValueFromStore(ELNode)} and written by {@link #storeValue(String, Object)}, the
 * logical operators go to {@link #visitAndExpr(ELNode)} and {@link #visitOrExpr(ELNode)}, function
 * calls to {@link #visitBuiltinFunction(ELNode)}, then {@link #visitExtendedFunction(ELNode)} or
 * {@link #visitStandardFunction(ELNode)}, and Java calls to {@link #javaCallJavaNew(ELNode)},
 * {@link #javaStaticCall(String, ELNode)} and {@link #javaObjectCall(Object, ELNode)}.
 * </p>
 */
public class ExprEvalVisitorImpl implements ExprEvalVisitor {

    /**
     * Shared with the functions and the value factory; getStore may install a store into it.
     */
    private final ExprLangContext context;

    /**
     * Created by getFunctions on first use and reused for every later call on this visitor.
     */
    private ExprLangFunctions functions;

    /**
     * Only passed into exceptions; evaluation itself never reads it.
     */
    private DslContent dslContent;

    public ExprEvalVisitorImpl(ExprLangContext context) {
        this.context = context;
    }

    /**
     * The script text that errors refer to; may be null.
     */
    protected DslContent getDslContent() {
        return dslContent;
    }

    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    /**
     * The store of the context; a context without one gets a new {@link DselHPathStore}.
     */
    protected HPathStore getStore() {
        // The new store is set on the context, so it persists between evaluations and is seen by
        // everything that shares the context.
        if (context.getStore() == null) {
            context.setStore(new DselHPathStore());
        }
        return context.getStore();
    }

    protected ExprLangFunctions getFunctions() {
        // Lazy, so building a visitor costs nothing until a function is called.
        if (functions == null) {
            functions = new ExprLangFunctions(context);
        }
        return functions;
    }

    /**
     * The class loader of the context for Java calls, or the loader of this class.
     */
    protected ClassLoader getJavaClassLoader() {
        ClassLoader classLoader = context.getJavaClassLoader();
        // Falls back to this class's loader, as the context's accessor describes for a null value.
        return classLoader != null ? classLoader : ExprEvalVisitorImpl.class.getClassLoader();
    }

    private ExprValueFactory getExprValueFactory() {
        // The choice of factory is left to ExprValueFactoryImpl.getFactory and is made again on
        // each call.
        return ExprValueFactoryImpl.getFactory(context);
    }

    protected ExprValue newExprValue(Object value) {
        return getExprValueFactory().create(value);
    }

    protected ExprValue evaluateChildExpr(ELNode node, int index) {
        // Evaluates one child by sending it back to this visitor, so overriding this method
        // changes how every binary and unary operand is computed.
        return node.getChild(index).accept(this);
    }

    protected ExprValue[] evaluateArguments(ELNode functionNode) {
        // All children, from the first to the last.
        return evaluateArguments(functionNode, 0, -1);
    }

    /**
     * Evaluates the children from startIndex; a length of -1 means up to the last child.
     */
    protected ExprValue[] evaluateArguments(ELNode functionNode, int startIndex, int length) {
        List<ELNode> children = functionNode.getChildren();
        // E.g. with 4 children, startIndex 1 and length -1, size is 3 and children 1 to 3 are
        // evaluated. A startIndex greater than the child count gives a negative size, and the
        // array allocation throws.
        int size = length == -1 ? children.size() - startIndex : length;
        ExprValue[] args = new ExprValue[size];
        for (int i = 0; i < size; i++) {
            // Strictly left to right, so the effects of earlier arguments, such as assignments,
            // are visible to later ones.
            args[i] = children.get(startIndex + i).accept(this);
        }
        return args;
    }

    /**
     * The values from startIndex; a length of -1 means up to the last value.
     */
    protected ExprValue[] keepSomeValues(ExprValue[] values, int startIndex, int length) {
        // E.g. 3 values, startIndex 1, length -1: end is 3 and the copy holds values 1 and 2. A
        // startIndex equal to the length gives an empty array.
        int end = length == -1 ? values.length : startIndex + length;
        return Arrays.copyOfRange(values, startIndex, end);
    }

    protected Object getValueFromStore(ELNode node) {
        // The node's image is the key, used as is; with DselHPathStore a key that is not held
        // reads as null.
        return getStore().get(node.getImage());
    }

    protected void storeValue(String target, Object value) {
        // The raw Java object is stored, not an ExprValue.
        getStore().put(target, value);
    }

    /**
     * The boolean of a condition or of an operand of a logical operator.
     */
    private boolean booleanOf(ExprValue value, ELNode node) {
        try {
            return value.booleanValue();
        } catch (ExprValueException e) {
            // Re-raised with the range of the given node, so the error points at that condition or
            // logical expression.
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, getDslContent(), node.getRange());
        }
    }

    // ---------------------------------------------------------------- structure

    @Override
    public ExprValue visitRoot(ELNode rootNode) {
        // Only the first child of the root is evaluated.
        return rootNode.getChild(0).accept(this);
    }

    /**
     * Evaluates the children in order; the value is the last one (null when there is none).
     */
    @Override
    public ExprValue visitBlock(ELNode blockNode) {
        ExprValue result = null;
        for (ELNode child : blockNode.getChildren()) {
            // Every statement runs for its effects; only the value of the last one is kept.
            result = child.accept(this);
        }
        // An empty block yields a NULL value built by the factory, never a Java null.
        return result != null ? result : newExprValue(null);
    }

    @Override
    public ExprValue visitAssignment(ELNode assignmentNode) {
        // The target is the first HPATH or VARIABLE child, and the value comes from child 1, so
        // the target is expected at child 0.
        String target = assignmentNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        ExprValue value = assignmentNode.getChild(1).accept(this);
        // Stores the unwrapped object; reading it back wraps it again through newExprValue.
        storeValue(target, value.getValue());
        // The assignment itself has the assigned value as its result.
        return value;
    }

    /**
     * The first condition that is true selects its branch; with none, the else branch, or null
     * when there is no else.
     */
    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        // Each CONDITION is paired with the THEN at the same index, so the two counts must match.
        if (conditionNodes.size() != thenNodes.size()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"), null,
                    getDslContent(), ifThenElseNode.getRange());
        }
        for (int i = 0; i < conditionNodes.size(); i++) {
            // Each CONDITION and THEN node wraps its expression as its first child; a non-boolean
            // result raises NotEvaluableAsBooleanException at that expression.
            ELNode conditionNode = conditionNodes.get(i).getChild(0);
            if (booleanOf(conditionNode.accept(this), conditionNode)) {
                // Conditions after the first true one are never evaluated.
                return thenNodes.get(i).getChild(0).accept(this);
            }
        }
        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);
        if (elseNode != null) {
            return elseNode.getChild(0).accept(this);
        }
        return newExprValue(null);
    }

    /**
     * The first case whose value equals the subject gives the value of its last statement; with no
     * such case, the default statements, or null when there is no default.
     */
    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        // The subject is evaluated once, before any case.
        ExprValue subject = switchNode.getFirstChild(ELNodeType.CONDITION).getChild(0).accept(this);
        for (ELNode caseNode : switchNode.getChildren(ELNodeType.CASE)) {
            // Case values are evaluated in order, and only until one matches.
            ExprValue caseValue = caseNode.getChild(0).accept(this);
            // The case value is the left operand of the language's EQUAL comparison, not of Java
            // equals.
            if (caseValue.compareTo(ELNodeType.EQUAL, subject)) {
                return caseNode.getChild(1).accept(this);
            }
        }
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            return defaultNode.getChild(0).accept(this);
        }
        return newExprValue(null);
    }

    /**
     * Arrays have no value in the expression language itself.
     */
    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        // Uses the full range of the node, so the error covers the whole array.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.unsupportedArray"), null,
                getDslContent(), arrayNode.getFullRange());
    }

    /**
     * External nodes belong to the languages that embed expressions; they have no value here.
     */
    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        throw new ExprInterpreterException(
                Messages.getMessage("ExprEvalVisitor.unsupportedExternalNode", externalNode.getImage()), null,
                getDslContent(), externalNode.getFullRange());
    }

    // ---------------------------------------------------------------- leaves

    @Override
    public ExprValue visitLiteral(ELNode literalNode) {
        String image = literalNode.getImage();
        try {
            switch (literalNode.getType()) {
            case STRING_LITERAL:
                // Strings are unquoted before they are wrapped.
                return newExprValue(ExprValueUtils.unQuote(image));
            case BYTES_LITERAL:
                // The bytes text is unquoted, then parsed into a byte[].
                return newExprValue(ExprValueImpl.parse(ExprValueUtils.unQuote(image), byte[].class));
            case BOOLEAN_LITERAL:
                return newExprValue(ExprValueImpl.parse(image, Boolean.class));
            case INTEGER_LITERAL:
                return newExprValue(ExprValueImpl.parse(image, Integer.class));
            case LONG_LITERAL:
                // E.g. the image 12L becomes 12 before it is parsed as a Long.
                return newExprValue(ExprValueImpl.parse(withoutSuffix(image, 'L'), Long.class));
            case DECIMAL_LITERAL:
                return newExprValue(ExprValueImpl.parse(image, BigDecimal.class));
            case FLOAT_LITERAL:
                // E.g. 2.5F becomes 2.5 before it is parsed as a Float.
                return newExprValue(ExprValueImpl.parse(withoutSuffix(image, 'F'), Float.class));
            case DOUBLE_LITERAL:
                // E.g. 2.5D becomes 2.5 before it is parsed as a Double.
                return newExprValue(ExprValueImpl.parse(withoutSuffix(image, 'D'), Double.class));
            case NULL_LITERAL:
                return newExprValue(null);
            default:
                // A node type that is not a literal type falls through to the error after the try.
                break;
            }
        } catch (ExprValueException e) {
            // A parse failure is wrapped together with the literal's image and range.
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidLiteral", image), e,
                    getDslContent(), literalNode.getRange());
        }
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidLiteral", image), null,
                getDslContent(), literalNode.getRange());
    }

    /**
     * The image without its type letter, in either case, when it ends with it.
     */
    private static String withoutSuffix(String image, char suffix) {
        // Ignores case, so 2.5f and 2.5F both lose the letter; an image without the letter, or an
        // empty one, is returned unchanged.
        if (!image.isEmpty() && Character.toUpperCase(image.charAt(image.length() - 1)) == suffix) {
            return image.substring(0, image.length() - 1);
        }
        return image;
    }

    @Override
    public ExprValue visitVariable(ELNode variableNode) {
        // Variables and paths are read the same way, by the node's image.
        return newExprValue(getValueFromStore(variableNode));
    }

    @Override
    public ExprValue visitHPath(ELNode hPathNode) {
        return newExprValue(getValueFromStore(hPathNode));
    }

    // ---------------------------------------------------------------- operators

    @Override
    public ExprValue visitCompOp(ELNode compOpNode) {
        ExprValue a = evaluateChildExpr(compOpNode, 0);
        ExprValue b = evaluateChildExpr(compOpNode, 1);
        // The node's own type (EQUAL, LOWER and so on) selects the comparison, and the result is a
        // BOOLEAN value.
        return newExprValue(a.compareTo(compOpNode.getType(), b));
    }

    @Override
    public ExprValue visitAddOp(ELNode addOpNode) {
        ExprValue a = evaluateChildExpr(addOpNode, 0);
        ExprValue b = evaluateChildExpr(addOpNode, 1);
        // Any type other than MINUS adds, which also covers string concatenation through
        // ExprValue.add.
        return addOpNode.getType() == ELNodeType.MINUS ? a.subtract(b) : a.add(b);
    }

    @Override
    public ExprValue visitMultOp(ELNode multOpNode) {
        ExprValue a = evaluateChildExpr(multOpNode, 0);
        ExprValue b = evaluateChildExpr(multOpNode, 1);
        switch (multOpNode.getType()) {
        case DIVIDE:
            return a.divide(b);
        case MODULO:
            return a.modulo(b);
        default:
            // Any type other than DIVIDE or MODULO multiplies.
            return a.multiply(b);
        }
    }

    @Override
    public ExprValue visitLogicalOp(ELNode logicalOpNode) {
        // Any type other than OR is evaluated as AND.
        return logicalOpNode.getType() == ELNodeType.OR ? visitOrExpr(logicalOpNode) : visitAndExpr(logicalOpNode);
    }

    /**
     * False at the first false operand; the operands after it are not evaluated.
     */
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            // Operands are checked left to right and each one must be a boolean; on an error, the
            // range given is that of the whole logical node, not of the failing operand.
            if (!booleanOf(evaluateChildExpr(logicalOpNode, i), logicalOpNode)) {
                return newExprValue(Boolean.FALSE);
            }
        }
        // Reached when every operand is true, or when there are none.
        return newExprValue(Boolean.TRUE);
    }

    /**
     * True at the first true operand; the operands after it are not evaluated.
     */
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            if (booleanOf(evaluateChildExpr(logicalOpNode, i), logicalOpNode)) {
                return newExprValue(Boolean.TRUE);
            }
        }
        // Reached when every operand is false, or when there are none.
        return newExprValue(Boolean.FALSE);
    }

    @Override
    public ExprValue visitNot(ELNode notNode) {
        ExprValue value = evaluateChildExpr(notNode, 0);
        try {
            // not throws for a value that is not a boolean; the error is re-raised at the not
            // node.
            return value.not();
        } catch (ExprValueException e) {
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, getDslContent(), notNode.getRange());
        }
    }

    // ---------------------------------------------------------------- function calls

    @Override
    public ExprValue visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // javaCall is checked first; javaNew is accepted only as the direct first argument of
        // javaCall, where visitJavaCall handles it.
        if (JavaFunction.isJavaCall(functionName)) {
            return visitJavaCall(functionNode);
        } else if (JavaFunction.isJavaNew(functionName)) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidJavaNew"), null,
                    getDslContent(), functionNode.getRange());
        }
        return visitBuiltinFunction(functionNode);
    }

    /**
     * Calls a function of the context: through {@link #visitExtendedFunction(ELNode)} when it
     * evaluates its argument nodes itself, through {@link #visitStandardFunction(ELNode)} otherwise.
     */
    protected ExprValue visitBuiltinFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // An unknown name fails here, before any argument is evaluated.
        if (!getFunctions().isDefinedFunction(functionName)) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.unknownFunction", functionName),
                    null, getDslContent(), functionNode.getRange());
        }
        if (getFunctions().isExtendedFunction(functionName)) {
            return visitExtendedFunction(functionNode);
        }
        return visitStandardFunction(functionNode);
    }

    /**
     * Calls the function with its unevaluated argument nodes and this visitor.
     */
    protected ExprValue visitExtendedFunction(ELNode functionNode) {
        ExprLangFunction function = getFunctions().getFunction(functionNode.getImage());
        List<ELNode> argNodes = functionNode.getChildren();
        Object result;
        try {
            // The nodes are passed as an array together with this visitor, so the function decides
            // which arguments to evaluate and when.
            result = function.call(context, this, argNodes.toArray(new ELNode[argNodes.size()]));
        } catch (ExprLangFunctionException e) {
            // The function's own error keeps its range if it has one.
            throw functionCallError(e, functionNode);
        } catch (DSLException e) {
            // Other DSL exceptions, such as errors raised while the function evaluates argument
            // nodes, pass through unchanged.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure is wrapped with the function's name and the exception's
            // text, over the full range of the call.
            throw new FunctionCallException(
                    Messages.getMessage("ExprLangFunctions.callError", function.getName(), e.toString()), e,
                    getDslContent(), functionNode.getFullRange());
        }
        // A function may return a raw Java object; it is wrapped through the factory, while an
        // ExprValue is passed through unchanged.
        return result instanceof ExprValue ? (ExprValue) result : newExprValue(result);
    }

    /**
     * Calls the function with the values of its arguments.
     */
    protected ExprValue visitStandardFunction(ELNode functionNode) {
        // All arguments are evaluated before the call, so a failing argument throws before the
        // function runs.
        ExprValue[] args = evaluateArguments(functionNode);
        try {
            return getFunctions().call(functionNode.getImage(), args);
        } catch (ExprLangFunctionException e) {
            throw functionCallError(e, functionNode);
        }
    }

    private FunctionCallException functionCallError(ExprLangFunctionException e, ELNode functionNode) {
        // Prefers the range carried by the function's exception over the full range of the call
        // node.
        return new FunctionCallException(e.getMessage(), e, getDslContent(),
                e.getRange() != null ? e.getRange() : functionNode.getFullRange());
    }

    // ---------------------------------------------------------------- Java calls

    private ExprValue visitJavaCall(ELNode javaFuncNode) {
        // Checked before any argument is evaluated.
        if (!context.isJavaCallAllowed()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.javaCallNotAllowed"), null,
                    getDslContent(), javaFuncNode.getRange());
        }
        // A Java call needs at least a target and a method name.
        if (javaFuncNode.getNbrOfChildren() < 2) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidJavaCall"), null,
                    getDslContent(), javaFuncNode.getFullRange());
        }
        ELNode firstArgNode = javaFuncNode.getChild(0);
        // A javaNew in first position is not evaluated by itself; its arguments feed the
        // constructor instead.
        if (firstArgNode.getType() == ELNodeType.FUNCTION_CALL && JavaFunction.isJavaNew(firstArgNode.getImage())) {
            return javaCallJavaNew(javaFuncNode);
        }
        ExprValue firstArg = evaluateJavaFunctionFirstArgument(javaFuncNode);
        // a call on nothing gives nothing
        if (!firstArg.hasValue()) {
            // The NULL first argument is returned as it is, and neither the method name nor the
            // other arguments are evaluated.
            return firstArg;
        }
        // A string first argument is read as a class name, so a method of a String object cannot
        // be called this way.
        if (firstArg.isString()) {
            return javaStaticCall(firstArg.stringValue(), javaFuncNode);
        }
        return javaObjectCall(firstArg.getValue(), javaFuncNode);
    }

    /**
     * The class name (a string) or the object (any other value) a Java call applies to.
     */
    protected ExprValue evaluateJavaFunctionFirstArgument(ELNode javaFuncNode) {
        return evaluateChildExpr(javaFuncNode, 0);
    }

    /**
     * javaCall(javaNew('pkg.Class', ctorArgs...), 'method', args...)
     */
    protected ExprValue javaCallJavaNew(ELNode javaFuncNode) {
        // Evaluates javaNew's own children: the class name first, then the constructor arguments.
        ExprValue[] javaNewArgs = evaluateArguments(javaFuncNode.getChild(0));
        if (javaNewArgs.length < 1) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidJavaNew"), null,
                    getDslContent(), javaFuncNode.getFullRange());
        }
        // E.g. javaCall(javaNew('pkg.Class', 1), 'm', 2) gives className pkg.Class,
        // constructorArgs [1] and args ['m', 2].
        String className = javaNewArgs[0].stringValue();
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);
        // The outer children from index 1 on, which are the method name and then its arguments;
        // the check for at least two children keeps this array non-empty.
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        // A new JavaFunction is built for each call; nothing is cached between calls.
        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(),
                getExprValueFactory());
        try {
            return javaFunction.call(constructorArgs, keepSomeValues(args, 1, -1));
        } catch (ExprLangFunctionException e) {
            // Uses the range of the javaCall node rather than its full range.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    /**
     * javaCall('pkg.Class', 'method', args...)
     */
    protected ExprValue javaStaticCall(String className, ELNode javaFuncNode) {
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        // The first value after the class name is the method name; everything after it is the
        // method's arguments.
        String methodName = args[0].stringValue();
        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(),
                getExprValueFactory());
        try {
            return javaFunction.callStatic(keepSomeValues(args, 1, -1));
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    /**
     * javaCall(object, 'method', args...)
     */
    protected ExprValue javaObjectCall(Object javaObject, ELNode javaFuncNode) {
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        // The name of the object's runtime class is passed, so the method is sought on its
        // concrete class.
        JavaFunction javaFunction = new JavaFunction(javaObject.getClass().getName(), methodName,
                getJavaClassLoader(), getExprValueFactory());
        try {
            // The object itself is the receiver; only the values after the method name are passed
            // as arguments.
            return javaFunction.callObject(javaObject, keepSomeValues(args, 1, -1));
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

}
