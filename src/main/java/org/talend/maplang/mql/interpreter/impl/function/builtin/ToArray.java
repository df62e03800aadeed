package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Transform a list of values into a array of values
 */
public class ToArray extends AbstractDsqlFunction {

    public static final String NAME = "toArray";

    /**
     * Constructor.
     */
    public ToArray() {
        super(NAME, 0, new String[] { "any" });
    }

    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // An empty argument list yields an array whose item schema is unknown.
        if(argSchemas.length == 0) { // Should not happen
            return MqlSchemaUtils.buildArrayMqlSchema(MqlSchemaConstants.getUnknownSchema()); // array of unknown 
        }
        // this function builds right the schema.
        return MqlSchemaUtils.buildArrayMqlSchema(argSchemas);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    /**
     * Evaluates every argument node in order and collects the results into an array; the item
     * schema is derived from the nodes before any value is built.
     */
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        ArrayMqlSchema arraySchema = null;
        // With no arguments the array has an unknown item schema and the loop below adds nothing,
        // giving an empty array. Arguments without schema (parsed at run time, as by evalExpr)
        // give an unknown item schema too.
        if(MqlSchemaUtils.buildArrayItemSchemaFromELNodes(argNodes) == null) {
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(MqlSchemaConstants.getUnknownSchema());
        }
        else {
            arraySchema = MqlSchemaUtils.buildArraySchemaFromELNodes(argNodes);
        }
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = datumBuilder.getArrayDatumBuilder(arraySchema, context);
        // The schema attached to the node, when present, types each item; otherwise null is passed
        // to the datum builder.
        for(ELNode argNode : argNodes) {
            // get the schema of the ELNode
            MqlSchema argSchema = (argNode instanceof ELNodeWithMqlSchema) ?
                    ((ELNodeWithMqlSchema)argNode).getMqlSchema() : null;
            // evaluate the ELNode as an ExprValue
            ExprValue exprValue = (ExprValue) argNode.accept((ExprModelVisitor) evalVisitor);
            // if the ExprValue is not a Missing datum, add it to the list
            if(!MissingDatum.isMissingValue(exprValue.getValue()) ) {
                // Missing values are dropped instead of stored, so toArray(a, missing, b) yields
                // two items, not three.
                MqlDatum itemDatum = datumBuilder.newSingleDatum(exprValue.getValue(), argSchema, context);
                arrayBuilder.addItem(itemDatum);
            }
        }
        return arrayBuilder.build().getValue();
    }

    /**
     * Direct calls are rejected because the arguments must be evaluated as nodes through
     * extendedCall.
     */
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }
    
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Zero arguments still declares one "any" type; otherwise one "any" entry is given per
        // argument.
        if(nbrOfArgs==0) {
            return new String[] { "any" };
        }
        return DselArgType.getAnyInArray(nbrOfArgs);
    }
}
