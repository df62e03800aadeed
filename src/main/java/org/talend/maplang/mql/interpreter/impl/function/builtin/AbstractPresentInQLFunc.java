/*
 * Implements a two-argument query-language membership test: whether the value of the first
 * argument appears in the second. When the second argument is an array literal, each item
 * expression is evaluated and compared with isEqualTo in turn. Otherwise the second argument is
 * evaluated as a whole, must be a non-null MQL array, and its items are fetched through the
 * context's datum adapter and handed to ArrayContains. A missing left value, an empty array or a
 * non-array right value yields false rather than an error. The plain call always throws, and
 * needExtendedCall returns true.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.AbstractPresentInFunc;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractPresentInQLFunc extends AbstractPresentInFunc implements QueryLangFunction {

    protected AbstractPresentInQLFunc(String name) {
        super(name);
    }

    /**
     * Only the count is checked: exactly two argument nodes are required, and their types are not
     * inspected here.
     */
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
    }

    protected boolean evalMqlContext(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        ExprValue leftValue;
        try {
            // A left operand that cannot be resolved makes the result false instead of raising the
            // exception.
            leftValue = (ExprValue) argNodes[0].accept((ExprModelVisitor) evalVisitor);
        } catch (MissingValueException e) {
            return false;
        }
        
        if (MqlExprValue.isMissing(leftValue)) {
            return false;
        }
        
        // Items are evaluated one at a time and the loop returns on the first match, so later
        // items are never evaluated; for x = 1 in [1, y, 3], y is not evaluated.
        if (argNodes[1].getType() == ELNodeType.ARRAY) {
            List<ELNode> itemNodes = argNodes[1].getChildren();
            if (itemNodes.isEmpty()) {
                return false;
            }

            for (ELNode itemNode : itemNodes) {
                ExprValue itemValue;
                try {
                    itemValue = (ExprValue) itemNode.accept((ExprModelVisitor) evalVisitor);
                } catch (MissingValueException e) {
                    // A missing item is skipped, so the remaining items can still match.
                    continue;
                }
                if (MqlExprValue.isMissing(itemValue)) {
                    continue;
                }

                try {
                    if (leftValue.isEqualTo(itemValue)) {
                        return true;
                    }
                } catch (ExprValueException e) {
                    // values that cannot be compared are treated as not equal
                    continue;
                }
            }

            return false;
        }

        // For a right operand that is not an array literal, the expression is evaluated once to
        // get the whole array value.
        ExprValue rightValue = (ExprValue) argNodes[1].accept((ExprModelVisitor) evalVisitor);
        Object rightRawValue = rightValue.getValue();
        // A null or missing array leaves nothing to search, so the answer is false.
        if (MissingDatum.isMissingValue(rightRawValue) || rightRawValue == null) {
            return false;
        }
        if (!(rightValue instanceof MqlExprValue)) {
            return false;
        }

        MqlExprValue mqlRightValue = (MqlExprValue) rightValue;
        if (!mqlRightValue.isArray()) {
            return false;
        }

        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        List<?> itemsList;
        try {
            // If the raw array cannot be turned into a list, the result is false.
            itemsList = datumAdapter.getArrayAsList(rightRawValue);
        } catch (DSLException e) {
            return false;
        }

        if (itemsList == null || itemsList.isEmpty()) {
            return false;
        }
        
        Object leftRawValue = leftValue.getValue();
        
        // The search is delegated with the item list, both argument nodes and both raw values.
        return ArrayContains.containsValue(context, itemsList, argNodes[1], argNodes[0], leftRawValue, rightRawValue);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The result is boolean whatever the argument schemas are.
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct invocation is rejected; evaluation goes through evalMqlContext instead.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

}
