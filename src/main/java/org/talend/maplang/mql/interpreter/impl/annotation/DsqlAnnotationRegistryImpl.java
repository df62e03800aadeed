package org.talend.maplang.mql.interpreter.impl.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationRegistry;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

/**
 * Registry of the known DSQL annotations.
 */
public class DsqlAnnotationRegistryImpl implements DsqlAnnotationRegistry
{
    /** Map of the annotations (lower case). */
    private Map<String, DsqlAnnotationDef> annotationMap = new HashMap<>();

    /**
     * Create the internal map with the internal annotations and the external annotations.
     * @param interpreterConfig The MQL interpreter configuration.
     */
    @Override
    public void setup(InterpreterConfig interpreterConfig) {
        // Load internal annotations.
        loadAnnotations();

        // A null configuration leaves the registry with only the annotations found by the service
        // loader on the class loader of DsqlAnnotationDef.
        if (interpreterConfig != null) {
            // Load external annotations.
            ClassLoader extensionClassLoader = interpreterConfig.getAnnotationExtensionClassLoader();
            if (extensionClassLoader != null) {
                // Loaded after the internal annotations. A name that differs only in case replaces
                // the internal definition, because every key is lower-cased.
                loadAnnotations(extensionClassLoader);
            }

            // Add extra annotations if required.
            List<DsqlAnnotationDef> extraAnnotations = interpreterConfig.getExtraAnnotations();
            if (extraAnnotations != null) {
                // Extra annotations are added last, so they replace any internal or extension
                // annotation of the same lower-cased name. The map is never cleared, so a second
                // setup call keeps earlier entries.
                extraAnnotations.stream().forEach(annotationDef -> annotationMap.put(annotationDef.getName().toLowerCase(), annotationDef));
            }
        }
    }

    private void loadAnnotations() {
        loadAnnotations(null);
    }

    private void loadAnnotations(ClassLoader classLoader) {
        // Without an explicit loader, the loader of DsqlAnnotationDef is used rather than the
        // thread context loader that ServiceLoader.load(Class) would pick.
        ServiceLoader<DsqlAnnotationDef> loader = classLoader != null
                ? ServiceLoader.load(DsqlAnnotationDef.class, classLoader)
                : ServiceLoader.load(DsqlAnnotationDef.class, DsqlAnnotationDef.class.getClassLoader());

        Iterator<DsqlAnnotationDef> annotationDefIter = loader.iterator();
        while (annotationDefIter.hasNext()) {
            DsqlAnnotationDef annotationDef = annotationDefIter.next();
            // Keys are lower-cased here and in every lookup, so names match case-insensitively:
            // "Emit" and "emit" reach the same entry.
            annotationMap.put(annotationDef.getName().toLowerCase(), annotationDef);
        }
    }

    /**
     * Indicates if a given string is a defined annotation.
     *
     * @param name
     *            the annotation name.
     * @return
     *            true if the string is a well-known annotation.
     */
    public boolean isDefinedAnnotation(String name) {
        // The name must not be null, since it is lower-cased before the lookup.
        return annotationMap.get(name.toLowerCase()) != null;
    }

    /**
     * Indicates if a given annotation is of a given type.
     *
     * @param name
     *            the annotation name.
     * @param type
     *            the annotation type.
     * @return
     *            true if the string is the type of the annotation.
     */
    public boolean isAnnotationOfType(String name, AnnotationType type) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        return (annotationDef != null) && annotationDef.isOfType(type);
    }

    /**
     * Indicates if a given annotation is a single annotation.
     *
     * @param name
     *            the annotation name.
     * @return
     *            true if it's a single annotation.
     */
    public boolean isSingletonAnnotation(String name) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        return (annotationDef != null) && annotationDef.isSingleton();
    }

    /**
     * Indicates if a given annotation has parameters.
     *
     * @param name
     *            the annotation name.
     * @return
     *            true if the annotation has parameters.
     */
    public boolean isAnnotationWithParameters(String name) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        return (annotationDef != null) && annotationDef.hasParameters();
    }

    /**
     * Indicates if a given annotation parameter is supported by the annotation definition.
     *
     * @param annotationName
     *            the annotation name.
     * @param parameterName
     *            the parameter name.
     *
     * @return
     *            true if it's a supported parameter.
     */
    public boolean isSupportedParameter(String annotationName, String parameterName) {
        DsqlAnnotationDef annotationDef = annotationMap.get(annotationName.toLowerCase());
        return (annotationDef != null) && annotationDef.isSupportedParameter(parameterName);
    }

    /**
     * Retrieve the mandatory parameters of an annotation.
     *
     * @param name
     *            the annotation name.
     * @return
     *            the array of mandatory parameters (could be empty), null if the annotation is not defined.
     */
    public String[] getMandatoryAnnotationParameters(String name) {
        // Null for an unknown annotation but an empty array when every parameter is optional, so
        // callers can tell the two cases apart.
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        if (annotationDef != null) {
            String[] parameters = annotationDef.getParameters();
            List<String> mandatoryParams = new ArrayList<>();
            for (String param : parameters) {
                if (!annotationDef.isOptional(param)) {
                    mandatoryParams.add(param);
                }
            }
            return mandatoryParams.toArray(new String[mandatoryParams.size()]);
        }
        return null;
    }

    /**
     * Retrieve an annotation definition by its name.
     *
     * @param name
     *            the annotation name.
     *
     * @return
     *            the annotation definition, null if not defined.
     */
    @Override
    public DsqlAnnotationDef getAnnotation(String name) {
        return annotationMap.get(name.toLowerCase());
    }

    /**
     * Retrieve the registered annotation names.
     *
     * @return the registered annotation names.
     */
    @Override
    public List<String> getRegisteredAnnotations() {

        // Returns a new list of lower-cased keys in alphabetical order, so it can differ in case
        // from getName().
        return annotationMap.keySet().stream()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Retrieve the registered annotation names for a given annotation type.
     *
     * @param type
     *            the annotation type.
     *
     * @return the registered annotation names.
     */
    @Override
    public List<String> getRegisteredAnnotations(AnnotationType type) {

        // Same ordering and lower-casing as above, restricted to definitions that accept the given
        // type.
        return annotationMap.entrySet().stream().filter(entry -> entry.getValue().isOfType(type))
                .map(entry -> entry.getKey()).sorted().collect(Collectors.toList());
    }

}
