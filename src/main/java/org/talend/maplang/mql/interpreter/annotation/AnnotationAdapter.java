/*
 * Default annotation handler that reports that parameters never need validation and whose
 * validation method does nothing, so a subclass can override either method on its own.
 */
package org.talend.maplang.mql.interpreter.annotation;

import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

public class AnnotationAdapter implements AnnotationHandler {

    @Override
    public boolean needToValidateParameters(MqlInterpreterContext context,
            Map<String, AnnotationParamValue> parameterValues) {
        return false;
    }

    @Override
    public void validateParameters(MqlInterpreterContext context,
            Map<String, AnnotationParamValue> parameterValues) {
    }

}
