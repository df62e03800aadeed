/*
 * Builds one output record datum from one input datum. On its first apply it turns its children
 * into an ordered list of appliers. An assignment child evaluates a value and adds a field. A let
 * or set child runs only for its effect on variables. When assignAll is set, fields are first
 * copied from the input record, using the output schema or, if there is none, the input schema.
 * Assignment annotations may rename the target field or queue a task that post-processes the
 * record once it is built. A dummy input that yields no field gives a missing datum instead of an
 * empty record.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public class RecordFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * One step per child, run in child order against the same builder; the returned flag says
     * whether a field was added, and apply uses it to decide whether the record stayed empty.
     */
    @FunctionalInterface
    private interface RecordChildApplier {

        /**
         * @param input the input mql datum
         * @param recordBuilder the record datum builder
         * @param outputRecordSchema the output record schema
         * @return true if the record has modification, otherwise false.
         */
        boolean apply(final MqlDatum input, final MqlDatumBuilder.RecordDatumBuilder recordBuilder,
                final RecordMqlSchema outputRecordSchema);

    }

    /**
     * Pairs an assignment with the annotation whose handler asked to post-process the finished
     * record, so the handler and its parameters can be looked up again after build.
     */
    private static class PostProcessOnRecordTask {

        private AssignFunction assignFunction;

        private MqlAnnotationNode annotation;

        public PostProcessOnRecordTask(AssignFunction assignFunction, MqlAnnotationNode annotation) {
            this.assignFunction = assignFunction;
            this.annotation = annotation;
        }

        public AssignFunction getAssignFunction() {
            return assignFunction;
        }

        public MqlAnnotationNode getAnnotation() {
            return annotation;
        }
    }

    /** Range of characters in the mql file. */
    private Range range;

    /**
     * When true, apply copies the input record's fields before running any child, as in a
     * select-all.
     */
    private boolean assignAll;

    /**
     * Built once, lazily, on the first apply, so it reflects the children present at that time; a
     * child that is not an assign, let or set function gets no applier and is skipped.
     */
    private List<RecordChildApplier> orderedChildren;

    /**
     * Created lazily by the assignment appliers and cleared at the start of every apply's child
     * pass, so it only holds tasks queued for the record being built.
     */
    private  List<PostProcessOnRecordTask> postProcessOnRecordTasks;

    private void buildOrderedChildList() {
        final int size = getChildrenSize();
        orderedChildren = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            AbstractMqlFunction child = getChild(i);
            if (child instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) child;
                orderedChildren.add((input, recordBuilder, outputRecordSchema) -> {
                    MqlDatum value = null;
                    try {
                        // The output element is entered only under a main function parent; the
                        // finally block exits it even when the assignment throws, so enter and
                        // exit calls stay paired.
                        if (hasMainFunctionParent()) {
                            getContext().enterOutputElement(assignFunc.getTargetName());
                        }
                        value = assignFunc.apply(input);
                    } finally {
                        if (hasMainFunctionParent()) {
                            getContext().exitOutputElement();
                        }
                    }
                    // Returning false here means a missing value does not count toward making the
                    // record non-empty.
                    if (MissingDatum.isMissingDatum(value)) {
                        // Do not add a field when the assignment path is missing
                        return false;
                    }
                    String fieldName = assignFunc.getTargetName();
                    // The schema field is null when there is no output schema or the schema lacks
                    // this name; it is passed to the builder either way.
                    MqlSchemaField schemaField = outputRecordSchema != null ? outputRecordSchema.getField(fieldName) : null;
                    boolean newName = false;
                    if (assignFunc.hasAnnotationNodes()) {
                        List<MqlAnnotationNode> annotationNodes = assignFunc.getAnnotationNodes();
                        @SuppressWarnings("unchecked")
                        AnnotationEvaluator<AssignFuncAnnotationHandler> evaluator = assignFunc.getAnnotationEvaluator();
                        for (MqlAnnotationNode annotation : annotationNodes) {
                            // Disabled annotations are skipped. Each enabled handler receives the
                            // field name as left by earlier handlers, so renames chain in
                            // annotation order.
                            if (evaluator.isEnabled(annotation)) {
                                Map<String, AnnotationParamValue> parameterValues = evaluator.getParameterValues(annotation);
                                AssignFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotation);
                                if (annotationHandler != null) {
                                    if (annotationHandler.needToUpdateTargetFieldName(getContext(), input, value, parameterValues, fieldName)) {
                                        fieldName = annotationHandler.updateTargetFieldName(getContext(), input, value, parameterValues, fieldName);
                                        newName = true;
                                    }
                                    if (annotationHandler.needPostProcessOnRecord(getContext(), assignFunc, input, value, parameterValues)) {
                                        if (postProcessOnRecordTasks == null) {
                                            postProcessOnRecordTasks = new ArrayList<>();
                                        }
                                        postProcessOnRecordTasks.add(new PostProcessOnRecordTask(assignFunc, annotation));
                                    }
                                }
                            }
                        }
                    }
                    // Only a renamed field uses the four-argument addField, with the rename flag
                    // set to true.
                    if (newName) {
                        recordBuilder.addField(fieldName, value, schemaField, newName);
                    } else {
                        recordBuilder.addField(fieldName, value, schemaField);
                    }
                    return true;
                });
            } else if (child instanceof LetSingleFunction) {
                LetSingleFunction letFunc = (LetSingleFunction) child;
                orderedChildren.add((input, recordBuilder, outputRecordSchema) -> {
                    // A let inside a record cannot hold an aggregation expression; it adds no
                    // field, so it always returns false.
                    if (MqlFunctionUtils.isAggregationContext(getContext(), letFunc.getExprNode())) {
                        throw new MqlFunctionException(
                                Messages.getMessage("MqlFunction.unsupportedAggregationFunctionInLetSetBlock"));
                    }
                    letFunc.apply(input);
                    return false;
                });
            } else if (child instanceof SetSingleFunction) {
                SetSingleFunction setFunc = (SetSingleFunction) child;
                orderedChildren.add((input, recordBuilder, outputRecordSchema) -> {
                    // Same rule as for let: an aggregation expression throws, and a set never adds
                    // a field.
                    if (MqlFunctionUtils.isAggregationContext(getContext(), setFunc.getExprNode())) {
                        throw new MqlFunctionException(
                                Messages.getMessage("MqlFunction.unsupportedAggregationFunctionInLetSetBlock"));
                    }
                    setFunc.apply(input);
                    return false;
                });
            }
        }
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public boolean isAssignAll() {
        return assignAll;
    }

    public void setAssignAll(boolean assignAll) {
        this.assignAll = assignAll;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        if (orderedChildren == null) {
            buildOrderedChildList();
        }
        RecordMqlSchema outputRecordSchema = getOutputRecordMqlSchema();
        MqlDatumBuilder.RecordDatumBuilder recordBuilder = getMqlDatumBuilder().getRecordDatumBuilder(outputRecordSchema, getContext());
        boolean emptyRecord = true;
        if (isAssignAll()) {
            // Select-all needs the datum adapter to see the input value as a record; anything else
            // throws MqlDatumException.
            if (!getContext().getDatumConfig().getDatumAdapter().isRecord(input.getValue())) {
                throw new MqlDatumException(Messages.getMessage("MqlFunction.invalidInputForSelectAll"));
            }
            List<MqlSchemaField> fields = null;
            // With no output schema and an input datum without a schema, fields stays null and
            // nothing is copied.
            if (outputRecordSchema == null) {
                // Copy all input record fields
                if (input.hasMqlSchema()) {
                    RecordMqlSchema inputRecordSchema = (RecordMqlSchema) input.getMqlSchema();
                    fields = inputRecordSchema.getFields();
                }
            } else {
                // select *, add, remove, ...
                fields = outputRecordSchema.getFields();
            }
            if (fields != null) {
                if (populateRecord(recordBuilder, input.getValue(), fields)) {
                    emptyRecord = false;
                }
            }
        }
        // Clearing here keeps tasks queued for the previous record from running on this one.
        if (postProcessOnRecordTasks != null) {
            postProcessOnRecordTasks.clear();
        }
        // Children run after the select-all copy, so their fields are added to the builder after
        // the copied ones.
        for (RecordChildApplier applier : orderedChildren) {
            if (applier.apply(input, recordBuilder, outputRecordSchema)) {
                emptyRecord = false;
            }
        }
        // For example, a dummy input where every assignment yields a missing value returns
        // missing; a non-dummy input with no fields still gets an empty record built.
        if (emptyRecord && MqlDatumUtils.isDummyDatum(input)) {
            // No field has been set in this record and the current datum is a dummy datum.
            return missingDatum();
        }
        MqlDatum outputRecordDatum = recordBuilder.build();
        // Tasks run in queue order, and each receives the record returned by the previous one. The
        // field value handed to the handler is read from the built record under the assignment's
        // target name, with null as the default.
        if (postProcessOnRecordTasks != null && !postProcessOnRecordTasks.isEmpty()) {
            for (PostProcessOnRecordTask task : postProcessOnRecordTasks) {
                AssignFunction assignFunction = task.getAssignFunction();
                MqlAnnotationNode annotation = task.getAnnotation();
                Map<String, AnnotationParamValue> parameterValues = assignFunction.getAnnotationEvaluator().getParameterValues(annotation);
                AssignFuncAnnotationHandler annotationHandler = (AssignFuncAnnotationHandler) assignFunction.getAnnotationEvaluator().getAnnotationHandler(annotation);
                Object value = getContext().getDatumConfig().getDatumAdapter().getRecordFieldValue(outputRecordDatum.getValue(), assignFunction.getTargetName(), null);
                outputRecordDatum = annotationHandler.postProcessOnRecord(getContext(), assignFunction, input, value, outputRecordDatum, parameterValues);
            }
        }
        return outputRecordDatum;
    }

    /**
     * Adds each schema field whose input value can be read and is neither missing nor an error,
     * and returns true if at least one was added. For example, with fields a, b and c, where b is
     * absent (the adapter throws) and c holds an error value, only a is added and the result is
     * true.
     */
    protected boolean populateRecord(MqlDatumBuilder.RecordDatumBuilder recordBuilder, Object value, List<MqlSchemaField> fields) {
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        boolean populated = false;
        for (MqlSchemaField field : fields) {
            final String fieldName = field.getName();
            Object inputFieldValue = null;
            try {
                // No default value for the field.
                inputFieldValue = datumAdapter.getRecordFieldValue(value, fieldName, null);
            } catch (MqlDatumException e) {
                // Absent field, just ignored.
                continue;
            }
            if (!MissingDatum.isMissingValue(inputFieldValue) && !ErrorDatum.isErrorValue(inputFieldValue)) {
                MqlDatum fieldDatum = newSingleDatum(inputFieldValue, field.getSchema());
                recordBuilder.addField(fieldName, fieldDatum, field);
                populated = true;
            }
        }
        return populated;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitRecord(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Prints as record{*, child1, child2}; a comma precedes every child except the first,
        // unless the star comes before it.
        buf.append("record{");
        if (isAssignAll()) {
            buf.append("*");
        }
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0 || isAssignAll()) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        buf.append("}");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Only range and assignAll are set; the copy's ordered child list and task list start null
        // and are built on its own first apply.
        RecordFunction copy = new RecordFunction();
        copy.setRange(copy(range));
        copy.setAssignAll(assignAll);
        return copy;
    }

}
