package org.talend.maplang.mql.interpreter.annotation;

import java.util.List;

import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public interface DsqlAnnotationRegistry extends DsqlAnnotations {

    /**
     * The config can add extra annotation definitions and supply the class loader used to load
     * annotation extensions.
     */
    void setup(InterpreterConfig interpreterConfig);

    DsqlAnnotationDef getAnnotation(String annotation);

    /**
     * @return list of registered annotations
     */
    List<String> getRegisteredAnnotations();

    /**
     * @return list of registered annotations of given type
     */
    List<String> getRegisteredAnnotations(AnnotationType type);

}
