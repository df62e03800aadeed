/*
 * Implements split, which cuts a string at a delimiter into an array of strings. extendedCall
 * evaluates both argument nodes and returns MissingDatum.VALUE when either one is missing or null.
 * Otherwise it builds an array datum item by item with the datum builder from the context's datum
 * configuration. The direct call throws, and the reported result schema is always an array of
 * strings, whatever the argument schemas are.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

public class Split extends AbstractDsqlFunction {

    public static final String NAME = "split";

    public Split() {
        super(NAME, 2, new String[] { "any", "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaUtils.buildArrayMqlSchema(MqlSchemaConstants.STRING_SCHEMA);
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false; // NOSONAR
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true; // NOSONAR
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);

        ExprValue inputExprValue;
        ExprValue delimiterExprValue;
        // Both evaluations share one try, so a missing value in either argument gives
        // MissingDatum.VALUE. If the first evaluation throws, the second is never evaluated.
        try {
            inputExprValue = (ExprValue) argNodes[0].accept(evalVisitor);
            delimiterExprValue = (ExprValue) argNodes[1].accept(evalVisitor);
        } catch (MissingValueException mve) {
            return MissingDatum.VALUE;
        }

        // A null input or a null delimiter is treated like a missing one rather than producing an
        // empty array.
        if (inputExprValue.isNull() || delimiterExprValue.isNull()) {
            return MissingDatum.VALUE;
        }

        // Both arguments are read through stringValue, so the declared "any" argument types reach
        // String.split as text.
        String input = inputExprValue.stringValue();
        String delimiter = delimiterExprValue.stringValue();
        // A new array schema with string items describes what the builder receives, matching the
        // schema that getResultSchema reports.
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(MqlSchemaConstants.STRING_SCHEMA);
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = datumBuilder.getArrayDatumBuilder(arraySchema, context);
        String[] splitted;
        // An empty input or an empty delimiter yields a one-item array holding the input. For
        // example, split("", ",") gives [""] and split("a,b", "") gives ["a,b"].
        if (input.isEmpty() || delimiter.isEmpty()) {
            splitted = new String[] { input };
        } else {
            // String.split reads the delimiter as a regular expression and drops trailing empty
            // strings. "a,b,," split by "," gives ["a", "b"], and "a.b" split by "." gives an
            // empty array because "." matches every character.
            splitted = input.split(delimiter);
        }
        for (String str : splitted) {
            // Each piece becomes a single string datum and is added in split order.
            MqlDatum itemDatum = datumBuilder.newSingleDatum(str, MqlSchemaConstants.STRING_SCHEMA, context);
            arrayBuilder.addItem(itemDatum);
        }

        // The built array datum is unwrapped to its raw value, which is what the evaluator gets
        // back.
        return arrayBuilder.build().getValue();
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct evaluation is refused with a message that names the function.
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }

}
