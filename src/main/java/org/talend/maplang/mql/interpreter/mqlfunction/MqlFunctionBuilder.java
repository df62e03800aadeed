/*
 * Declares how a parsed script node or query node becomes a single datum-to-datum function,
 * reporting progress to a monitor.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;

public interface MqlFunctionBuilder {

    MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor progressMonitor);

    MqlSingleFunction build(QueryNode queryNode, ProgressMonitor progressMonitor);

}
