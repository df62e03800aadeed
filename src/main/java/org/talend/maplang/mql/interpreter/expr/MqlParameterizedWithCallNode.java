/*
 * Call node that holds a MainFunction, the node's result schema and a record schema describing its
 * parameters. The parameters themselves are the node's child nodes.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public class MqlParameterizedWithCallNode extends ParameterizedWithCallNode implements ELNodeWithMqlSchema {

  private MqlSchema mqlSchema;
  private MainFunction function;

  private RecordMqlSchema parametersSchema;

  public MqlParameterizedWithCallNode(String image) {
    super(image);
  }

  public boolean hasFunction() {
    return function != null;
  }

  public MainFunction getFunction() {
    return function;
  }

  public void setFunction(MainFunction function) {
    this.function = function;
  }

  @Override
  public MqlSchema getMqlSchema() {
    return mqlSchema;
  }

  @Override
  public void setMqlSchema(MqlSchema mqlSchema) {
    this.mqlSchema = mqlSchema;
  }

  public boolean hasParameterNodes() {
    return this.hasChildren();
  }

  public ELNode[] getParameterNodes() {
    // Builds a fresh array of the children in order. The array is empty when there are no
    // children.
    ELNode[] paramNodes = new ELNode[this.getNbrOfChildren()];
    for (int i=0; i<paramNodes.length; i++) {
      paramNodes[i] = this.getChild(i);
    }
    return paramNodes;
  }

  public RecordMqlSchema getParametersSchema() {
    return parametersSchema;
  }

  public boolean hasParametersSchema() {
    return parametersSchema != null;
  }

  public void setParametersSchema(RecordMqlSchema parametersSchema) {
    this.parametersSchema = parametersSchema;
  }

  @Override
  protected ELNode selfCopy() {
    // The function is deep-copied and its holder node is pointed at the new node, so the copy's
    // function refers back to the copy rather than the original. Neither schema is carried over.
    MqlParameterizedWithCallNode copy = new MqlParameterizedWithCallNode(getImage());
    if (function != null) {
      MainFunction funcCopy = function.copy();
      copy.setFunction(funcCopy);
      funcCopy.setHolderNode(copy);
    }
    return copy;
  }

}
