/*
 * Builds an array from the results of its child functions, each applied to the same input, with
 * mergeType choosing how a result is added. NONE adds each result as one element. UNION_ALL
 * spreads results that are not single items. UNION_ALL_ENTRY builds map entries and spreads
 * results that are maps.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.ArrayNode;

public class ArrayFunction extends AbstractArrayFunction implements MqlSingleFunction {

  private ArrayNode.MergeType mergeType;

  public ArrayFunction(ArrayNode.MergeType mergeType) {
    this.mergeType = mergeType;
  }

  public ArrayNode.MergeType getMergeType() {
    return this.mergeType;
  }

  @Override
  public MqlDatum apply(MqlDatum input) {
    checkCanceled();
    MqlDatumBuilder.ArrayMapDatumBuilder builder =
        getArrayMapDatumBuilder(mergeType == ArrayNode.MergeType.UNION_ALL_ENTRY);
    for (int i = 0; i < getChildrenSize(); i++) {
      if (hasMainFunctionParent()) {
        getContext().enterOutputElement("#" + i);
      }
      try {
        MqlSingleFunction child = getChildAsSingleFunction(i);
        MqlDatum result = child.apply(input);
        switch (mergeType) {
          // e.g. children giving [1,2] and 3 yield [[1,2],3] here, but [1,2,3] under UNION_ALL.
          case NONE:
            builder.addItem(result, getContext().getCurrentOutputElementPath());
            break;
          case UNION_ALL:
            if (isSingleItem(result)) {
              builder.addItem(result, getContext().getCurrentOutputElementPath());
            } else {
              builder.addAllItems(result, getContext().getCurrentOutputElementPath());
            }
            break;
          case UNION_ALL_ENTRY:
            if (result.isMap()) {
              builder.addAllItems(result, getContext().getCurrentOutputElementPath());
            } else {
              builder.addItem(result, getContext().getCurrentOutputElementPath());
            }
            break;
          default:
            throw new MqlFunctionException(Messages.getMessage("ArrayFunction.unsupportedMergeType",
                mergeType));
        }
      } finally {
        // Leaves the "#i" output element even when the child throws, keeping the context's element
        // path in step.
        if (hasMainFunctionParent()) {
          getContext().exitOutputElement();
        }
      }
    }
    return builder.build();
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitArray(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    // Prints the children joined by the merge keyword or by commas, e.g. "array[a UNION ALL b]".
    buf.append("array[");
    for (int i = 0; i < getChildrenSize(); i++) {
      if (i > 0) {
        if (mergeType == ArrayNode.MergeType.UNION_ALL) {
          buf.append(" UNION ALL ");
        } else if (mergeType == ArrayNode.MergeType.UNION_ALL_ENTRY) {
          buf.append(" UNION ALL ENTRY ");
        } else {
          comma(buf);
        }
      }
      getChild(i).print(buf);
    }
    buf.append("]");
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    // The copy carries only the merge type.
    return new ArrayFunction(mergeType);
  }


}
