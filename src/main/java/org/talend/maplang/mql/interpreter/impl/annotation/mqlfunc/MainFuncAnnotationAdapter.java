/*
 * Gives no-op defaults for MainFuncAnnotationHandler: both need methods answer false and both
 * action methods return the datum they are given. A subclass overrides just the step it uses.
 */
package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationAdapter;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;

public class MainFuncAnnotationAdapter extends AnnotationAdapter implements MainFuncAnnotationHandler {

    @Override
    public boolean needToPrepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        return false;
    }

    @Override
    public MqlDatum prepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        // Identity result: without an override, the same datum comes back.
        return input;
    }

    @Override
    public boolean needToAdaptOutput(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        return false;
    }

    @Override
    public MqlDatum adaptOutput(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        // Identity again, so the datum passes through unchanged.
        return input;
    }

}
