/*
 * Computes one AggregationContext for a piece of an MQL parse tree by walking it top-down. The
 * walk goes through blocks, arrays, assignments with optional conditional branches, assignment
 * contents, expressions and variables, down to their EL nodes. Each EL node's context is looked up
 * through MqlFunctionUtils, using the interpreter context held by the evaluator. The contexts of
 * sibling parts are combined pairwise with merge, where null stands for nothing found yet. Block,
 * array and content walks fall back to NONE when nothing is found, while a conditional-assign
 * holder can return null.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionUtils;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignAllNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.MqlNode;

public class MqlAggregationContextEvaluator {

  /**
   * Handed to MqlFunctionUtils on every EL-node lookup; it is set once, by the constructor.
   */
  private MqlInterpreterContext interpreterContext;

  public MqlAggregationContextEvaluator(MqlInterpreterContext interpreterContext) {
    this.interpreterContext = interpreterContext;
  }

  /**
   * A null first argument acts as the empty start of a fold, so the second is returned as is, even
   * if it is also null; otherwise combining is left to AggregationContext.merge, called as
   * first.merge(second).
   */
  public AggregationContext merge(AggregationContext aggCtx1, AggregationContext aggCtx2) {
    if (aggCtx1 == null) {
      return aggCtx2;
    }
    return aggCtx1.merge(aggCtx2);
  }

  public AggregationContext getAggregationContext(BlockNode blockNode) {
    AggregationContext aggregationContext = null;

    List<MqlNode> mqlNodes = blockNode.getMqlNodes();
    // Statements are folded in order; node kinds other than the three tested below contribute
    // nothing.
    for (MqlNode mqlNode : mqlNodes) {
      AggregationContext aggCtx = null;

      // AssignAllNode is tested before AssignNode, so it always contributes NONE whatever its
      // content, and its content is never walked.
      if (mqlNode instanceof AssignAllNode) {
        aggCtx = AggregationContext.NONE;
      } else if (mqlNode instanceof AssignNode) {
        aggCtx = getAggregationContext((AssignNode) mqlNode);
      } else if (mqlNode instanceof AbstractVariableNode) {
        aggCtx = getAggregationContext((AbstractVariableNode) mqlNode);
      }

      // A null result, such as from an assignment with neither conditional branches nor content,
      // is skipped rather than merged.
      if (aggCtx != null) {
        aggregationContext = merge(aggregationContext, aggCtx);
      }

    }

    // An empty block, or one where no statement gave a context, yields NONE rather than null.
    if (aggregationContext == null) {
      return AggregationContext.NONE;
    }
    return aggregationContext;
  }

  public AggregationContext getAggregationContext(ArrayNode arrayNode) {
    AggregationContext aggregationContext = null;

    // Items are merged in index order; with zero items the loop never runs and NONE is returned
    // below.
    for (int i = 0; i < arrayNode.getSize(); i++) {
      ArrayItemNode itemNode = arrayNode.getItemNode(i);

      AggregationContext aggCtx = getAggregationContext(itemNode);
      aggregationContext = merge(aggregationContext, aggCtx);
    }

    return aggregationContext == null ? AggregationContext.NONE : aggregationContext;
  }

  public AggregationContext getAggregationContext(AssignNode assignNode) {
    // The cast only picks the ConditionalAssignHolder overload; without it the call would resolve
    // to this same method and recurse forever.
    return getAggregationContext((ConditionalAssignHolder) assignNode);
  }

  public AggregationContext getAggregationContext(ConditionalAssignHolder condAssignHolder) {
    AggregationContext aggregationContext = null;

    // Conditional branches are merged first, in list order, then the unconditional content; with
    // neither present the method returns null, which the block walk skips.
    if (condAssignHolder.hasConditionalAssignContentNodes()) {
      List<ConditionalAssignContentNode> nodes = condAssignHolder.getConditionalAssignContentNodes();
      for (ConditionalAssignContentNode node : nodes) {
        AggregationContext aggCtx = getAggregationContext(node);
        aggregationContext = merge(aggregationContext, aggCtx);
      }
    }

    if (condAssignHolder.hasAssignContentNode()) {
      AggregationContext aggCtx = getAggregationContext(condAssignHolder.getAssignContentNode());
      aggregationContext = merge(aggregationContext, aggCtx);
    }

    return aggregationContext;
  }

  public AggregationContext getAggregationContext(AssignContentNode assignContentNode) {
    // Only the first kind present is used, checked as expression, then block, then array; content
    // with none of them counts as NONE.
    if (assignContentNode.hasExpressionNode()) {
      return getAggregationContext(assignContentNode.getExpressionNode());
    } else if (assignContentNode.hasBlockNode()) {
      return getAggregationContext(assignContentNode.getBlockNode());
    } else if (assignContentNode.hasArrayNode()) {
      return getAggregationContext(assignContentNode.getArrayNode());
    }

    return AggregationContext.NONE;
  }

  public AggregationContext getAggregationContext(ExpressionNode expressionNode) {
    return getAggregationContext(expressionNode.getELNode());
  }

  public AggregationContext getAggregationContext(AbstractVariableNode variableNode) {
    return getAggregationContext(variableNode.getELNode());
  }

  /**
   * Both EL-node helpers delegate to MqlFunctionUtils, passing the evaluator's interpreter context
   * along with the node.
   */
  protected boolean isAggregationContext(ELNode elNode) {
    return MqlFunctionUtils.isAggregationContext(interpreterContext, elNode);
  }

  protected AggregationContext getAggregationContext(ELNode elNode) {
    return MqlFunctionUtils.getAggregationContext(interpreterContext, elNode);
  }

}
