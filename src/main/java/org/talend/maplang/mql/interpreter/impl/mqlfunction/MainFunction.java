/*
 * Runs the root of a query on one input datum in three stages. First, enabled annotation handlers
 * may replace the input. Then the single child computes the result. Finally, for a top-level query
 * only, enabled handlers may adapt the output before a missing result becomes a null datum.
 * Sub-query and parameterized-with state come from callers through setters and is kept in copies.
 * The annotation evaluator is built lazily from the context and reused for both annotation passes.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.MainFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * The root of a mlf declaration. Because we assume that the input is a single input, the output is
 * also considered as single, therefore {@link MainFunction} class implements the
 * {@link MqlSingleFunction} interface exclusively.
 */
public class MainFunction extends AbstractMqlFunction implements MqlSingleFunction {

  /**
   * When this flag or isParameterizedWith is true, apply skips output adaptation and returns a
   * missing result unchanged.
   */
  private boolean isSubQuery = false;

  private boolean isParameterizedWith = false;

  /**
   * Only applicable to parameterized with sub query defined by sub query expression, identify the
   * storage holder (relative path compared to the outer query result root) of the required sub
   * query result in outer query result for later usage.
   */
  private ELNode holderNode;

  /**
   * Only applicable to parameterized with sub query defined by 'parameterizedWith' keyword
   */
  private String parameterizedWithName;

  /**
   * Null until getAnnotationEvaluator first runs, so it is created against whatever context is set
   * at that moment.
   */
  private AnnotationEvaluator<MainFuncAnnotationHandler> annotationEvaluator;

  public boolean hasHolderNode() {
    return holderNode != null;
  }

  public ELNode getHolderNode() {
    return holderNode;
  }

  public void setHolderNode(ELNode holderNode) {
    this.holderNode = holderNode;
  }

  @Override
  public MqlDatum apply(MqlDatum datum) {
    checkCanceled();

    MqlDatum inputDatum = datum;

    if (hasAnnotationNodes()) {
      AnnotationEvaluator<MainFuncAnnotationHandler> evaluator = getAnnotationEvaluator();
      // Annotations are set up against the original input before any handler gets to replace it.
      setupAnnotations(inputDatum, evaluator, true);
      for (int i = 0; i < getAnnotationSize(); i++) {
        MqlAnnotationNode annotation = getAnnotation(i);
        if (evaluator.isEnabled(annotation)) {
          Map<String, AnnotationParamValue> parameterValues =
              evaluator.getParameterValues(annotation);
          MainFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotation);
          // Handlers are chained: each one sees the datum produced by the previous enabled
          // handler. With annotations A then B, B decides and prepares based on A's output.
          if (annotationHandler != null
              && annotationHandler.needToPrepareBeforeExecution(getContext(), inputDatum,
                  parameterValues)) {
            inputDatum =
                annotationHandler.prepareBeforeExecution(getContext(), inputDatum, parameterValues);
          }
        }
      }
    }

    MqlDatum outputDatum = getChildAsSingleFunction().apply(inputDatum);

    if (!isSubQuery() && !isParameterizedWith()) {
      if (hasAnnotationNodes()) {
        AnnotationEvaluator<MainFuncAnnotationHandler> evaluator = getAnnotationEvaluator();
        // Output adaptation walks the annotations backwards, so handlers unwind like nested
        // wrappers. With three annotations, preparation runs 0, 1, 2 and adaptation runs 2, 1, 0.
        for (int i = getAnnotationSize() - 1; i >= 0; i--) {
          MqlAnnotationNode annotation = getAnnotation(i);
          if (evaluator.isEnabled(annotation)) {
            Map<String, AnnotationParamValue> parameterValues =
                evaluator.getParameterValues(annotation);
            MainFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotation);
            if (annotationHandler != null
                && annotationHandler.needToAdaptOutput(getContext(), outputDatum, parameterValues)) {
              outputDatum =
                  annotationHandler.adaptOutput(getContext(), outputDatum, parameterValues);
            }
          }
        }
      }
      // Only the top-level run turns a missing result into a null datum; nested runs receive
      // MissingDatum as produced.
      return MissingDatum.isMissingDatum(outputDatum) ? nullDatum() : outputDatum;
    } else {
      return outputDatum;
    }
  }

  protected AnnotationEvaluator<MainFuncAnnotationHandler> getAnnotationEvaluator() {
    // Cached after creation, so both the preparation loop and the adaptation loop in apply use the
    // same evaluator.
    if (this.annotationEvaluator == null) {
      this.annotationEvaluator =
          new AnnotationEvaluator<>(getContext(), MainFuncAnnotationHandler.class);
    }
    return this.annotationEvaluator;
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitRoot(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    print("main", buf);
  }

  public boolean isSubQuery() {
    return isSubQuery;
  }

  public void setSubQuery(boolean isSubQuery) {
    this.isSubQuery = isSubQuery;
  }

  public boolean isParameterizedWith() {
    return isParameterizedWith;
  }

  public String getParameterizedWithName() {
    return parameterizedWithName;
  }

  public void setParameterizedWith(boolean paramWith, String name) {
    // The name is stored even when the flag is false, and the two are always set together.
    this.isParameterizedWith = paramWith;
    this.parameterizedWithName = name;
  }

  /**
   * doCopy sets only the sub-query flag and parameterized-with state; the remaining copy work is
   * left to finalizeCopy. The return type stays MainFunction so callers need no cast.
   */
  public MainFunction copy() {
    MainFunction copy = doCopy();
    finalizeCopy(copy);
    return copy;
  }

  @Override
  protected MainFunction doCopy() {
    MainFunction copy = new MainFunction();
    copy.setSubQuery(isSubQuery);
    copy.setParameterizedWith(isParameterizedWith, parameterizedWithName);
    return copy;
  }
}
