/*
 * Numbers the items of a stream. Each item gets the next value of an index variable, stored on the
 * item, and the stream is then passed to the single child stream function. The counter lives in
 * the context's core variable manager. An optional start value is evaluated and registered there
 * by initializeIndexVariable, which apply runs first unless the parent is a recursive iteration.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IndexFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * Holds the index variable name and the optional start-value expression.
     */
    private IndexVariableNode indexVariableNode;

    public IndexFunction(IndexVariableNode iterVar) {
        indexVariableNode = iterVar;
        // The start-value expression node is the one linked to this function.
        linkToELNode(iterVar.getELNode());
    }

    public ELNode getIndexVariableStartValue() {
        return indexVariableNode.getELNode();
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        String indexVariable = indexVariableNode.getIndexVariable();
        // The start value is evaluated once per apply against the whole stream datum, before any
        // item is numbered. A recursive iteration applies this function to each item and starts
        // the numbering itself, once for the whole traversal.
        if (!(getParent() instanceof AbstractRecursiveIterFunction)) {
            initializeIndexVariable(input);
        }
        // Each item gets the counter's next value in the order the mapping sees it, and the same
        // datum is returned after the index is stored on it.
        MqlStreamDatum indexedStream = input.mqlMap(datum -> {
            checkCanceled();
            int index = getContext().getCoreVariableManager().incrementIndex(indexVariable);
            asStoreDatum(datum).storeValue(indexVariable, index);
            return datum;
        });
        return getChildAsStreamFunction().apply(indexedStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIndex(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("index", buf, indexVariableNode.getIndexVariable());
        if (indexVariableNode.hasStartValue()) {
            print("startIndexValue", buf, indexVariableNode.getELNode());
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        IndexFunction copy = new IndexFunction(indexVariableNode.copy());
        return copy;
    }
    
    /**
     * Evaluates the start expression against datum and registers its integer value as the
     * counter's start. Nothing happens without a start value or when intValue yields null. A value
     * that cannot be read as an integer is logged as an MqlFunctionException, and the counter is
     * left as it was.
     */
    void initializeIndexVariable(MqlDatum datum) {
        if (indexVariableNode.hasStartValue()) {
            Object startIndex = getContext().evalExpr(indexVariableNode.getELNode(),
                    new ExprEvalContext(datum));
            try {
                ExprValue exprValue = getContext().getMqlExprValueFactory().create(startIndex);
                Object intValue = exprValue.intValue();
                if (intValue != null) {
                    getContext().getCoreVariableManager().initializeIndexVarStartValue(
                            indexVariableNode.getIndexVariable(), (Integer)intValue);
                }
            }
            catch(ExprValueException e) {
                MqlFunctionException ex = new MqlFunctionException(
                        Messages.getMessage("MqlFunction.invalidStartIndexValue",startIndex),
                        e);
                getContext().logException(ex);
            }
        }
    }
}
