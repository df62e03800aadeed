package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/**
 * Supplies extra annotation definitions, the class loader used to load their extensions, and two
 * feature switches.
 */
public interface InterpreterConfig {

    List<DsqlAnnotationDef> getExtraAnnotations();

    ClassLoader getAnnotationExtensionClassLoader();

    /**
     * Both switches are on unless an implementation overrides them.
     */
    default boolean isFastPathEnabled() {
        return true;
    }

    default boolean isDummyDatumEnabled() {
        return true;
    }

}
