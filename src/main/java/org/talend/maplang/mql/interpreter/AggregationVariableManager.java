/*
 * Resets the aggregation state an MQL function holds, either all of it or only the entry at one
 * index.
 */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunction;

public interface AggregationVariableManager {

    void reset(MqlFunction<?, ?> mqlFunction);

    void reset(MqlFunction<?, ?> mqlFunction, int index);
}
