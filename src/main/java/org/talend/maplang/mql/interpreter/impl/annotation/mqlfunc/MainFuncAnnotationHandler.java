/*
 * Declares two annotation steps, preparation before execution and output adaptation. Each step is
 * a boolean need method paired with a method returning a possibly replaced datum. All four take
 * the interpreter context, one datum and the annotation's parameter values by name.
 */
package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;

public interface MainFuncAnnotationHandler extends AnnotationHandler {

    boolean needToPrepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues);

    MqlDatum prepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues);

    boolean needToAdaptOutput(MqlInterpreterContext context, MqlDatum input, Map<String, AnnotationParamValue> parameterValues);

    MqlDatum adaptOutput(MqlInterpreterContext context, MqlDatum input, Map<String, AnnotationParamValue> parameterValues);

}
