/*
 * Carries out a SET on a global variable. The expression is evaluated against the current datum
 * and is either stored whole, when the target is the bare variable, or placed as one item of an
 * array or one entry of a map held in the variable. The key comes from the first predicate or,
 * without predicates, from the integer in the brackets. With no global value yet, a new one-item
 * array or one-entry map is built from the variable's schema; otherwise subclasses merge the value
 * through updateArrayVariable or updateMapVariable. The result is written back to the global
 * variable and returned.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public abstract class AbstractSetFunction extends AbstractVariableFunction {
  /**
   * Target of the SET: a bare variable, or a variable with a bracket index or a predicate.
   */
  protected HPathNodeWithPredicates hpathNodeWithPredicates;

  protected AbstractSetFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates,
      ELNode exprNode) {
    super(variable, exprNode);
    this.hpathNodeWithPredicates = hpathNodeWithPredicates;
    linkToELNode(hpathNodeWithPredicates);
  }

  public HPathNodeWithPredicates getHpathNodeWithPredicates() {
    return this.hpathNodeWithPredicates;
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitSet(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    print(buf, "set");
  }

  protected MqlDatum applySet(MqlDatum datum) {
    // Expressions in the SET, the predicate included, are evaluated against the incoming datum.
    ExprEvalContext exprEvalContext = new ExprEvalContext(datum);
    MqlInterpreterContext context = getContext();
    String variable = getVariable();
    Object value = context.evalExpr(getExprNode(), exprEvalContext);
    MqlSchema variableSchema = getContext().getVariableSchema(variable, null);
    MqlDatum outputMqlDatum = null;
    // A whole value is stored in its MQL form, as the expression gives it (an Avro decimal cannot
    // be read without its schema); an updated array or map is stored as built.
    Object storedValue = value;
    ELNode firstHpath = hpathNodeWithPredicates.getSingleHPathNode();
    // A single VARIABLE node such as "@var" replaces the whole value; any other form sets one
    // item.
    if (hpathNodeWithPredicates.getNbrOfChildren() == 1
        && ELNodeType.VARIABLE.equals(firstHpath.getType())) { // @var="foo"
      outputMqlDatum = newSingleDatum(value, getOutputMqlSchema(value));
    } else {
      // Default implementation
      Object globalValue = context.getGlobalVariableValue(variable);
      // The key is computed before checking for an existing value, so a bad key throws on the
      // first SET as well.
      ExprValue predicateExprValue = getPredicateValue(hpathNodeWithPredicates, exprEvalContext);
      // No global value yet: a fresh container holding only this item is built.
      if (globalValue == null) {
        outputMqlDatum =
            createVariableValue(exprEvalContext, predicateExprValue, value, variable, variableSchema);
      } else {
        outputMqlDatum = updateVariableValue(exprEvalContext, predicateExprValue, globalValue,
            value, variable, variableSchema);
      }
      storedValue = outputMqlDatum.getValue();
    }
    context.storeGlobalVariable(variable, storedValue);
    return outputMqlDatum;
  }

  private ExprValue getPredicateValue(HPathNodeWithPredicates hpathNodeWithPredicates,
      ExprEvalContext exprEvalContext) {
    ExprValue predicateExprValue = null;
    MqlInterpreterContext context = getContext();
    // Without explicit predicates the index comes from the bracket text: a path like "@var[3]"
    // gives 3.
    if (hpathNodeWithPredicates.getPredicatesSize() == 0) { // @var[0]="foo"
      // compute implicit predicate
      String fullPath = hpathNodeWithPredicates.getSingleHPathNode().getImage();
      // Text between the first '[' and the first ']'; e.g. "@var[3]" gives "3" and so the integer
      // 3, while "@var[x]" throws invalidSetKey.
      String index = fullPath.substring(fullPath.indexOf('[') + 1, fullPath.indexOf(']'));
      try {
        predicateExprValue = context.getMqlExprValueFactory().create(Integer.valueOf(index));
      } catch (NumberFormatException e) {
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSetKey", getVariable(), index));
      }
    } else { // @var[@name]="foo"
      // Only the first predicate is evaluated.
      ELNode predicateElNode = hpathNodeWithPredicates.getPredicates().get(0);
      Object predicateValue = context.evalExpr(predicateElNode, exprEvalContext);
      predicateExprValue = context.getMqlExprValueFactory().create(predicateValue);
    }
    // A missing or null key sets no item.
    if (MqlExprValue.isMissing(predicateExprValue) || predicateExprValue.getValue() == null) {
      throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSetKey", getVariable(),
          predicateExprValue.getValue()));
    }
    return predicateExprValue;
  }

  protected MqlDatum createVariableValue(ExprEvalContext exprEvalContext,
      ExprValue predicateExprValue, Object value, String variable, MqlSchema variableSchema) {
    // create new every time:
    if (variableSchema instanceof ArrayMqlSchema) {
      // Only array schemas can take an item. A non-negative integer key builds an array; otherwise
      // a map-entries schema builds a map using the key's string form; anything else throws
      // invalidSetKey.
      ArrayMqlSchema arraySchema = (ArrayMqlSchema) variableSchema;
      MqlDatum valueDatum = newSingleDatum(value, getOutputMqlSchema(value));
      if (predicateExprValue.isInteger() && predicateExprValue.intValue() >= 0) { // ArrayEntries

        return createOutputArray(valueDatum, predicateExprValue.intValue(), arraySchema);
      } else if (arraySchema.isMapEntries()) { // MapEntries
        return createOutputMap(valueDatum, predicateExprValue.stringValue(), arraySchema);
      }
    }
    throw new MqlFunctionException(
        Messages.getMessage("MqlFunction.invalidSetKey", variable, predicateExprValue.getValue()));
  }

  protected MqlDatum createOutputArray(MqlDatum valueDatum, int arrayIndex,
      ArrayMqlSchema arraySchema) {
    MqlInterpreterContext context = getContext();
    MqlDatumBuilder mqlDatumBuilder = context.getDatumConfig().getMqlDatumBuilder();
    MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder =
        mqlDatumBuilder.getArrayDatumBuilder(arraySchema, context);
    // The new array holds the value at arrayIndex; e.g. @var[2]=x puts x at index 2.
    arrayDatumBuilder.setItem(arrayIndex, valueDatum);
    return arrayDatumBuilder.build();

  }

  protected MqlDatum createOutputMap(MqlDatum valueDatum, String entryKey,
      ArrayMqlSchema mapSchema) {
    MqlInterpreterContext context = getContext();
    MqlDatumBuilder mqlDatumBuilder = context.getDatumConfig().getMqlDatumBuilder();
    MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder =
        mqlDatumBuilder.getMapDatumBuilder(mapSchema, context);
    MqlDatumBuilder.RecordDatumBuilder mapEntryBuilder =
        mqlDatumBuilder.getRecordDatumBuilder((RecordMqlSchema) mapSchema.getItemSchema(), context);
    // Builds one map entry as a record with "key" and "value" fields; e.g. @m["a"]=5 gives a map
    // whose single entry has key "a" and value 5. The item schema must be a RecordMqlSchema for
    // the cast above to succeed.
    MqlDatum keyDatum = mqlDatumBuilder.newSingleDatum(entryKey,
        MqlSchemaConstants.STRING_SCHEMA.copy(), context);
    mapEntryBuilder.addField("key", keyDatum,
        new MqlSchemaField("key"));
    mapEntryBuilder.addField("value", valueDatum,
        new MqlSchemaField("value"));
    MqlDatum mapEntryDatum = mapEntryBuilder.build();
    mapDatumBuilder.addItem(mapEntryDatum);
    return mapDatumBuilder.build();
  }

  private MqlDatum updateVariableValue(ExprEvalContext exprEvalContext,
      ExprValue predicateExprValue, Object globalValue, Object value, String variable,
      MqlSchema variableSchema) {
    if (variableSchema instanceof ArrayMqlSchema) {
      ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) variableSchema;
      // A non-negative integer key updates an array only when the schema is not map entries; e.g.
      // key -1 on a plain array schema falls through and throws invalidSetKey.
      if (predicateExprValue.isInteger() && predicateExprValue.intValue() >= 0
          && !arrayMqlSchema.isMapEntries()) { // ArrayEntries update
        // The subclass returns the updated value, which is wrapped with the variable's own schema.
        return newSingleDatum(
            updateArrayVariable(globalValue, value, predicateExprValue.intValue()), variableSchema);
      } else { // MapEntries
        if (arrayMqlSchema.isMapEntries() && arrayMqlSchema.isMapEntries()) {
          return newSingleDatum(
              updateMapVariable(globalValue, predicateExprValue.stringValue(), value),
              variableSchema);
        }
      }
    }
    throw new MqlFunctionException(
        Messages.getMessage("MqlFunction.invalidSetKey", variable, predicateExprValue.getValue()));
  }

  /**
   * Gives the variable's value after setting arrayIndex to value; the result becomes the new
   * global value.
   */
  abstract Object updateArrayVariable(Object globalValue, Object value, int arrayIndex);

  /**
   * Gives the variable's value after setting the entry for entryKey to value; the result becomes
   * the new global value.
   */
  abstract Object updateMapVariable(Object globalValue, String entryKey, Object value);

}
