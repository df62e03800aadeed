package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Built-in arrayCount: the number of items in the array.
 */
public class ArrayCount extends AbstractArrayFunction {

    public static final String NAME = "arrayCount";

    public ArrayCount() {
        super(NAME, RESULT_INT_CLASSES, 1, "array");
    }

    /**
     * Returns a MqlSchema representing the result of this function, based on the arguments MqlSchema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    /**
     * Counts the items in the array and returns the result.
     */
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);

        List<?> arrayAsList = getArrayAsList(context, evalVisitor, argNodes[0]);
        // An absent array counts as 0.
        if (arrayAsList == null) {
            return 0;
        }
        // All items are counted, including null or empty ones.
        return arrayAsList.size();
    }

}
