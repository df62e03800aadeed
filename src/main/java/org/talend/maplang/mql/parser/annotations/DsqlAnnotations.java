package org.talend.maplang.mql.parser.annotations;

import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * The annotations known to the parser. Names are compared ignoring case.
 */
public interface DsqlAnnotations {

    /** The parameter every annotation accepts: a boolean expression that switches it on or off. */
    String ENABLED_PARAMETER = "enabled";

    /**
     * Compares ignoring case, so "Enabled" and "ENABLED" also match.
     */
    static boolean isEnabledParameter(MqlAnnotationParamNode paramNode) {
        return ENABLED_PARAMETER.equalsIgnoreCase(paramNode.getName());
    }

    boolean isDefinedAnnotation(String name);

    boolean isAnnotationOfType(String name, AnnotationType type);

    boolean isSingletonAnnotation(String name);

    boolean isAnnotationWithParameters(String name);

    /**
     * Checked per annotation: the same parameter name may be supported by one annotation and not
     * by another.
     */
    boolean isSupportedParameter(String annotationName, String parameterName);

    /**
     * The mandatory parameters (possibly none), or null when the annotation is not defined.
     */
    String[] getMandatoryAnnotationParameters(String name);
}
