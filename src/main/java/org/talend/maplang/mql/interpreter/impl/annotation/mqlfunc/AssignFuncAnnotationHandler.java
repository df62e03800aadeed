/*
 * Declares the hooks an annotation can attach to an assignment: a schema-time callback, a field
 * post-process, a target-name rewrite and a record post-process. Most steps pair a boolean need
 * method with the method that does the work. Each takes the interpreter context, the datums
 * involved and the annotation's parameter values by name.
 */
package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;

public interface AssignFuncAnnotationHandler extends AnnotationHandler {

    /**
     * Receives the schema field built for the assign function. The default does nothing, so
     * implementers need not override it.
     */
    default void postMqlSchemaField(InputSchemaContext context, AssignFunction assignFunction, MqlSchemaField mqlSchemaField,
            Map<String, AnnotationParamValue> parameterValues) {
    }

    boolean needPostProcessOnField(MqlInterpreterContext mqlContext, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues);

    MqlDatum postProcessOnField(MqlInterpreterContext mqlContext, MqlDatum output,
            Map<String, AnnotationParamValue> parameterValues);

    /**
     * Narrows the wider signature to the three-argument form by dropping the assign function and
     * source datum and passing targetRecordDatum as the output. An implementer of only the short
     * form therefore still answers here.
     */
    default boolean needPostProcessOnField(MqlInterpreterContext mqlContext, AssignFunction assignFunction,
            MqlDatum inputSrcDatum, MqlDatum targetRecordDatum, Map<String, AnnotationParamValue> parameterValues) {
        return needPostProcessOnField(mqlContext, targetRecordDatum, parameterValues);
    }

    /**
     * Same narrowing for the action: outputRecordDatum is post-processed through the short form
     * and the other datums are ignored.
     */
    default MqlDatum postProcessOnField(MqlInterpreterContext mqlContext, AssignFunction assignFunction,
            MqlDatum outputSrcDatum, MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues) {
        return postProcessOnField(mqlContext, outputRecordDatum, parameterValues);
    }

    boolean needToUpdateTargetFieldName(MqlInterpreterContext mqlContext, MqlDatum outputSrcData,
            MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues, String targetFieldName);

    String updateTargetFieldName(MqlInterpreterContext mqlContext, MqlDatum outputSrcData, MqlDatum outputRecordDatum,
            Map<String, AnnotationParamValue> parameterValues, String targetFieldName);

    boolean needPostProcessOnRecord(MqlInterpreterContext mqlContext, AssignFunction assignFunction,
            MqlDatum inputSrcDatum, MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues);

    /**
     * Unlike needPostProcessOnRecord, this also receives the assigned value as a raw Object beside
     * the datums.
     */
    MqlDatum postProcessOnRecord(MqlInterpreterContext mqlContext, AssignFunction assignFunction, MqlDatum inputSrcDatum,
            Object value, MqlDatum outputRecordDatum, Map<String, AnnotationParamValue> parameterValues);

}
