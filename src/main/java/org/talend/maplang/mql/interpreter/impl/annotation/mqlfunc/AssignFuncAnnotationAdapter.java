/*
 * Supplies do-nothing defaults for every abstract method of AssignFuncAnnotationHandler, so a
 * subclass overrides only the hooks it uses. Each need method answers false. Each action method
 * hands back its record or output datum unchanged, except updateTargetFieldName, which gives null.
 */
package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationAdapter;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;

public class AssignFuncAnnotationAdapter extends AnnotationAdapter implements AssignFuncAnnotationHandler {

    @Override
    public boolean needPostProcessOnField(MqlInterpreterContext context, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues) {
        return false;
    }

    @Override
    public MqlDatum postProcessOnField(MqlInterpreterContext context, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues) {
        // Identity result, so the field datum passes through untouched.
        return output;
    }

    @Override
    public boolean needToUpdateTargetFieldName(MqlInterpreterContext context, MqlDatum input, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues, String targetName) {
        return false;
    }

    @Override
    public String updateTargetFieldName(MqlInterpreterContext context, MqlDatum input, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues, String targetName) {
        // No replacement name is offered. With needToUpdateTargetFieldName answering false, this
        // null is the only default value.
        return null;
    }

    @Override
    public boolean needPostProcessOnRecord(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input,
            MqlDatum output, Map<String, AnnotationParamValue> parameterValues) {
        return false;
    }

    @Override
    public MqlDatum postProcessOnRecord(MqlInterpreterContext context, AssignFunction assignFunction, MqlDatum input,
            Object value, MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues) {
        // Hands back the record datum unchanged, ignoring the input datum and the raw value.
        return outputRecordDatum;
    }
}
