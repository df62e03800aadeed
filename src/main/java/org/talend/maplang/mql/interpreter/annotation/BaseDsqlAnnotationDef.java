/*
 * Holds a fixed annotation definition: its type, name, parameter names with matching default
 * types, optional parameter names and a singleton flag, all set once through the protected
 * constructor for subclasses. Parameter lookups lowercase both sides, so they ignore case, and a
 * null parameter array makes every lookup report the parameter as unsupported, non-optional or
 * without a default type.
 */
package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public class BaseDsqlAnnotationDef implements DsqlAnnotationDef {

    public static final boolean SINGLETON = true;

    /**
     * Named counterparts to the boolean and null constructor arguments, so subclass constructor
     * calls read clearly.
     */
    public static final boolean NOT_SINGLETON = !SINGLETON;

    public static final String[] NO_PARAMETERS = null;

    public static final String[] NO_OPTIONAL_PARAMETERS = null;

    private AnnotationType type;

    private String name;

    /**
     * Allowed parameters names for this annotation
     */
    private String[] allParameters;

    /**
     * Default types of allowed parameters, indexed like allParameters
     */
    private String[] paramDefaultTypes;

    /**
     * Names of the optional parameters
     */
    private String[] optionalParameters;

    /**
     * Reported by isSingleton; the interface ties it to how often the annotation's handler is
     * created.
     */
    private boolean singleton;

    protected BaseDsqlAnnotationDef(AnnotationType type, String name, String[] allParameters,
            String[] paramDefaultTypes, String[] optionalParameters, boolean singleton) {
        this.type = type;
        this.name = name;
        this.allParameters = allParameters;
        this.paramDefaultTypes = paramDefaultTypes;
        this.optionalParameters = optionalParameters;
        this.singleton = singleton;
    }

    public AnnotationType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasParameters() {
        // A null array and an empty array both count as having no parameters.
        return allParameters != null && allParameters.length > 0;
    }

    @Override
    public String[] getParameters() {
        return allParameters;
    }

    @Override
    public boolean isSupportedParameter(String name) {
        if (allParameters == null) {
            return false;
        }
        for (String parameter : allParameters) {
            // Matching ignores case, so a parameter written as "Name" matches one declared as
            // "name".
            if (parameter.toLowerCase().equals(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getParameterDefaultType(String name) {
        if (allParameters == null) {
            return null;
        }
        for (int i = 0; i < allParameters.length; ++i) {
            if (allParameters[i].toLowerCase().equals(name.toLowerCase())) {
                // Returns the type at the same index as the matched name; for example, a match at
                // index 1 returns paramDefaultTypes[1].
                return paramDefaultTypes[i];
            }
        }
        return null;
    }

    @Override
    public boolean isOptional(String parameter) {
        // A null or empty optional list means every parameter is required.
        if (optionalParameters != null && optionalParameters.length > 0) {
            for (String optionalParam : optionalParameters) {
                if (optionalParam.toLowerCase().equals(parameter.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isOfType(AnnotationType type) {
        return this.type == type;
    }

    @Override
    public boolean isSingleton() {
        return singleton;
    }

    @Override
    public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
        // This base class has no handler, so it returns null for every handler class.
        return null;
    }

}
