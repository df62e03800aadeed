/*
 * Supplies the default function builder implementation.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;

public class MqlFunctionBuilderFactory {

    /**
     * Returns a new BaseMqlFunctionBuilder on each call, bound to the given interpreter context.
     */
    public static MqlFunctionBuilder create(MqlInterpreterContext interpreterContext) {
        return new BaseMqlFunctionBuilder(interpreterContext);
    }
}
