/*
 * Contract for an annotation handler: one method decides, from the interpreter context and the
 * parameter values keyed by name, whether validation is needed, and the other performs that
 * validation.
 */
package org.talend.maplang.mql.interpreter.annotation;

import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

public interface AnnotationHandler {

    public boolean needToValidateParameters(MqlInterpreterContext context,
            Map<String, AnnotationParamValue> parameterValues);

    public void validateParameters(MqlInterpreterContext context,
            Map<String, AnnotationParamValue> parameterValues);

}
