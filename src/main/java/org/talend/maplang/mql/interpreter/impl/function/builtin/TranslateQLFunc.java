package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Translate;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Translate function: "string map":(text,'fromCharacters','toCharacters').
 * 
 * It takes a text string, and for every character in text, searches for corresponding character in 'fromCharacters',
 * and replaces it with the character at the corresponding index in 'toCharacters'. If no character is found in
 * 'fromCharacters', the character is not replaced.
 * 
 * Arguments:
 * 
 * - text: the text to translate with the translate function.
 * 
 * - fromCharacters: the source values in the translation scheme.
 * 
 * - toCharacters: the target values in the translation scheme.
 * 
 * 
 * Result type: the text of the 'text' argument where all translated characters have been replaced by target characters.
 */
public class TranslateQLFunc extends Translate implements QueryLangFunction {

	@Override
	public MqlSchema getResultSchema(MqlSchema... argSchemas) {
		// The result is always a string whatever the argument schemas are, which is why the schema
		// is reported as constant.
		return MqlSchemaConstants.STRING_SCHEMA;
	}

	@Override
	public boolean isResultSchemaConstant() {
		return true;
	}

	@Override
	public boolean isAggregation(ELNode... argNodes) {
		return false;
	}

	@Override
	public boolean needExtendedCall(ELNode... argNodes) {
		return true;
	}

	@Override
	public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
		// Exactly three arguments are required: text, fromCharacters and toCharacters.
		checkNbrOfArguments(argNodes, 3);
		// Evaluates the arguments here instead of letting the EL layer do it, so a missing first
		// argument can short-circuit before the translation runs.
		Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
		// A null array means the text argument was missing; the result is then the missing datum
		// rather than an empty string or an error.
		if (args == null) {
			return MissingDatum.VALUE;
		}
		return call(context.getExprLangContext(), args);
	}

}
