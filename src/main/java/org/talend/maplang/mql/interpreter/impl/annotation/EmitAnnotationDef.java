/*
 * Defines the emit annotation for block assignments, with one required condition parameter typed
 * boolean that defaults to TRUE, and reports itself as a singleton. getAnnotationHandler hands out
 * one shared EmitAnnotationHandler. That handler asks for post-processing on every field and
 * replaces the field's output with a MissingDatum whenever the condition evaluates to false.
 */
package org.talend.maplang.mql.interpreter.impl.annotation;

import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationAdapter;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

/**
 * @ emit(condition:value)
 */
public class EmitAnnotationDef implements DsqlAnnotationDef {

    public static final String NAME = "emit";

    public static final String CONDITION_PARAMETER = "condition";

    public static final String[] PARAMETERS = new String[] {
            CONDITION_PARAMETER,
    };

    public static final String MSG_DESC_EMIT_KEY = "DsqlAnnotation.description.emit.";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return Messages.getMessage("DsqlAnnotation.description.emit");
    }

    @Override
    public boolean hasParameters() {
        return true;
    }

    @Override
    public String[] getParameters() {
        return PARAMETERS;
    }

    /**
     * Matches the name case-insensitively, so "Condition" and "CONDITION" both get "boolean",
     * while null or any other name gets null.
     */
    @Override
    public String getParameterDefaultType(String name) {
        // compare in lower case, after a null check to avoid NPE. No need to internationalize.
        return (name != null && name.toLowerCase().equals(CONDITION_PARAMETER)) ? "boolean" : null;
    }

    @Override
    public Object getParameterDefaultValue(String name) {
        // compare in lower case, after a null check to avoid NPE. No need to internationalize.
        return (name != null && name.toLowerCase().equals(CONDITION_PARAMETER)) ? Boolean.TRUE : null;
    }

    @Override
    public boolean isSupportedParameter(String name) {
        return CONDITION_PARAMETER.equals(name.toLowerCase());
    }

    @Override
    public String getDescription(String parameter) {
        // The key is the prefix plus the parameter name as given, e.g. "condition" looks up
        // "DsqlAnnotation.description.emit.condition"; the name is not lower-cased here.
        return Messages.getMessage(MSG_DESC_EMIT_KEY +parameter);
    }

    @Override
    public boolean isOptional(String parameter) {
        // Every parameter is reported as required, so the registry's
        // getMandatoryAnnotationParameters returns {"condition"} for emit.
        return false;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public boolean isOfType(AnnotationType type) {
        return type == AnnotationType.BLOCK_ASSIGN;
    }

    /** The unique annotation handler. */
    private EmitAnnotationHandler annotationHandler;

    @Override
    public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
        // A handler is returned only when the requested class is AssignFuncAnnotationHandler or a
        // subtype of it; any other handler kind gets null.
        if (AssignFuncAnnotationHandler.class.isAssignableFrom(handlerClass)) {

            if (annotationHandler == null) {
                // Created on the first request and kept in the field, so later calls on the same
                // definition return the same instance.
                annotationHandler = new EmitAnnotationHandler();
            }

            return (T) annotationHandler;
        }

        return null;
    }

    /**
     * The assign handler for the emit annotation.
     */
    private static class EmitAnnotationHandler extends AssignFuncAnnotationAdapter {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean needPostProcessOnField(MqlInterpreterContext context, MqlDatum output,
                Map<String, AnnotationParamValue> parameterValues) {

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MqlDatum postProcessOnField(MqlInterpreterContext context, MqlDatum output,
                Map<String, AnnotationParamValue> parameterValues) {

            AnnotationParamValue conditionValue = parameterValues.get(CONDITION_PARAMETER);

            // The condition is looked up by its lower-case name and evaluated in the current
            // context: true keeps the output, while false turns any output into a new
            // MissingDatum.
            return conditionValue.getValueAsBoolean(context) ? output : new MissingDatum();
        }
    }
}
