package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public interface DsqlAnnotationDef {

    /**
     * Prefix for message keys. The default descriptions all use the "noDescription" key built from
     * it.
     */
    public static final String MSG_DESC_KEY = "DsqlAnnotation.description.";

    public static final String MSG_NO_DESC_KEY = MSG_DESC_KEY + "noDescription";

    /**
     * Name of the annotation: case sensitive
     *
     * @return the name of the annotation
     */
    String getName();

    /**
     * Side note, this should be internationalized, so getDescription() should be override in annotation classes
     * 
     * @return a description of the annotation (used for UIs)
     */
    default String getDescription() {
        return Messages.getMessage(MSG_NO_DESC_KEY);
    }

    /**
     * Checks if the annotation has parameters
     * 
     * @return true if there is at least one parameter
     */
    boolean hasParameters();

    /**
     * Returns parameter names
     * 
     * @return array of parameter names (null if no parameters)
     */
    String[] getParameters();

    /**
     * Checks if a name is one of supported parameter
     * 
     * @param parameter the parameter to check
     * @return true if supported
     */
    boolean isSupportedParameter(String parameter);

    /**
     * The default claims every parameter may have any type. getParameterDefaultValue maps "any" to
     * null.
     */
    default String getParameterDefaultType(String parameter) {
        // by default, we assume that we might have any type
        return "any";
    }

    /**
     * Maps "string" to "", "number" to Integer 0 and "boolean" to false; any other type gives
     * null. The switch throws NullPointerException if the type is null.
     */
    default Object getParameterDefaultValue(String parameter) {
        String type = getParameterDefaultType(parameter);
        switch (type) {
        case "string":
            return "";
        case "number":
            return 0;
        case "boolean":
            return false;
        default:
            return null;
        }
    }

    /**
     * Returns side note, this should be internationalized, so getDescription(String parameter) should be
     * override in annotation classes
     * 
     * @param parameter
     * @return a description of the parameter (useful for UI builder)
     */
    default String getDescription(String parameter) {
        return Messages.getMessage(MSG_NO_DESC_KEY);
    }

    /**
     * Checks if a parameter is optional
     * 
     * @param parameter the parameter to check
     * @return true if optional - false if needed
     */
    boolean isOptional(String parameter);

    /**
     * Check if annotation is of this type
     * 
     * @param type the annotation type to check
     */
    boolean isOfType(AnnotationType type);

    /**
     * When annotation can appears to multiple times, the associated handler is created every time the annotation
     * appears. Otherwise, only once.
     */
    boolean isSingleton();

    /**
     * This provides the handling to be done when the annotation is found among annotated INFields.
     * 
     * @param handlerClass the expected handler class
     */
    <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass);

}
