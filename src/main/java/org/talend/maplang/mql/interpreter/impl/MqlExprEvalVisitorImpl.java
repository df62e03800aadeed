/*
 * Evaluates MQL expression trees by extending the generic expression-language evaluation visitor
 * with a notion of missing values, MQL path lookup, query-language functions, Java calls,
 * sub-queries, path predicates and parameterized calls. Most children are evaluated through
 * evalAndCheckMissing, which turns a MissingValueException into a missing value. Missing therefore
 * travels as a value: functions, Java calls, assignments and control structures either return
 * missing at once or skip missing operands. Path reads, sub-queries, predicates and parameterized
 * calls read the ExprEvalContext, so setExprEvalContext must be called before such nodes are
 * visited. New values come from the interpreter context's MqlExprValue factory.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithHolderFunc;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.function.builtin.ToArray;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaChecker;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionUtils;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.InputSingleSchemaContext;

/**
 * Keeps one interpreter context for its whole life, while the evaluation context is a separate
 * setting that can be replaced between evaluations.
 */
public class MqlExprEvalVisitorImpl extends ExprEvalVisitorImpl {

    /**
     * Supplies the value factory, the datum configuration, schema lookups and the definitions of
     * parameterized expressions, and is handed to query-language functions as their context.
     */
    private MqlInterpreterContext interpreterContext;
    /**
     * Holds the current datum and says whether an output datum is being evaluated; it stays null
     * until setExprEvalContext is called.
     */
    private ExprEvalContext exprEvalContext;

    public MqlExprEvalVisitorImpl(MqlInterpreterContext mqlContext, ExprLangContext elContext) {
        super(elContext);
        this.interpreterContext = mqlContext;
    }

    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        this.exprEvalContext = exprEvalContext;
    }

    /**
     * Fails with an interpreter error instead of returning null, so callers can use the result
     * directly and a forgotten setExprEvalContext is reported at its first use.
     */
    protected ExprEvalContext getExprEvalContext() {
        if (this.exprEvalContext == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noExprEvalContext")); //$NON-NLS-1$
        }
        return this.exprEvalContext;
    }

    /**
     * Stops at the first missing value; an empty array gives false.
     */
    protected boolean hasMissingValue(ExprValue[] exprValues) {
        for (ExprValue exprValue : exprValues) {
            if (MqlExprValue.isMissing(exprValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the operands left to right and ANDs the boolean ones, stopping at the first false.
     * Missing operands and operands that are not boolean are left out of the result. A false
     * operand wins over everything else; otherwise any missing operand makes the result missing;
     * otherwise a failed operand raises an error. For example, true, missing, false returns false,
     * while true, missing returns missing.
     */
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        Throwable e = null;
        boolean isMissing = false;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                // A missing operand only sets the flag and the loop goes on, because a later false
                // operand still decides the result.
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch (MissingValueException e1) {
                isMissing = true;
                exprValue = null;
            } catch (Exception e1) {
                e = e1;
                exprValue = null;
            }
            if (exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }
            if (exprValue != null) {
                try {
                    // The conversion is only a test. A value that is not boolean records an error
                    // that carries the DSL text and the node range, and the value is then left out
                    // of the combination.
                    exprValue.booleanValue();
                } catch (ExprValueException e1) {
                    e = new NotEvaluableAsBooleanException(e1.getMessage(),
                            e1, getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }
            if (result == null) {
                result = exprValue;
            } else if (exprValue != null) {
                result = result.and(exprValue);
            }
            // Short-circuit: once the combined value is false, the remaining children are not
            // evaluated.
            if (result != null && !result.booleanValue()) {
                break;
            }
        }
        // Worked cases: true then missing gives result true with isMissing set, so the inner test
        // fails and missing is returned. Missing then a failed operand gives a null result with
        // isMissing set, which also returns missing. True then a failed operand sets only the
        // error, so the code throws.
        if (result != null && !result.booleanValue() || e == null ||
                isMissing) {
            if (result != null && !result.booleanValue() || !isMissing) {
                return newExprValue(result.booleanValue());
            }
            return newMissingExprValue();
        }
        // Only the message of the last error recorded in the loop is reported.
        throw new NotEvaluableAsBooleanException(e.getMessage());
    }

    /**
     * Mirror of visitAndExpr with the roles swapped: operands are ORed, evaluation stops at the
     * first true, a true operand wins over missing or failed ones, and missing is chosen before an
     * error. For example, missing, true returns true, while false, missing returns missing.
     */
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        Throwable e = null;
        boolean isMissing = false;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch (MissingValueException e1) {
                isMissing = true;
                exprValue = null;
            } catch (Exception e1) {
                e = e1;
                exprValue = null;
            }
            if (exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }
            if (exprValue != null) {
                try {
                    exprValue.booleanValue();
                } catch (ExprValueException e1) {
                    e = new NotEvaluableAsBooleanException(e1.getMessage(),
                            e1, getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }
            if (result == null) {
                result = exprValue;
            } else if (exprValue != null) {
                result = result.or(exprValue);
            }
            // Short-circuit: once the combined value is true, the remaining children are not
            // evaluated.
            if (result != null && result.booleanValue()) {
                break;
            }
        }
        // A true result returns at once; otherwise missing is chosen over the error, and the error
        // is thrown only when no operand was missing.
        if (result != null && result.booleanValue() || e == null || isMissing) {
            if (result != null && result.booleanValue() || !isMissing) {
                return newExprValue(result.booleanValue());
            }
            return newMissingExprValue();
        }
        throw new NotEvaluableAsBooleanException(e.getMessage());
    }

    /**
     * Get Value from the store using the path
     */
    @Override
    protected Object getValueFromStore(ELNode node) {
        // Only HPath nodes read from an MqlPathStore are handled here; any other node or store
        // falls back to the base lookup. While an output datum is evaluated, only output paths may
        // be read, and an input path raises an error naming the path. Otherwise the store receives
        // the path text together with the node's MQL schema.
        if (node instanceof HPathNode) {
            if (getStore() instanceof MqlPathStore) {
                MqlPathStore mqlPathStore = (MqlPathStore) getStore();
                HPathNode pathNode = (HPathNode) node;
                String path = pathNode.getImage();

                if (getExprEvalContext().isOutputDatum()) {
                    if (MqlUtils.isOutputPath(path)) {
                        return MqlInterpreterUtils.getValueForOutputPath(path, pathNode, mqlPathStore);
                    } else {
                        throw new MqlInterpreterException(Messages.getMessage(
                                "MqlInterpreter.invalidExprEvalCtxtForInputPath", //$NON-NLS-1$
                                path));
                    }
                } else {
                    // The node's schema is passed with the path so the store can read the value
                    // against it.
                    return mqlPathStore.get(path, pathNode.getMqlSchema());
                }
            }
        }
        return super.getValueFromStore(node);
    }

    /**
     * A query-language function decides per call, from its raw argument nodes, whether it needs
     * the extended form. When it does not, it runs as an extended or a standard function. The
     * standard form uses queryLangFunc true, so missing arguments are passed through to it instead
     * of short-circuiting the call.
     */
    @Override
    protected ExprValue visitBuiltinFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();

        ExprLangFunction function = getFunctions().getFunction(functionName);
        if (function instanceof QueryLangFunction) {
            QueryLangFunction qlFunction = (QueryLangFunction) function;
            List<ELNode> argNodes = functionNode.getChildren();
            if (qlFunction.needExtendedCall(argNodes.toArray(new ELNode[argNodes.size()]))) {
                return callQueryLangFunction(qlFunction, functionNode);
            } else {
                if (getFunctions().isExtendedFunction(functionName)) {
                    return visitExtendedFunction(functionNode);
                } else {
                    return visitStandardFunction(functionNode, true);
                }
            }
        } else {
            return super.visitBuiltinFunction(functionNode);
        }
    }

    /**
     * Call extended version of query language function
     *
     * @param qlFunction The MQL function
     * @param functionNode the AST tree for function call
     * @return MQL expression value
     */
    protected ExprValue callQueryLangFunction(QueryLangFunction qlFunction,
                                              ELNode functionNode) {
        // The extended call receives the interpreter context, this visitor and the unevaluated
        // argument nodes, so the function can evaluate its arguments itself through this visitor.
        List<ELNode> argNodes = functionNode.getChildren();

        Object result = null ;
        try {
            result = qlFunction.extendedCall(this.interpreterContext, this,
               argNodes.
                   toArray(new ELNode[argNodes.size()]));
        } catch (ExprLangFunctionException e) {
            // The error range is the one carried by the function's exception, or, when that is
            // null, the full range of the call.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                    e.getRange()!=null?e.getRange():functionNode.getFullRange());
        } catch (DSLException e) {
            // DSL exceptions already carry their own position and are rethrown unchanged, ahead of
            // the general runtime catch below.
            throw e;
        } catch (RuntimeException e) {
            // Any other fault of the function is that call's error, as ExprLangFunctions.call
            // reports it for the other functions.
            throw new FunctionCallException(org.talend.maplang.el.interpreter.Messages.getMessage(
                    "ExprLangFunctions.callError", qlFunction.getName(), e.toString()), e, getDslContent(),
                    functionNode.getFullRange());
        }
        // A function may return a generated AST node instead of a value; that node is then
        // evaluated by this visitor in the current context.
        if (result instanceof ELNode) {
            return visitGeneratedNode((ELNode) result);
        }
        return newExprValue(result);
    }

    /**
     * Outside the query-language path, a missing argument makes the whole call missing without
     * invoking the function.
     */
    protected ExprValue visitStandardFunction(ELNode functionNode) {
        return visitStandardFunction(functionNode, false);
    }

    protected ExprValue visitStandardFunction(ELNode functionNode, boolean queryLangFunc) {
        ExprValue[] args = evaluateArguments(functionNode);
        // All arguments are evaluated first, so a missing argument does not stop the other
        // arguments from being evaluated.
        if (!queryLangFunc && hasMissingValue(args)) {
            return newMissingExprValue();
        }
        try {
            return getFunctions().call(functionNode.getImage(), args);
        } catch (ExprLangFunctionException e) {
            // Function errors are rethrown with the DSL text, using the function's own range when
            // it has one and the call's full range otherwise.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                    e.getRange()!=null?e.getRange():functionNode.getFullRange());
        }
    }

    @Override
    protected ExprValue evaluateJavaFunctionFirstArgument(ELNode javaFuncNode) {
        // A missing first argument is replaced by a fresh missing value from this interpreter's
        // factory; any other value is returned unchanged.
        ExprValue exprValue = super.evaluateJavaFunctionFirstArgument(javaFuncNode);
        if (MqlExprValue.isMissing(exprValue)) {
            return newMissingExprValue();
        }
        return exprValue;
    }

    /**
     * The first FUNCTION_CALL child describes the object to construct: its first argument is the
     * class name and the rest are constructor arguments. The call's own children after the first
     * are the method name and then the method arguments. If either group has a missing value, the
     * result is missing and no object is constructed.
     */
    protected ExprValue javaCallJavaNew(ELNode javaFuncNode) {
        ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        ExprValue[] javaNewArgs = evaluateArguments(javaNew);
        if (hasMissingValue(javaNewArgs)) {
            return newMissingExprValue();
        }
        // The class name is the string form of the first constructor-call argument.
        String className = javaNewArgs[0].stringValue();
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);

        // Starting at index 1 skips the first child of the call.
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if (hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        // The call uses this visitor's Java class loader and the MQL value factory from the
        // interpreter context.
        JavaFunction javaFunction = new JavaFunction(className, methodName,
                getJavaClassLoader(), this.interpreterContext.getMqlExprValueFactory());
        try {
            // Library errors are rethrown as call errors located at the Java call node's range.
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(),
                    e, getDslContent(), javaFuncNode.getRange());
        }
    }

    /**
     * Evaluate a static Java method call
     * <p>The arguments after the first one are the method name followed by
     * the method arguments.</p>
     *
     * @param className Class name
     * @param javaFuncNode Java function call node
     * @return ExprValue
     */
    protected ExprValue javaStaticCall(String className, ELNode javaFuncNode) {
        // Child 0 is skipped because the class arrives separately as className; child 1 is the
        // method name.
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if (hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName,
                getJavaClassLoader(), this.interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(),
                    e, getDslContent(), javaFuncNode.getRange());
        }
    }

    /**
     * Evaluate Java method with an object
     * Call Java object method
     *
     * @param javaObject Java object
     * @param javaFuncNode Java function call node
     * @return ExprValue
     */
    protected ExprValue javaObjectCall(Object javaObject,
                                       ELNode javaFuncNode) {
        // Same argument layout as javaStaticCall. The method is looked up by the runtime class
        // name of the given object, and it is invoked on that object.
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if (hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        // The class name comes from the object's runtime class and not from a declared type.
        JavaFunction javaFunction = new JavaFunction(javaObject.getClass().getName(),
                methodName, getJavaClassLoader(), this.interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.callObject(javaObject, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(),
                    e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        // The target is the first HPATH or VARIABLE child, and the value is the second child.
        String target  = assignNode.
                getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).
                getImage();
        ExprValue exprValue = evalAndCheckMissing(assignNode.getChildren().get(1));
        // A missing value is not stored, so the target keeps whatever it held, but the missing
        // value is still returned to the caller.
        if (!MqlExprValue.isMissing(exprValue)) {
            storeValue(target, exprValue.getValue());
        }
        return exprValue;
    }

    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        // Conditions and THEN branches are paired by position, so their counts must match.
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        int size = conditionNodes.size();

        if (size != thenNodes.size()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat")); //$NON-NLS-1$
        }

        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);

        for (int i = 0; i < size; i++) {
            // A missing condition is treated like false, and the next condition is tried.
            ExprValue condExprValue = evalAndCheckMissing(conditionNodes.get(i).getChild(0));
            if (!MqlExprValue.isMissing(condExprValue)) {
                if (condExprValue.booleanValue()) {
                    return evalAndCheckMissing(thenNodes.get(i).getChild(0));
                }
            }
        }

        if (elseNode != null) {
            return evalAndCheckMissing(elseNode.getChild(0));
        }

        // When no condition holds and there is no ELSE branch, the result is missing and not null.
        return newMissingExprValue();
    }

    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        // A missing switch value makes the whole switch missing without evaluating any case.
        ExprValue value = evalAndCheckMissing(condNode.getChild(0));
        if (MqlExprValue.isMissing(value)) {
            return newMissingExprValue();
        }
        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        // Cases are tried in order, and the first match returns, so there is no fall-through to
        // later cases.
        for (ELNode caseNode : cases) {
            // assume there are two children: expression and statement list
            // do evaluation
            ExprValue caseValue = evalAndCheckMissing(caseNode.getChild(0));
            // Cases whose value is missing are skipped.
            if (!MqlExprValue.isMissing(caseValue)) {
                // The comparison is made on the case value, with the switch value as the operand.
                if (caseValue.compareTo(ELNodeType.EQUAL, value)) {
                    // execute the statements
                    List<ELNode> expressions = caseNode.getChild(1).
                            getChildren();
                    ExprValue exprResult = newMissingExprValue();
                    // Every statement of the matching case is evaluated, and the case yields the
                    // last one that is not missing. If the list is empty or all statements are
                    // missing, the result is missing.
                    for (int i = 0; i < expressions.size(); i++) {
                        ExprValue result = evalAndCheckMissing(expressions.get(i));
                        if (!MqlExprValue.isMissing(result)) {
                            exprResult = result;
                        }
                    }
                    return exprResult;
                }
            }
        }

        // default case exist ?
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        // The default branch is evaluated only when no case matched; without one, the result is
        // missing.
        if (defaultNode != null) {
            return evalAndCheckMissing(defaultNode.getChild(0));
        }
        return newMissingExprValue();
    }

    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        // An array literal is built by ToArray's extended call, which receives the raw item nodes
        // and this visitor.
        ToArray toArray = new ToArray();
        List<ELNode> itemNodes = arrayNode.getChildren();
        Object array  = toArray.extendedCall(this.interpreterContext, this,
                itemNodes.toArray(new ELNode[itemNodes.size()]));
        return newExprValue(array);
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        // MQL-specific external nodes are dispatched by their concrete type; any other node goes
        // to the base visitor.
        if (externalNode instanceof SubQueryELNode) {
            return visitSubQueryNode((SubQueryELNode)externalNode);
        } else if (externalNode instanceof MqlHPathNodeWithPredicates) {
            return visitHPathNodeWithPredicates((MqlHPathNodeWithPredicates)externalNode);
        } else if (externalNode instanceof MqlParameterizedWithCallNode) {
            return visitParameterizedWithCall((MqlParameterizedWithCallNode)externalNode);
        }
        return super.visitExternal(externalNode);
    }

    protected ExprValue visitSubQueryNode(SubQueryELNode subQueryELNode) {
        // A sub-query runs against the current datum, so it needs an evaluation context with a
        // datum.
        if (!getExprEvalContext().hasDatum()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForSubQuery")); //$NON-NLS-1$
        }

        MainFunction function = subQueryELNode.getFunction();

        if (function == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noFunctionForSubQuery")); //$NON-NLS-1$
        }

        // The sub-query's main function is applied to the current datum. Its result is adapted to
        // MQL using the output schema computed for that particular value.
        MqlDatum result = function.apply(getExprEvalContext().getDatum());
        Object value = result.getValue();
        Object adaptedValue = interpreterContext.adaptToMql(value,
                function.getOutputMqlSchema(value));
        return newExprValue(adaptedValue);
    }

    protected ExprValue visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
        // Like a sub-query, a path with predicates needs a current datum.
        if (!getExprEvalContext().hasDatum()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForArrayPredicate")); //$NON-NLS-1$
        }

        // Each predicate is evaluated in full with visitRoot, turned into a string and quoted with
        // ExprValueUtils.singleQuote. The quoted text is then written into a plain path string.
        String path = hPathNodeWithPredicates.getPath(
                (predNode) -> ExprValueUtils.singleQuote(visitRoot(predNode).stringValue()));
        // The rebuilt path becomes an ordinary HPathNode with the original schema, so the read
        // goes through getValueFromStore.
        HPathNode pathNode = new HPathNode(path);
        pathNode.setMqlSchema(hPathNodeWithPredicates.getMqlSchema());
        return visitGeneratedNode(pathNode);
    }

    protected ExprValue visitGeneratedNode(ELNode node) {
        // Dispatches through accept and not through evalAndCheckMissing, so a
        // MissingValueException thrown here reaches the caller.
        return (ExprValue) node.accept(this);
    }

    protected ExprValue visitParameterizedWithCall(MqlParameterizedWithCallNode paramWithCallNode) {
        // The current datum is the call's input, or the parent of the parameters datum, so it is
        // required.
        if (!getExprEvalContext().hasDatum()) {
            throw new MqlInterpreterException(
                    Messages.getMessage("MqlInterpreter.noDatumForParameterizedWithCall")); //$NON-NLS-1$
        }

        String paramWithName = paramWithCallNode.getName();
        MainFunction function = paramWithCallNode.getFunction();

        MqlDatum inputDatum = getExprEvalContext().getDatum();
        // Without parameter nodes, the body runs on the current datum itself. With them, the
        // arguments are evaluated with missing values allowed, a parameters schema is resolved,
        // and a record datum of the arguments is built with the current datum as its parent.
        if (paramWithCallNode.hasParameterNodes()) {
            ExprValue[] parameterValues = evaluateArguments(paramWithCallNode);
            // When a recursive expression is reached again without a schema of its own, or with one
            // that fits in the enclosing call's, it takes the schema of the nearest enclosing call
            // with the same name: the schema read from its arguments misses the paths that only
            // the enclosing levels have, such as the children of a tree read by the body.
            if (this.interpreterContext.isParameterizedExpressionRecursive(paramWithName)) {
                // Recursive call: reuse a copy of the parameters schema of the
                // closest ancestor call with the same name
                MqlParameterizedWithCallNode closestAncestor = getClosestAncestor(paramWithCallNode);
                // The ancestor's schema is taken only when the ancestor has one, and either this
                // node has none or its own schema is compatible with the ancestor's. The node then
                // receives its own copy instead of sharing the ancestor's schema object.
                if (closestAncestor != null && closestAncestor.hasParametersSchema()
                        && (!paramWithCallNode.hasParametersSchema() || new MqlSchemaCompatibility().areCompatible(
                                paramWithCallNode.getParametersSchema(), closestAncestor.getParametersSchema()))) {
                    RecordMqlSchema parametersSchema = closestAncestor.getParametersSchema();
                    paramWithCallNode.setParametersSchema((RecordMqlSchema)parametersSchema.copy());
                }
            }
            // The schema is built once per node from the argument values; later evaluations of the
            // same node reuse the stored schema.
            if (!paramWithCallNode.hasParametersSchema()) {
                // build parameters schema
                RecordMqlSchema parametersSchema = buildParametersSchema(paramWithCallNode,
                        paramWithName, parameterValues);
                paramWithCallNode.setParametersSchema(parametersSchema);
            }
            inputDatum = buildParametersDatum(paramWithName, parameterValues,
                    paramWithCallNode.getParametersSchema(),
                    getExprEvalContext().getDatum());
        }
        // The function is resolved after the schema so that it is built or checked against that
        // schema. It is then cached on the node, and setting its holder node lets nested calls
        // find this call through getClosestAncestor.
        if (function == null) {
            function = getParameterizedWithFunction(paramWithName,
                    paramWithCallNode.getParametersSchema());
            paramWithCallNode.setFunction(function);
            if (function != null) {
                function.setHolderNode(paramWithCallNode);
            }
        }
        if (function == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noFunctionForParameterizedWithCall", //$NON-NLS-1$
                    paramWithName));
        }

        // Check the MQL schema
        if (!function.hasOutputMqlSchema()) {
            MqlSchema mqlSchema = this.interpreterContext.getParameterizedWithMqlSchema(paramWithName);
            if (mqlSchema != null) {
                // check the MQL schema
                MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(this.interpreterContext,
                        paramWithCallNode.getParametersSchema(), mqlSchema);
                checker.setParamExprCallContext(true);
                checker.checkSchema(function);
            }
        }
        // The result is adapted to MQL using the function's output schema.
        MqlDatum result = function.apply(inputDatum);
        Object value = interpreterContext.adaptToMql(result.getValue(), function.getOutputMqlSchema());
        return newExprValue(value);
    }

    protected MqlParameterizedWithCallNode getClosestAncestor(MqlParameterizedWithCallNode paramExprCallNode) {
        /*
         * return the closest ancestor for the current MqlParameterizedWithCallNode
         * which has the same name
         */
        ELNode ancestor = getClosestHolderNode(paramExprCallNode);
        while (ancestor != null) {
            if (ancestor instanceof MqlParameterizedWithCallNode) {
                MqlParameterizedWithCallNode paramExprCallNodeAncestor = (MqlParameterizedWithCallNode)ancestor;
                if (paramExprCallNodeAncestor.getName().toLowerCase().equals(paramExprCallNode.getName().toLowerCase())) {
                    return (MqlParameterizedWithCallNode)ancestor;
                }
            }
            ancestor = getClosestHolderNode(ancestor);
        }

        return null;
    }

    /**
     * Goes from a node to the root of its tree, then to the root's holder function, its main
     * function and that function's holder node. This is the call node whose function contains the
     * given node.
     */
    protected ELNode getClosestHolderNode(ELNode node) {
        /*
         * return the holder node for the MqlParameterizedWithCallNode as it's inside
         * a MainFunction
         * AbstractMqlFunction ->MainFunction: holderNode
         */
        ELNode root = node.getRoot();
        if (root instanceof ELNodeWithHolderFunc) {
            ELNodeWithHolderFunc rootWithHolderFunc = (ELNodeWithHolderFunc) root;
            if (rootWithHolderFunc.hasHolderFunc()) {
                AbstractMqlFunction func = rootWithHolderFunc.getHolderFunc();
                MainFunction mainFunc = MqlFunctionUtils.getMainFunction(func);
                if (mainFunc.hasHolderNode()) {
                    return mainFunc.getHolderNode();
                }
            }
        }
        // Null when the root has no holder function or when the main function has no holder node.
        return null;
    }

    protected RecordMqlSchema buildParametersSchema(MqlParameterizedWithCallNode paramWithCallNode,
            String name, ExprValue[] parameterValues) {
        // Declared parameter names are matched to values by position, so there must be at least as
        // many names as values.
        String[] parameterNames = this.interpreterContext.getParameterizedWithParameters(name);
        RecordMqlSchema parametersSchema = new RecordMqlSchema(this.interpreterContext);
        for (int i = 0; i < parameterValues.length; i++) {
            ExprValue paramValue = parameterValues[i];
            MqlSchema paramSchema = null;
            // A missing value has no runtime type, so its schema is inferred from its argument
            // expression instead. For any other value, the schema comes from the value itself.
            if (MissingDatum.isMissingValue(paramValue.getValue())) {
                // evaluate the schema as the value is missing
                paramSchema = evaluateSchema(paramWithCallNode.getChild(i));
            } else {
                paramSchema = this.interpreterContext.getMqlSchemaForValue(paramValue.getValue());
            }
            parametersSchema.addField(parameterNames[i], paramSchema, true);
        }
        return parametersSchema;
    }

    protected MqlSchema evaluateSchema(ELNode exprNode) {
        // The schema of an expression is evaluated against the current datum's MQL schema.
        MqlDatum evalDatum = getExprEvalContext().getDatum();
        MqlSchema schema = MqlSchemaConstants.getUnknownSchema();
        // The result is the unknown schema when the datum has no schema or when schema evaluation
        // throws a DSL exception.
        if (evalDatum.hasMqlSchema()) {
            // evaluate the schema using the Mql schema evaluator
            MqlSchema currentMqlSchema = evalDatum.getMqlSchema();
            InputSchemaContext inputSchemaContext = new InputSingleSchemaContext(this.interpreterContext,
                    currentMqlSchema);
            MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(this.interpreterContext,
                    inputSchemaContext);
            try {
                schema = (MqlSchema) exprNode.accept(evaluator);
            } catch (DSLException e) {
                // error when evaluating the schema
                schema = MqlSchemaConstants.getUnknownSchema();
            }
        }
        return schema;
    }

    protected MainFunction getParameterizedWithFunction(String name, RecordMqlSchema parametersSchema) {
        // getParameterizedWithFunction always return a copy of the function
        MainFunction function = this.interpreterContext.getParameterizedWithFunction(name);
        // Null when no parameterized expression is registered under the name. Otherwise the
        // function is copied before its schemas are built or checked.
        if (function != null) {
            function = function.copy();
            // check the schemas
            MqlSchema mqlSchema = this.interpreterContext.getParameterizedWithMqlSchema(name);
            // Without a declared MQL schema, the function's schemas are built from the parameters
            // schema. With one, the function is checked against it in the parameterized-call mode.
            if (mqlSchema == null) {
                MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(this.interpreterContext,
                        parametersSchema);
                builder.buildSchema(function);
            } else {
                // check the MQL schema
                MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(this.interpreterContext,
                        parametersSchema, mqlSchema);
                checker.setParamExprCallContext(true);
                checker.checkSchema(function);
            }
        }
        return function;
    }

    protected MqlDatum buildParametersDatum(String name, ExprValue[] parameterValues,
                                            RecordMqlSchema parametersSchema, MqlDatum parent) {
        // The record gets one field for each declared parameter name, in declaration order, so the
        // values array must be at least as long as that list.
        String[] parameterNames = this.interpreterContext.getParameterizedWithParameters(name);
        MqlDatumBuilder datumBuilder = this.interpreterContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = datumBuilder.getRecordDatumBuilder(
                parametersSchema,
                this.interpreterContext);
        for (int i = 0; i < parameterNames.length; i++) {
            String parameterName = parameterNames[i];
            MqlSchemaField parameterField = parametersSchema.getField(parameterName);
            // Each value is wrapped in a single datum with the schema of its field in the
            // parameters schema.
            MqlDatum valueDatum = datumBuilder.newSingleDatum(parameterValues[i].getValue(),
                    parameterField.getSchema(), this.interpreterContext);
            recordDatumBuilder.addField(parameterName, valueDatum, parameterField);
        }
        // The record is built with the enclosing datum as its parent.
        return recordDatumBuilder.build(parent);
    }

    protected ExprValue newExprValue(Object value) {
        // Values the expression language supports are created directly by the factory. Any other
        // value is wrapped together with the datum adapter from the datum configuration.
        if (ExprValue.isSupported(value)) {
            return this.interpreterContext.getMqlExprValueFactory().create(value);
        } else {
            return newMqlExprValue(value);
        }
    }

    /**
     * Only MissingValueException becomes a missing value here; every other exception reaches the
     * caller.
     */
    protected ExprValue evalAndCheckMissing(ELNode elNode) {
        ExprValue resultExprValue = null;
        try {
            resultExprValue = (ExprValue) elNode.accept(this);
        } catch (MissingValueException e) {
            resultExprValue = newMissingExprValue();
        }
        return resultExprValue;
    }

    protected ExprValue newMqlExprValue(Object value) {
        return this.interpreterContext.getMqlExprValueFactory().create(value,
                this.interpreterContext.getDatumConfig().getDatumAdapter());
    }

    protected ExprValue[] evaluateArguments(ELNode funcNode) {
       return evaluateArguments(funcNode, 0, -1);
    }

    /**
     * A length of -1 means all children from startIndex to the end. For example, with four
     * children, startIndex 1 and length -1, the size is 3, and children 1 to 3 fill args[0] to
     * args[2].
     */
    protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
        int nbrOfChildren = funcNode.getChildren().size();
        int size = length == -1 ? nbrOfChildren - startIndex: length;
        ExprValue[] args = new ExprValue[size];
        for (int i = startIndex; i < startIndex + size; i++) {
            // Each argument is evaluated on its own, and missing arguments stay in the array as
            // missing values.
            args[i - startIndex] = evalAndCheckMissing(funcNode.getChildren().get(i));
        }
        return args;
    }

    protected ExprValue evaluateChildExpr(ELNode elNode, int index) {
        // Routes each child through evalAndCheckMissing, so a missing child comes back as a value
        // and not as an exception.
        return evalAndCheckMissing(elNode.getChild(index));
    }

    protected MqlExprValue newMissingExprValue() {
        // Each call asks the factory for a missing value.
        return this.interpreterContext.getMqlExprValueFactory().createMissing();
    }

}
