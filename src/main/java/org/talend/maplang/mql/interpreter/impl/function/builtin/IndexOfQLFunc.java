/*
 * Adapts the expression-language indexOf function to the query language. Its result schema is a
 * fixed integer and it is never an aggregation. It evaluates its own argument nodes, so a missing
 * first argument can stop the work before the inherited call runs.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.IndexOf;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IndexOfQLFunc extends IndexOf implements QueryLangFunction {
	
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
    	return MqlSchemaConstants.INTEGER_SCHEMA;
    }
    
    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }
    
    @Override
    public boolean isAggregation(ELNode... argNodes) {
    	return false;
    }	
    
    /**
     * If the first argument is missing, 'indexOf' just returns 'missing';
     * other arguments can be 'missing'.
     */
    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
    	return true;
    }
    
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
    	// Checks the node count against two. The helper returns null instead of an array when the
    	// first argument is missing, and that null becomes MissingDatum.VALUE. So the inherited
    	// call only gets evaluated values, together with the expression-language context.
    	checkNbrOfArguments(argNodes, 2);
    	Object args[] = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
    	if (args == null) {
    		return MissingDatum.VALUE;
    	} else {
    		return call(context.getExprLangContext(), args);
    	}
    }
}
