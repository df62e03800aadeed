/*
 * Holds the shared state of one interpreter run: parser, config, input reader and output writer,
 * function builder, core and aggregation variable managers, user and parameterized WITH
 * definitions, DSL functions, annotation definitions, and the execution status with its severity
 * threshold and item limit. It also tracks the path of the output element being written through
 * paired enter and exit calls. The default methods derive their answers from other members: the
 * presence checks test a getter for null, and the function type follows from
 * isAggregationFunction.
 */
package org.talend.maplang.mql.interpreter;

import java.util.Set;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.DatumContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlReader;
import org.talend.maplang.mql.interpreter.datum.MqlWriter;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.CoreVariableManager;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;

public interface MqlInterpreterContext extends DatumContext {

    MqlParser getParser();

    void setInterpreterConfig(InterpreterConfig interpreterConfig);

    /**
     * True only when a config has been set; before setInterpreterConfig is called, this is false.
     */
    default boolean hasInterpreterConfig() {
        return getInterpreterConfig() != null;
    }

    InterpreterConfig getInterpreterConfig();

    MqlReader getInputReader();

    /**
     * Lets callers skip writing when no writer is attached; the result tracks getOutputWriter
     * rather than a separate flag.
     */
    default boolean hasOutputWriter() {
        return getOutputWriter() != null;
    }

    MqlWriter getOutputWriter();

    MqlFunctionBuilder getMqlFunctionBuilder();

    /**
     * Defaults to requiring a custom schema, the same default MqlIOConfig declares.
     */
    default boolean needCustomSchemaInMqlSchema() {
        return true;
    }

    String convertToPathIfPossible(ELNode node, MqlDatum datum);

    CoreVariableManager getCoreVariableManager();

    void registerMainFunction(MainFunction mainFunction);

    AggregationVariableManager getAggregationVariableManager();

    /**
     * Kept only for immutable variables, which are handed to registerImmutableVariable; mutable
     * ones need a SetNode and must go through registerMutableVariable.
     */
    @Deprecated
    default void registerUserVariable(String name, ELNode expr, boolean mutable) {
        if (!mutable) {
            registerImmutableVariable(name, expr);
        } else {
            // A mutable variable cannot be built from a bare expression, so this path always
            // throws.
            throw new UnsupportedOperationException();
        }
    }

    void registerImmutableVariable(String name, ELNode expr);

    /**
     * Mutable variables are registered from their SET node rather than from an expression.
     */
    void registerMutableVariable(String name, SetNode setNode);

    void registerWithVariable(String name, AbstractMqlFunction expr);

    Set<String> getUserVariables();

    /**
     * Unlike clearScriptVariables, this is not limited to script variables.
     */
    void clearUserVariables();

    /** Drops the user variables a script registers (WITH, LET, SET), keeping the global ones. */
    void clearScriptVariables();

    MqlSchema getVariableSchema(String name, ELNode parentExpr, InputSchemaContext inputSchemaContext);

    /**
     * Implementations that resolve a variable inside a parent container schema must override this;
     * the default always throws.
     */
    default MqlSchema getVariableSchema(String name, MqlSchema parentContainerSchema, ELNode parentExpr,
            InputSchemaContext inputSchemaContext) {
        throw new UnsupportedOperationException();
    }

    default MqlSchema getVariableSchema(String name, AbstractMqlFunction mqlFunction,
            InputSchemaContext inputSchemaContext) {
        // Ignores the function and delegates to the two-argument overload declared in a supertype.
        return getVariableSchema(name, inputSchemaContext);
    }

    DSLFunctions getDslFunctions();

    ExprLangFunction getFunction(String name);

    boolean isAggregationFunction(ELNode parentExpr);

    default QueryLangFunction.FunctionType getFunctionType(ELNode parentExpr) {
        // For example, an expression for which isAggregationFunction returns true maps to
        // AGGREGATION; every other expression maps to STANDARD.
        return isAggregationFunction(parentExpr) ? QueryLangFunction.FunctionType.AGGREGATION
                : QueryLangFunction.FunctionType.STANDARD;
    }

    DsqlAnnotationDef getAnnotationDef(String annotation);

    MqlExecutionStatus getExecutionStatus();

    /**
     * Works with the execution status, whose item count setExecutionStatusLimitSize caps.
     */
    void setSeverityThreshold(SeverityLevel severityLevelThreshold);

    SeverityLevel getSeverityThreshold();

    void setExecutionStatusLimitSize(int limitSize);

    int getExecutionStatusLimitSize();

    boolean executionStatusLimitSizeHasBeenReached();

    void clearExecutionStatus();

    /**
     * Each call must be matched by exitOutputElement, so that getCurrentOutputElementPath reflects
     * the element being written.
     */
    void enterOutputElement(String elementName);

    void exitOutputElement();

    String getCurrentOutputElementPath();

    /**
     * A parameterized WITH can be registered by its parse node or, under a name, by a compiled
     * MainFunction; both are then looked up by name.
     */
    void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode);

    void registerParameterizedWithFunction(String name, MainFunction mainFunction);

    Set<String> getRegisteredParameterizedWithNames();

    ConditionalAssignHolder getParameterizedWithContent(String name);

    MainFunction getParameterizedWithFunction(String name);

    String getParameterizedWithMqlSchemaId(String name);

    MqlSchema getParameterizedWithMqlSchema(String name);

    /**
     * Marks a named parameterized expression as recursive, which
     * isParameterizedExpressionRecursive then reports.
     */
    void setParameterizedExpressionRecursive(String name, boolean recursive);

    boolean isParameterizedExpressionRecursive(String name);

    MqlAdditionalProperties getAdditionalProperties();

}
