/*
 * Drops the leading items of a stream by a count evaluated from the offset expression, and hands
 * the rest to the single child stream function. The offset is evaluated against the input stream
 * through MqlFunctionUtils. A null result means there is no offset, and the stream reaches the
 * child unchanged.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An Offset function has an offset expression, which is used to evaluate the index of stream to start slicing. This
 * function slices the input stream into a new stream.
 */
public class OffsetFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode offsetExprNode;

    public OffsetFunction(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
    }

    public ELNode getOffsetExprNode() {
        return offsetExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum offsetStream = mqlStreamDatum;
        Long offsetValue = MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode, mqlStreamDatum);
        if (offsetValue != null) {
            // For an offset of 2 over items a, b, c, d, the child is given c, d.
            offsetStream = mqlStreamDatum.skip(offsetValue);
        }
        return getChildAsStreamFunction().apply(offsetStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);

        // Skipping leaves each item's shape intact, so the child is given exactly the schema set
        // on this function.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOffset(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("offset", buf, offsetExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        OffsetFunction copy = new OffsetFunction(copy(offsetExprNode));
        return copy;
    }
}
