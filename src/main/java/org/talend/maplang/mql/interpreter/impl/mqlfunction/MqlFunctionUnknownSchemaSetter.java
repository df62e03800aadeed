/*
 * Walks a function tree and gives functions placeholder UnknownMqlSchema outputs, wrapping a
 * record, array or map-entry array, or nothing at all depending on the function kind. Each
 * expression held by a visited function is scanned for sub-queries, parameterized-with calls and
 * path predicates. Functions found inside those expressions are visited with this same setter, so
 * nested queries are covered too. Pass-through stream steps such as where, limit and orderBy are
 * not assigned a schema here; they only forward the visit to their child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.UnknownMqlSchema;

public class MqlFunctionUnknownSchemaSetter extends AbstractMqlFunctionVisitor<Boolean> {

  public MqlFunctionUnknownSchemaSetter(MqlInterpreterContext interpreterContext) {
    super(interpreterContext);
  }

  /**
   * Entry point for a whole tree; the Boolean results of the visits are discarded.
   */
  public void apply(AbstractMqlFunction mqlFunction) {
    mqlFunction.accept(this);
  }

  /**
   * Each factory call builds a new schema object, so no two functions share a mutable schema
   * instance.
   */
  protected UnknownMqlSchema unknown() {
    return new UnknownMqlSchema();
  }

  protected UnknownMqlSchema unknownRecord() {
    UnknownMqlSchema schema = new UnknownMqlSchema();
    schema.setEncapsulatedSchema(new RecordMqlSchema());
    return schema;
  }

  protected UnknownMqlSchema unknownArray() {
    UnknownMqlSchema schema = new UnknownMqlSchema();
    schema.setEncapsulatedSchema(new ArrayMqlSchema());
    return schema;
  }

  /**
   * A map is modelled as an array schema flagged as holding map entries, wrapped in an unknown
   * schema.
   */
  protected UnknownMqlSchema unknownMap() {
    UnknownMqlSchema schema = new UnknownMqlSchema();
    ArrayMqlSchema mapSchema = new ArrayMqlSchema();
    mapSchema.setMapEntries(true);
    schema.setEncapsulatedSchema(mapSchema);
    return schema;
  }

  /**
   * The record schema is set before any child is visited, so a function with zero children still
   * receives it. Children are visited in index order. Record, array, unionAll and with all go
   * through this path.
   */
  protected Boolean visitChildren(AbstractMqlFunction function) {
    // by default set an unknownRecord() schema
    function.setOutputMqlSchema(unknownRecord());
    for (int i = 0; i < function.getChildrenSize(); i++) {
      AbstractMqlFunction mqlFunc = function.getChild(i);
      mqlFunc.accept(this);
    }
    return true;
  }

  @Override
  public Boolean visitRoot(MainFunction mainFunction) {
    // The root gets a plain unknown schema rather than the record default, and its child is
    // visited directly.
    mainFunction.setOutputMqlSchema(unknown());
    return mainFunction.getSingleChild().accept(this);
  }

  @Override
  public Boolean visitRecord(RecordFunction recordFunction) {
    return visitChildren(recordFunction);
  }

  @Override
  public Boolean visitAssign(AssignFunction assignFunction) {
    assignFunction.setOutputMqlSchema(unknown());
    return assignFunction.getSingleChild().accept(this);
  }

  @Override
  public Boolean visitConditional(ConditionalFunction conditionalFunction) {
    // Every condition expression is scanned before the branches, since conditions may embed
    // sub-queries too.
    for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
      visitELNodeForExternalNodes(conditionNode);
    }
    return visitChildren(conditionalFunction);
  }

  @Override
  public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
    visitELNodeForExternalNodes(exprEvalFunction.getExprNode());
    // An expression function is a leaf here: its expression is scanned, but there are no children
    // to visit.
    exprEvalFunction.setOutputMqlSchema(unknown());
    return true;
  }

  @Override
  public Boolean visitFrom(FromFunction fromFunction) {
    // Only an expression source can embed sub-queries, so other sources are not scanned.
    if (fromFunction.hasExpressionSourceNode()) {
      visitELNodeForExternalNodes(fromFunction.getSourceNode());
    }
    setFromUnknownSchema(fromFunction);
    return visitSingleChild(fromFunction);
  }

  @Override
  public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
    setFromUnknownSchema(fromRecursiveFunction);
    return visitSingleChild(fromRecursiveFunction);
  }

  @Override
  public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
    // A multi-from gets no schema from this visitor; only the source expressions of its iteration
    // parameters are scanned.
    visitELNodeForExternalNodes(multiFromFunction.getIterParam());
    return visitSingleChild(multiFromFunction);
  }

  protected void setFromUnknownSchema(AbstractIterFunction iterFunc) {
    MqlSchema mqlSchema = null;
    // The base class decides whether the iteration is over map entries. If it is, the output is an
    // unknown map-entry array; otherwise it is a plain unknown array.
    if (isMapEntryContext(iterFunc)) {
      mqlSchema = unknownMap();
    } else {
      mqlSchema = unknownArray();
    }
    iterFunc.setOutputMqlSchema(mqlSchema);
  }

  /**
   * Sets no schema on the function itself and just continues with its single child.
   */
  protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
    return function.getSingleChild().accept(this);
  }

  @Override
  public Boolean visitUnnest(UnnestFunction unnestFunction) {
    if (unnestFunction.hasExpressionSourceNode()) {
      visitELNodeForExternalNodes(unnestFunction.getSourceNode());
    }
    return visitStandardStreamFunction(unnestFunction);
  }

  @Override
  public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
    return visitStandardStreamFunction(unnestRecursiveFunction);
  }

  @Override
  public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
    visitELNodeForExternalNodes(multiUnnestFunction.getIterParam());
    return visitSingleChild(multiUnnestFunction);
  }

  @Override
  public Boolean visitIndex(IndexFunction indexFunction) {
    return visitStandardStreamFunction(indexFunction);
  }

  @Override
  public Boolean visitLet(AbstractLetFunction letFunction) {
    visitELNodeForExternalNodes(letFunction.getExprNode());
    // A let with a child acts as a stream step. A childless let returns its value directly at
    // runtime, so it gets a plain unknown schema instead.
    if (letFunction.hasSingleChild()) {
      return visitStandardStreamFunction(letFunction);
    } else {
      letFunction.setOutputMqlSchema(unknown());
      return true;
    }
  }

  @Override
  public Boolean visitSet(AbstractSetFunction setFunction) {
    visitELNodeForExternalNodes(setFunction.getExprNode());
    // Same rule as visitLet: only a set function with no child receives its own unknown schema.
    if (setFunction.hasSingleChild()) {
      return visitStandardStreamFunction(setFunction);
    } else {
      setFunction.setOutputMqlSchema(unknown());
      return true;
    }
  }

  @Override
  public Boolean visitWhere(WhereFunction whereFunction) {
    visitELNodeForExternalNodes(whereFunction.getWhereExprNode());
    return visitStandardStreamFunction(whereFunction);
  }

  @Override
  public Boolean visitJoin(AbstractJoinFunction joinFunction) {
    if (joinFunction.hasExpressionSourceNode()) {
      visitELNodeForExternalNodes(joinFunction.getSourceNode());
    }
    visitELNodeForExternalNodes(joinFunction.getJoinConditionExpr());
    return visitStandardStreamFunction(joinFunction);
  }

  @Override
  public Boolean visitOrderBy(OrderByFunction orderByFunction) {
    visitELNodeForExternalNodes(orderByFunction.getOrderByExpr());
    return visitStandardStreamFunction(orderByFunction);
  }

  @Override
  public Boolean visitMultiOrderBy(MultiOrderByFunction multiOrderByFunction) {
    for (ELNode orderByExpr : multiOrderByFunction.getOrderByExprNodes()) {
      visitELNodeForExternalNodes(orderByExpr);
    }
    return visitStandardStreamFunction(multiOrderByFunction);
  }

  @Override
  public Boolean visitLimit(LimitFunction limitFunction) {
    visitELNodeForExternalNodes(limitFunction.getLimitExprNode());
    return visitStandardStreamFunction(limitFunction);
  }

  @Override
  public Boolean visitOffset(OffsetFunction offsetFunction) {
    visitELNodeForExternalNodes(offsetFunction.getOffsetExprNode());
    return visitStandardStreamFunction(offsetFunction);
  }

  protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
    return visitSingleChild(collectFunction);
  }

  @Override
  public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
    return visitCollect(mapAndCollectFunction);
  }

  @Override
  public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
    return visitCollect(partialAggFunction);
  }

  @Override
  public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
    // Under a group-by, a full aggregation is forwarded like an ordinary stream step; anywhere
    // else it is handled as a collect.
    if (fullAggFunction.getParent() instanceof GroupByCollectFunction) {
      return visitStandardStreamFunction(fullAggFunction);
    } else {
      return visitCollect(fullAggFunction);
    }
  }

  /**
   * Variable expressions, the having clause and order-by expressions are scanned only when
   * present, so absent parts are never touched.
   */
  protected void visitELNodesInGroupByContext(AbstractGroupByCollectFunction groupByFunc) {
    if (groupByFunc.hasVarExprs()) {
      for (ELNode exprNode : groupByFunc.getVarExprNodes()) {
        visitELNodeForExternalNodes(exprNode);
      }
    }
    if (groupByFunc.hasHavingExprNode()) {
      visitELNodeForExternalNodes(groupByFunc.getHavingExprNode());
    }
    if (groupByFunc.hasOrderByNodes()) {
      for (ELNode exprNode : groupByFunc.getOrderByExprNodes()) {
        visitELNodeForExternalNodes(exprNode);
      }
    }
  }

  @Override
  public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
    // Group keys are scanned first, then the shared group-by context expressions, and finally the
    // collect child is visited.
    groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNodeForExternalNodes(e));
    visitELNodesInGroupByContext(groupByFunc);
    return visitCollect(groupByFunc);
  }

  @Override
  public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
    groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNodeForExternalNodes(e));
    visitELNodesInGroupByContext(groupByGroupAsFunc);
    return visitCollect(groupByGroupAsFunc);
  }

  @Override
  public Boolean visitArray(ArrayFunction arrayFunction) {
    return visitChildren(arrayFunction);
  }

  @Override
  public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
    return visitChildren(unionAllFunction);
  }

  @Override
  public Boolean visitWith(WithFunction withFunction) {
    return visitChildren(withFunction);
  }

  @Override
  public Boolean visitIso(IsoFunction isoFunction) {
    // An iso function is neither given a schema nor descended into.
    return true;
  }

  protected void visitELNodeForExternalNodes(IterParam iterParam) {
    // Iteration parameters form a chain through next(). A null start scans nothing, and parameters
    // without an expression source are skipped.
    for (IterParam param = iterParam; param != null; param = param.next()) {
      if (param.hasExpressionSourceNode()) {
        visitELNodeForExternalNodes(param.getSourceNode());
      }
    }
  }

  @Override
  protected void visitELNodeForExternalNodes(ELNode node) {
    // Nodes carrying these tags are not scanned at all, which avoids the full expression walk
    // below.
    if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
      return;
    }

    BaseBooleanExprModelVisitor subQueryVisitor =
        new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
          @Override
          public Boolean visitExternal(ELNode externalNode) {
            if (externalNode instanceof SubQueryELNode) {
              SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
              // The embedded sub-query's function tree is visited by the outer setter, so it
              // receives the same schemas as the enclosing query.
              subQueryELNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);
            } else if (externalNode instanceof HPathNodeWithPredicates) {
              HPathNodeWithPredicates hPathNodeWithPredicates =
                  (HPathNodeWithPredicates) externalNode;
              List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
              for (ELNode predicate : predicates) {
                // Predicates are walked with this inner visitor, so sub-queries and calls nested
                // inside path predicates are found as well.
                predicate.accept(this);
              }
            } else if (externalNode instanceof MqlParameterizedWithCallNode) {
              MqlParameterizedWithCallNode paramWithCallNode =
                  (MqlParameterizedWithCallNode) externalNode;
              paramWithCallNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);
            }
            // After handling the recognised node kinds, the result is taken from the base
            // visitor's own handling of the external node.
            return super.visitExternal(externalNode);
          }
        };
    // The cast picks the ExprModelVisitor overload of accept for the anonymous visitor.
    node.accept((ExprModelVisitor) subQueryVisitor);
  }

}
