/*
 * Evaluates the single child function for one named target field and, when annotation nodes are
 * attached, runs their handlers over the child's result. apply first prepares the annotations
 * against the current input, then gets the child's output, then lets each enabled handler that
 * asks for it rewrite that output. Handlers are chained, so each sees the result of the ones
 * handled before it. The annotation evaluator is created once, lazily, and shared by both setup
 * paths and the evaluation loop.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Map;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

public class AssignFunction extends AbstractMqlFunction implements MqlSingleFunction {
    private String targetName;
    private Range range;
    private Range targetFieldRange;

    /**
     * Created on the first call to getAnnotationEvaluator with the context current at that moment;
     * a later context change is not picked up by it.
     */
    private AnnotationEvaluator<AssignFuncAnnotationHandler> annotationEvaluator;

    public AssignFunction(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setTargetFieldRange(Range targetFieldRange) {
        this.targetFieldRange = targetFieldRange;
    }

    public Range getTargetFieldRange() {
        return this.targetFieldRange;
    }

    public void setupAnnotations() {
        // Uses the same setup routine as apply, but with no input datum and the flag false instead
        // of the input and true.
        setupAnnotations(null, getAnnotationEvaluator(), false);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        if (hasAnnotationNodes()) {
            AnnotationEvaluator<AssignFuncAnnotationHandler> evaluator = getAnnotationEvaluator();
            setupAnnotations(input, evaluator, true);

            // Setup runs before the child, so it sees this input first; the child's output is then
            // the starting value for the handler loop below.
            MqlDatum outputDatum = getChildAsSingleFunction().apply(input);

            // Handle annotations on evaluated field in reverse order.
            for (int i = getAnnotationSize() - 1; i >= 0; i--) {
                MqlAnnotationNode annotation = getAnnotation(i);
                if (evaluator.isEnabled(annotation)) {
                    Map<String, AnnotationParamValue> parameterValues = evaluator.getParameterValues(annotation);
                    AssignFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotation);

                    // Handlers are chained: with annotations A then B, B's handler runs first and
                    // A's receives B's output. A missing handler or a false needPostProcessOnField
                    // leaves the value unchanged.
                    if (annotationHandler != null
                            && annotationHandler.needPostProcessOnField(getContext(), this, input, outputDatum, parameterValues)) {
                        outputDatum = annotationHandler.postProcessOnField(getContext(), this, input, outputDatum,
                                parameterValues);
                    }
                }
            }
            return outputDatum;
        } else {
            // Without annotations no evaluator is created and the child's result is returned as
            // is.
            return getChildAsSingleFunction().apply(input);
        }
    }

    public AnnotationEvaluator<AssignFuncAnnotationHandler> getAnnotationEvaluator() {
        if (annotationEvaluator == null) {
            annotationEvaluator = new AnnotationEvaluator<>(getContext(), AssignFuncAnnotationHandler.class);
        }
        return annotationEvaluator;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitAssign(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("assign", buf, targetName);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        AssignFunction copy = new AssignFunction(targetName);
        // Both ranges are copied into the new instance; annotations are copied only when present.
        copy.setRange(copy(range));
        copy.setTargetFieldRange(copy(targetFieldRange));
        if (hasAnnotationNodes()) {
            copyAnnotations(copy);
        }
        return copy;
    }
}
