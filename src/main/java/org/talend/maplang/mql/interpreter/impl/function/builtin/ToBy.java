/*
 * Builds an integer array running from a start value to an end value, used both as the toBy
 * function and as the "x to y by step" operator. Arguments are evaluated here rather than by the
 * caller: eval checks the argument count, evaluates each node through evalArgument, then derives
 * or checks the step before filling an array builder with INTEGER items. The result schema is
 * always an array of integers, whatever the argument schemas are.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * This class defines the following built-in functions:
 * <ul>
 *   <li>[toBy(x, y, step)]: return an array which contains the list of the values
 *   from x to y using the given step</li>
 * </ul>
 */
public class ToBy extends AbstractDsqlFunction implements CustomOpFunction {

    public static final String NAME = "toBy";
    
    private static final String OP_NAME = "TO BY";
    
    /**
     * Indexed by getOperator: position 0 is "to" and position 1 is "by", which matches the binary
     * "x to y" and the ternary "x to y by step" forms.
     */
    public static final String[] OPERATORS = { "to", "by" };
    
    /**
     * Constructor.
     */
    public ToBy() {
        // Accepts two or three arguments: start, end and an optional step.
        super(NAME, 
                2, 3, DselArgType.NUMBER_ARRAY_3);
    }
    
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return createArrayMqlSchema();
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext interpreterContext, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        return eval(interpreterContext, evalVisitor, argNodes);
    }

    public CustomOpFunction.Kind getKind() {
        return CustomOpFunction.Kind.BINARY_TERNARY;
    }

    public String getOperator(int position) {
        return OPERATORS[position];
    }

    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }
    
    /**
     * Evaluates the node at index as an int. A missing value is rethrown with the argument index
     * and the node's range so the error points at that argument. DSL and HPath store failures
     * become an invalid-argument error naming OP_NAME; only a DSLException carries DSL content.
     */
    private Integer evalArgument(MqlInterpreterContext interpreterContext, ExprEvalVisitor evalVisitor, int index, ELNode... argNodes) {
        Integer result = null;
        ELNode argNode = argNodes[index];
        try {
            result = ((ExprValue) argNode.accept((ExprModelVisitor) evalVisitor)).intValue();
        }
        catch(MissingValueException e) { // the argument has no value
            String errorMsg = Messages.getMessage("QueryLangFunction.missingValueInEvalArg", index);
            throw new MissingValueException(errorMsg, e, e.getDslContent(), argNode.getRange());
        }
        catch(DSLException | HPathStoreException e) {
            DslContent content = (e instanceof DSLException) ? ((DSLException)e).getDslContent() : null;
            throw new ExprLangFunctionException(Messages.getMessage("QueryLangFunction.invalidArgument", index, OP_NAME), e, content, argNode.getRange());
        }
        return result;
    }
    
    private Object eval(MqlInterpreterContext interpreterContext, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes);
        MqlDatumBuilder mqlDatumBuilder = interpreterContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = mqlDatumBuilder.getArrayDatumBuilder(createArrayMqlSchema(), interpreterContext);
        // Evaluation of i and j
        Integer i = evalArgument(interpreterContext, evalVisitor, 0, argNodes);
        Integer j = evalArgument(interpreterContext, evalVisitor, 1, argNodes);
        Integer k = null;
        // The step node exists only in the ternary "by" form.
        if(argNodes.length > 2) { // by is specified
            k = evalArgument(interpreterContext, evalVisitor, 2, argNodes);
        }
        // With no step, the step follows the direction of the bounds: toBy(5, 2) gives k = -1 and
        // yields 5, 4, 3, 2.
        if(k == null) {
            // no specified step.
            // 1 if ascending order, -1 if descending order, 0 is i == j
            if(i > j) {
                k = -1;
            }
            else if(i < j) {
                k = 1;
            }
            else {
                k = 0;
            }
        }
        else {
            // A given step must move from i toward j. For example, toBy(1, 5, -1) is rejected
            // because the item would move away from j. When i equals j, any step passes this
            // check.
            if((i > j && k>=0) || (i < j && k<=0)) {
                // wrong step
                throw new ExprLangFunctionException(
                        Messages.getMessage("QueryLangFunction.invalidArguments", OP_NAME));
            }
        }
        // Can build the list
        if (i.intValue() == j.intValue()) {
            // Equal bounds give a one-item array before the loop runs. Here k may be 0, and
            // stepping by 0 would never leave i.
            return arrayDatumBuilder.addItem(mqlDatumBuilder.newSingleDatum(i,
                    MqlSchemaConstants.INTEGER_SCHEMA,
                    interpreterContext)).build().getValue();
        }
        // The direction test picks the stop condition. The last item is the last step that does
        // not pass j: toBy(1, 6, 2) yields 1, 3, 5.
        for (int item = i; ((i < j) ? (item <= j) : (item >= j)) ; item += k) { // step from i towards j
            arrayDatumBuilder.addItem(mqlDatumBuilder.newSingleDatum(item,
                    MqlSchemaConstants.INTEGER_SCHEMA, interpreterContext));
        }
        return arrayDatumBuilder.build().getValue();
    }
    
    /**
     * Builds a new integer-item array schema on each call. It is shared by getResultSchema and the
     * array builder in eval.
     */
    private ArrayMqlSchema createArrayMqlSchema() {
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(MqlSchemaConstants.INTEGER_SCHEMA);
        return arrayMqlSchema;
    }
}
