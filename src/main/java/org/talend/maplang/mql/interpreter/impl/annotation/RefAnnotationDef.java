/*
 * Defines the ref annotation for block assignments, with one optional name parameter typed string,
 * and reports itself as a singleton. Its shared RefAnnotationHandler acts at three points, each
 * keyed by MqlUtils.buildOutputPath of the name value or, when that is absent, of the dotted
 * target path of the assignment. At schema time it stores the field's schema in the
 * InputSchemaContext. During field evaluation with a StoreDatum input it stores the field's value
 * there. When a record is produced and the name differs from the target name, it stores the value
 * in the output record.
 */
package org.talend.maplang.mql.interpreter.impl.annotation;

import java.util.Map;

import org.talend.maplang.el.parser.DSELConstants;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationAdapter;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ConditionalFunction;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;

/**
 * @ ref(name:value)
 */
public class RefAnnotationDef implements DsqlAnnotationDef {

    public static final String NAME = "ref";

    public static final String NAME_PARAMETER = "name";

    public static final String[] PARAMETERS = new String[] {
            NAME_PARAMETER,
    };

    public static final String MSG_DESC_REF_KEY = "DsqlAnnotation.description.ref.";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return Messages.getMessage("DsqlAnnotation.description.ref");
    }

    @Override
    public boolean hasParameters() {
        return true;
    }

    @Override
    public String[] getParameters() {
        return PARAMETERS;
    }

    @Override
    public String getParameterDefaultType(String name) {
        // compare in lower case, after a null check to avoid NPE. No need to internationalize.
        return (name != null && name.toLowerCase().equals(NAME_PARAMETER)) ? "string" : null;
    }

    /**
     * Only the name parameter has a default; null or any other parameter name gets null.
     */
    @Override
    public Object getParameterDefaultValue(String name) {
        // compare in lower case, after a null check to avoid NPE. No need to internationalize.
        return (name != null && name.toLowerCase().equals(NAME_PARAMETER)) ? "" : null;
    }

    @Override
    public boolean isSupportedParameter(String name) {
        return NAME_PARAMETER.equals(name.toLowerCase());
    }

    @Override
    public String getDescription(String parameter) {
        return Messages.getMessage(MSG_DESC_REF_KEY +parameter);
    }

    @Override
    public boolean isOptional(String parameter) {
        // Every parameter is optional, so the registry's getMandatoryAnnotationParameters returns
        // an empty array for ref.
        return true;
    }

    @Override
    public boolean isOfType(AnnotationType type) {
        return type == AnnotationType.BLOCK_ASSIGN;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /** The unique annotation handler. */
    private RefAnnotationHandler annotationHandler;

    @Override
    public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
        // Only AssignFuncAnnotationHandler or a subtype gets the handler, which is created on the
        // first request and then reused; other handler classes get null.
        if (AssignFuncAnnotationHandler.class.isAssignableFrom(handlerClass)) {

            if (annotationHandler == null) {
                annotationHandler = new RefAnnotationHandler();
            }

            return (T) annotationHandler;
        }

        return null;
    }

    /**
     * The annotation handler for the ref annotation.
     */
    private static class RefAnnotationHandler extends AssignFuncAnnotationAdapter {

        @Override
        public void postMqlSchemaField(InputSchemaContext context, AssignFunction assignFunction, MqlSchemaField mqlSchemaField,
                Map<String, AnnotationParamValue> parameterValues) {

            String name = null;
            AnnotationParamValue nameParamValue = parameterValues.get(NAME_PARAMETER);
            if (nameParamValue != null) {
                // At schema time the raw value is read and only a String is used; a value of any
                // other type leaves name null, so the target path is used instead.
                Object value = nameParamValue.getValue();

                if (value instanceof String) {
                    name = (String) value;
                }
            }

            if (name == null) {
                name = getTargetPath(assignFunction);
            }

            // The explicit name and the derived target path both go through buildOutputPath, the
            // same call postProcessOnField uses to build its key.
            String key = MqlUtils.buildOutputPath(name);

            context.storeOutputSchema(key, mqlSchemaField.getSchema());
        }

        /**
         * Build the target path for the specified assign function.
         * Note: we have to ignore conditional functions.
         *
         * @param assignFunction
         *            the current assign function.
         * @return
         *            the resulting target path.
         */
        protected String getTargetPath(AssignFunction assignFunction) {

            // Builds the path from the innermost target outwards, inserting each enclosing
            // AssignFunction's target name and a DSELConstants.DOT at the front. For example,
            // "city" nested in "address" nested in "customer" yields customer, DOT, address, DOT,
            // city.
            StringBuilder buf = new StringBuilder();

            buf.append(assignFunction.getTargetName());

            // The walk starts two levels above the assignment and climbs two levels again after
            // each enclosing AssignFunction. It climbs only one level past a ConditionalFunction,
            // so conditionals add nothing to the path.
            AbstractMqlFunction parentFunc = assignFunction.getParent().getParent();

            // Stops at the first ancestor that is neither an AssignFunction nor a
            // ConditionalFunction, which includes a null parent.
            while (parentFunc instanceof AssignFunction || parentFunc instanceof ConditionalFunction) {

                if (parentFunc instanceof ConditionalFunction) {
                    parentFunc = parentFunc.getParent();
                } else {
                    buf.insert(0, DSELConstants.DOT);
                    buf.insert(0, ((AssignFunction) parentFunc).getTargetName());
                    parentFunc = parentFunc.getParent().getParent();
               }
            }

            return buf.toString();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean needPostProcessOnField(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input, MqlDatum output,
                Map<String, AnnotationParamValue> parameterValues) {

            // Field post-processing runs only for a StoreDatum input, the type postProcessOnField
            // casts the input to.
            return input instanceof StoreDatum;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MqlDatum postProcessOnField(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input, MqlDatum output,
                Map<String, AnnotationParamValue> parameterValues) {

            String name = null;
            AnnotationParamValue nameParamValue = parameterValues.get(NAME_PARAMETER);
            if (nameParamValue != null) {
                // Here the value is evaluated as a string in the context rather than read raw as
                // at schema time; a null result falls back to the target path.
                name = nameParamValue.getValueAsString(context);
            }

            if (name == null) {
                name = getTargetPath(assignFunction);
            }

            String key = MqlUtils.buildOutputPath(name);

            // The value is stored under the key as a side effect, and the output datum itself is
            // returned unchanged.
            Object value = output.getValue();

            ((StoreDatum) input).storeValue(key, value);

            return output;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean needPostProcessOnRecord(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input, MqlDatum output,
                Map<String, AnnotationParamValue> parameterValues) {

            // Record post-processing needs an explicit name, so a missing parameter or a null
            // string gives false.
            AnnotationParamValue nameParamValue = parameterValues.get(NAME_PARAMETER);
            if (nameParamValue == null) {
                return false;
            }

            String refName = nameParamValue.getValueAsString(context);
            if (refName == null) {
                return false;
            }

            // The name is trimmed before it is compared, e.g. name " total " on target total gives
            // false, while name "sum" on target total gives true.
            refName = refName.trim();
            return !refName.equals(assignFunction.getTargetName());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MqlDatum postProcessOnRecord(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input, Object value,
                MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues) {

            if (outputRecordDatum instanceof StoreDatum) {
                // This relies on needPostProcessOnRecord having returned true, which requires the
                // name to be present and non-null; the key is built from the untrimmed value.
                String refName = parameterValues.get(NAME_PARAMETER).getValueAsString(context);
                String key = MqlUtils.buildOutputPath(refName);

                ((StoreDatum) outputRecordDatum).storeValue(key, value);
            }

            // The record datum is returned as given, whether or not a value was stored.
            return outputRecordDatum;
        }
    }
}
