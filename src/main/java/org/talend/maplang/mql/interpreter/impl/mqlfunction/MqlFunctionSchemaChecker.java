/*
 * Checks an MQL function tree against a target output schema, recording on each function the
 * output schema it must produce. It is a visitor: currentMqlSchema holds the schema the visited
 * function must produce. Record fields, array items and collects narrow it through updateCurrent,
 * and restoreCurrent undoes that through mqlSchemaStack; these calls must balance, so most sit in
 * try/finally. In parallel, inputSchemaContext tracks what expressions can see; from, unnest, join
 * and group-by replace it, and callers put back a saved copy after children or alternatives.
 * Choice targets are handled by trying alternatives in order and catching MqlSchemaException, with
 * a second pass that allows primitive compatibility.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.InputRootSchemaContext;

/**
 * Checks that the output produced by an MQL function tree is compatible with a target output schema.
 * <p>
 * This class is used to:
 * <ul>
 * <li>verify record fields and expressions against the output schema</li>
 * <li>verify schema on choice</li>
 * </ul>
 *
 */
public class MqlFunctionSchemaChecker extends AbstractMqlFunctionVisitor<Boolean> {

	/**
	 * Input scope used to type every EL node; replaced by the enter*Context calls while
	 * descending, so callers save it and reassign it after each child or alternative to stop one
	 * branch's scope reaching the next.
	 */
	private InputSchemaContext inputSchemaContext;

	/**
	 * Schema the function being visited must produce; starts as the output schema passed to the
	 * constructor and is changed by updateCurrent, restoreCurrent and the root wrapping in
	 * visitFrom.
	 */
	private MqlSchema currentMqlSchema;

	/**
	 * Saved previous targets, one per updateCurrent not yet undone; an empty stack means no
	 * narrowing has happened, which isRootSchema relies on.
	 */
	private Stack<InternalMqlSchema> mqlSchemaStack = new Stack<InternalMqlSchema>();

	/**
	 * When set, visitConditional brackets itself with enter/exitConditionalFunctionVisit and
	 * swallows schema errors from conditions and branches instead of propagating them.
	 */
	private boolean paramExprCallContext;

	/**
	 * Builds a fresh root input context from the given input schema.
	 */
	public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema, MqlSchema outputMqlSchema) {
		super(interpreterContext);
		currentMqlSchema = outputMqlSchema;
		inputSchemaContext = new InputRootSchemaContext(interpreterContext, inputMqlSchema);
	}

	/**
	 * Reuses an existing input context, as the nested checker for a registered parameterized
	 * expression schema does in visitELNodeForExternalNodes.
	 */
	public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext, MqlSchema outputMqlSchema) {
		super(interpreterContext);
		currentMqlSchema = outputMqlSchema;
		this.inputSchemaContext = inputSchemaContext;
	}

	protected boolean isParamExprCallContext() {
		return paramExprCallContext;
	}

	public void setParamExprCallContext(boolean paramExprCallContext) {
		this.paramExprCallContext = paramExprCallContext;
	}

	public void checkSchema(AbstractMqlFunction mqlFunction) {
		// Runs the check with a NullProgressMonitor.
		checkSchema(mqlFunction, new NullProgressMonitor());
	}

	/**
	 * monitor.done() runs in the finally block, so the task is closed even when a schema exception
	 * escapes the visit.
	 */
	public void checkSchema(AbstractMqlFunction mqlFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), -1);
		try {
			mqlFunction.accept(this);
		} finally {
			monitor.done();
		}
	}

	@Override
	public Boolean visitRoot(MainFunction mainFunction) {
		// The root takes the whole target schema and hands it unchanged to its single child.
		mainFunction.setOutputMqlSchema(currentMqlSchema);
		return mainFunction.getSingleChild().accept(this);
	}

	@Override
	public Boolean visitRecord(RecordFunction recordFunction) {
		// A record target has its field names checked before any child is visited; a choice target
		// is tried alternative by alternative; any other target type fails, reporting RECORD as
		// expected and the actual type.
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.RECORD) {
			RecordMqlSchema recordSchema = (RecordMqlSchema) currentMqlSchema;
			checkRecordFields(recordFunction, recordSchema);
			return visitRecord(recordFunction, recordSchema, false);
		}
		if (type == SchemaType.CHOICE) {
			return visitChoiceForRecord(recordFunction, (ChoiceMqlSchema) currentMqlSchema);
		}
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", MqlSchema.SchemaType.RECORD, type));
	}

	/**
	 * Validates names before visiting: select-all is rejected in a group-by scope, and its source
	 * (the mixed schema when the input context has a linked context) must be a record compatible
	 * with the target. Then each assignment's target name must exist in the record schema; the
	 * first unknown name throws with the field's range. Let and set children are not checked here.
	 */
	protected void checkRecordFields(RecordFunction recordFunction, RecordMqlSchema recordSchema) {
		if (recordFunction.isAssignAll()) {
			if (inputSchemaContext.isGroupBy()) {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedSelectAllInGroupBy"), getDslContent(), recordFunction.getRange());
			}
			MqlSchema currentInputMqlSchema = inputSchemaContext.getMqlSchema();
			MqlSchema assignAllSchema = inputSchemaContext.hasLinkedSchemaContext() ? inputSchemaContext.getMixedMqlSchema() : currentInputMqlSchema;
			if (assignAllSchema.getSchemaType() != SchemaType.RECORD) {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.notRecordSchemaForSelectAll", assignAllSchema.getSchemaType()), getDslContent(), recordFunction.getRange());
			}
			MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility(true);
			if (!schemaCompat.areCompatible(assignAllSchema, recordSchema)) {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchemaForSelectAll", assignAllSchema.getSchemaType()), getDslContent(), recordFunction.getRange());
			}
		}
		for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
			AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
			if (mqlFunc instanceof AssignFunction) {
				AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
				String fieldname = assignFunc.getTargetName();
				if (!recordSchema.hasField(fieldname)) {
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldname), getDslContent(), assignFunc.getTargetFieldRange());
				}
			}
		}
	}

	/**
	 * For each assignment, narrows the target to that field's schema and visits it. Output element
	 * names are pushed only for records directly under the main function. A failure is rethrown
	 * when recordAlt is set, so visitChoiceForRecord can move to the next alternative; otherwise
	 * it is reported as fatal and the loop goes on with the next field. Annotations are handled
	 * with the input context captured before the loop, and that context is put back after every
	 * child.
	 */
	protected boolean visitRecord(RecordFunction recordFunction, RecordMqlSchema recordSchema, boolean recordAlt) {
		recordFunction.setOutputMqlSchema(recordSchema);
		InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
		for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
			AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
			if (mqlFunc instanceof AssignFunction) {
				AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
				String fieldname = assignFunc.getTargetName();
				MqlSchemaField field = recordSchema.getField(fieldname);
				// Lookup cannot miss here because checkRecordFields has already rejected unknown
				// names for this schema.
				updateCurrent(field);
				try {
					if (recordFunction.hasMainFunctionParent()) {
						getInterpreterContext().enterOutputElement(fieldname);
					}
					assignFunc.accept(this);
				} catch (MqlSchemaException e) {
					if (recordAlt) {
						throw e;
					}
					getInterpreterContext().fatal(e);
				} finally {
					if (recordFunction.hasMainFunctionParent()) {
						getInterpreterContext().exitOutputElement();
					}
					if (assignFunc.hasAnnotationNodes()) {
						handleAssignFunctionAnnotations(currentInputSchemaCtx, assignFunc, field);
					}
					restoreCurrent();
				}
			} else if (mqlFunc instanceof AbstractLetFunction) {
				visitLet((AbstractLetFunction) mqlFunc);
			} else if (mqlFunc instanceof AbstractSetFunction) {
				visitSet((AbstractSetFunction) mqlFunc);
			}
			// Let and set children may change the input context; resetting here keeps each child's
			// scope from reaching its siblings.
			inputSchemaContext = currentInputSchemaCtx;
		}
		// Returns true on completion; per-field errors in a non-alternative visit are reported
		// through fatal rather than by the return value.
		return true;
	}

	/**
	 * Tries the non-null alternatives in order, skipping any that are not records after unref or
	 * whose field names do not match. The first record whose full visit succeeds wins and true is
	 * returned; the finally block still pops the pushed alternative and restores the input
	 * context. If none fits, invalidAlternativeInChoice is thrown.
	 */
	protected boolean visitChoiceForRecord(RecordFunction recordFunction, ChoiceMqlSchema choiceSchema) {
		for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
			MqlSchema altSchema = unref(alternative.getSchema());
			if (altSchema.getSchemaType() != SchemaType.RECORD) {
				continue;
			}
			RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
			try {
				checkRecordFields(recordFunction, recordAltSchema);
			} catch (MqlSchemaException e) {
				// next alternative
				continue;
			}
			InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
			try {
				updateCurrent(recordAltSchema);
				return visitRecord(recordFunction, recordAltSchema, true);
			} catch (MqlSchemaException e) {
				// next alternative
				continue;
			} finally {
				restoreCurrent();
				inputSchemaContext = currentInputSchemaCtx;
			}
		}
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
	}

	@Override
	public Boolean visitAssign(AssignFunction assignFunction) {
		// The caller has already narrowed the target to the field schema, so the value function is
		// checked against that field.
		assignFunction.setOutputMqlSchema(currentMqlSchema);
		return assignFunction.getSingleChild().accept(this);
	}

	@Override
	public Boolean visitConditional(ConditionalFunction conditionalFunction) {
		if (isParamExprCallContext()) {
			enterConditionalFunctionVisit();
		}
		try {
			for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
				enterFunctionVisitorContext(FunctionVisitorContext.CONDITION);
				try {
					visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
				} catch (MqlSchemaException e) {
					if (!isParamExprCallContext()) {
						throw e;
					}
				} finally {
					exitFunctionVisitorContext(FunctionVisitorContext.CONDITION);
				}
			}
			for (int i = 0; i < conditionalFunction.getChildrenSize(); i++) {
				AbstractMqlFunction childFunc = conditionalFunction.getChild(i);
				// Each branch starts from the same input scope; it is put back after the branch
				// returns.
				InputSchemaContext currentInputSchemaContext = inputSchemaContext;
				try {
					childFunc.accept(this);
				} catch (MqlSchemaException e) {
					if (!isParamExprCallContext()) {
						throw e;
					}
				}
				inputSchemaContext = currentInputSchemaContext;
			}
		} finally {
			if (isParamExprCallContext()) {
				exitConditionalFunctionVisit();
			}
		}
		return true;
	}

	private void visitFunctionWithChoice(AbstractMqlFunction func, ChoiceMqlSchema choiceSchema) {
		// A choice is checked as the flat list of its choice types.
		visitFunctionWithSchemaList(func, choiceSchema.getChoiceTypes());
	}

	/**
	 * First pass runs in a compatibility context where expression checks do not accept primitive
	 * conversions; schemas that failed through that expression check are queued. Only if nothing
	 * matched does a second pass retry the queued schemas with primitive compatibility forced.
	 * Example: types A, B, C where A fails a record field check, B fails the expression check and
	 * C fails a production check give a queue of [B]; pass two retries only B. No match in either
	 * pass throws invalidAlternativeInChoice.
	 */
	private void visitFunctionWithSchemaList(AbstractMqlFunction func, List<MqlSchema> schemaList) {
		// do not mix primitive compatibility and other compatibility to
		// guarantee no bad choice is selected
		boolean found = false;
		enterCompatibilityCheckContext();
		try {
			List<MqlSchema> schemaToCheckAgain = new ArrayList<MqlSchema>();
			found = visitInternalSchemaList(func, schemaList, schemaToCheckAgain);
			if (!found && !schemaToCheckAgain.isEmpty()) {
				setForcePrimitiveCompatibility(true);
				found = visitInternalSchemaList(func, schemaToCheckAgain, null);
			}
		} finally {
			exitCompatibilityCheckContext();
		}
		if (!found) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
		}
	}

	/**
	 * Stops at the first schema whose visit completes. Each attempt pushes the schema and, in
	 * finally, pops it and restores the input scope. A null collector, as in the second pass,
	 * makes PrimitiveCompatibilityException just skip the schema. Since that exception is not a
	 * MqlSchemaException, the two catch blocks never overlap.
	 */
	private boolean visitInternalSchemaList(AbstractMqlFunction func, List<MqlSchema> schemaList, List<MqlSchema> schemaToCheckAgain) {
		boolean found = false;
		for (MqlSchema schema : schemaList) {
			InputSchemaContext currentInputSchemaContext = inputSchemaContext;
			updateCurrent(schema);
			try {
				func.accept(this);
				found = true;
				break;
			} catch (PrimitiveCompatibilityException e) {
				if (schemaToCheckAgain != null) {
					schemaToCheckAgain.add(schema);
				}
			} catch (MqlSchemaException e) {
				// do nothing, next choice alternative
				;
			} finally {
				restoreCurrent();
				inputSchemaContext = currentInputSchemaContext;
			}
		}
		return found;
	}

	@Override
	public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.EXPRESSION);
		// The context is exited before the compatibility check below, which can throw.
		MqlSchema exprSchema;
		try {
			exprSchema = visitELNode(inputSchemaContext, exprEvalFunction.getExprNode(), SeverityLevel.ERROR);
		} finally {
			exitFunctionVisitorContext(FunctionVisitorContext.EXPRESSION);
		}
		// A null expression schema skips the compatibility check, but the target is still recorded
		// on the function.
		if (exprSchema != null) {
			// if we are in a compatibility context, do NOT perform primitive
			// compatibility check
			boolean primitiveAreCompatible = !isCompatibilityCheckInProgress() || isForcePrimitiveCompatibility();
			boolean needToCheckAgain = isCompatibilityCheckInProgress() && !isForcePrimitiveCompatibility();
			MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
			schemaCompatibility.setPrimitiveAreCompatible(primitiveAreCompatible);
			try {
				schemaCompatibility.check(exprSchema, currentMqlSchema);
			} catch (MqlUnknownSchemaException e) {
				// no need to check, unknown schema
			} catch (MqlSchemaException e) {
				// In the first choice pass any failure is turned into
				// PrimitiveCompatibilityException so the schema is queued for the second pass; in
				// the second pass it is rethrown to reject the alternative.
				if (isCompatibilityCheckInProgress()) {
					if (needToCheckAgain) {
						throw new PrimitiveCompatibilityException(e);
					}
					throw e;
				}
				// Outside choice handling a mismatch is logged, not thrown, so checking continues;
				// an empty array expression assigned to an array target is accepted silently.
				if (!exprEvalFunction.isEmptyArrayExpr() || !currentMqlSchema.getSchemaType().isArray()) {
					// e can only be a generic MqlSchemaException here
					MqlSchemaException ex = new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchema", exprSchema, currentMqlSchema), e, getDslContent(), exprEvalFunction.getRange());
					getInterpreterContext().logException(ex);
				}
			}
		}
		exprEvalFunction.setOutputMqlSchema(currentMqlSchema);
		return true;
	}

	protected boolean isRootSchema() {
		// True while no updateCurrent is outstanding, meaning the target is still the top-level
		// output schema.
		return mqlSchemaStack.isEmpty();
	}

	@Override
	public Boolean visitFrom(FromFunction fromFunction) {
		return visitFrom(fromFunction, false);
	}

	@Override
	public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
		return visitFrom(fromRecursiveFunction, true);
	}

	@Override
	public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
		return visitFrom(multiFromFunction, false);
	}

	/**
	 * A choice target is checked against each choice type without array wrapping. Otherwise,
	 * unless in a pure aggregation context, the from must produce an array; at the root a
	 * non-array target T is replaced by array<T> without a push, so a top-level from yielding T
	 * items fits a T output. Below the root, a non-array target fails. The iteration source is
	 * typed with FATAL severity before the input scope moves into its items.
	 */
	protected Boolean visitFrom(AbstractIterFunction fromFunction, boolean recursive) {
		if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			visitFromFunctionWithChoice(fromFunction, choiceMqlSchema, false);
			return true;
		}
		if (!isPureAggregationContext(fromFunction)) {
			SchemaType type = currentMqlSchema.getSchemaType();
			if (type != SchemaType.ARRAY) {
				if (!isRootSchema()) {
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", MqlSchema.SchemaType.ARRAY, type));
				}
				ArrayMqlSchema rootArraySchema = new ArrayMqlSchema();
				rootArraySchema.setItemSchema(currentMqlSchema);
				currentMqlSchema = rootArraySchema;
			}
		}
		enterFunctionVisitorContext(FunctionVisitorContext.FROM);
		visitELNode(inputSchemaContext, fromFunction.getIterParam(), SeverityLevel.FATAL);
		exitFunctionVisitorContext(FunctionVisitorContext.FROM);
		try {
			inputSchemaContext = inputSchemaContext.enterFromContext(fromFunction.getIterParam());
		} catch (MqlSchemaException e) {
			// Rethrown with the DSL content attached while keeping the range of the original
			// error.
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
		}
		// For recursive iteration, intermediate paths are computed from the new scope, and the
		// parent variable is registered with the item schema of that scope.
		if (recursive) {
			AbstractRecursiveIterFunction recursiveIterFunc = (AbstractRecursiveIterFunction) fromFunction;
			if (recursiveIterFunc.isRecursiveOn()) {
				computeIntermediatePaths(recursiveIterFunc, inputSchemaContext);
			}
			if (recursiveIterFunc.hasParentVariable()) {
				getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(recursiveIterFunc.getParentVariable(), inputSchemaContext.getMqlSchema());
			}
		}
		fromFunction.setOutputMqlSchema(currentMqlSchema);
		// The single child is checked against the same target, which may be the wrapped root
		// array.
		return visitSingleChild(fromFunction);
	}

	@Override
	public Boolean visitUnnest(UnnestFunction unnestFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.UNNEST);
		visitELNode(inputSchemaContext, unnestFunction.getIterParam(), SeverityLevel.FATAL);
		exitFunctionVisitorContext(FunctionVisitorContext.UNNEST);
		try {
			inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunction.getIterParam());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunction.getSourceRange());
		}
		return visitStandardStreamFunction(unnestFunction);
	}

	@Override
	public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
		try {
			inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestRecursiveFunction.getIterParam());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestRecursiveFunction.getSourcePathRange());
		}
		if (unnestRecursiveFunction.hasParentVariable()) {
			getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(unnestRecursiveFunction.getParentVariable(), inputSchemaContext.getMqlSchema());
		}
		if (unnestRecursiveFunction.isRecursiveOn()) {
			computeIntermediatePaths(unnestRecursiveFunction, inputSchemaContext);
		}
		return visitStandardStreamFunction(unnestRecursiveFunction);
	}

	@Override
	public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.UNNEST);
		visitELNode(inputSchemaContext, multiUnnestFunction.getIterParam(), SeverityLevel.FATAL);
		exitFunctionVisitorContext(FunctionVisitorContext.UNNEST);
		try {
			inputSchemaContext = inputSchemaContext.enterUnnestContext(multiUnnestFunction.getIterParam());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
		}
		return visitStandardStreamFunction(multiUnnestFunction);
	}

	@Override
	public Boolean visitIndex(IndexFunction indexFunction) {
		return visitStandardStreamFunction(indexFunction);
	}

	@Override
	public Boolean visitLet(AbstractLetFunction letFunction) {
		visitVariableELNode(inputSchemaContext, letFunction.getExprNode(), letFunction.getVariable(), false, SeverityLevel.ERROR);
		if (letFunction.hasSingleChild()) {
			return visitStandardStreamFunction(letFunction);
		}
		letFunction.setOutputMqlSchema(currentMqlSchema);
		return true;
	}

	@Override
	public Boolean visitSet(AbstractSetFunction setFunction) {
		MqlSchema mqlSchema = visitVariableHPathNodeWithPredicates(inputSchemaContext, setFunction.getVariable(), setFunction.getHpathNodeWithPredicates(), SeverityLevel.ERROR);
		visitVariableELNode(inputSchemaContext, mqlSchema, setFunction.getExprNode(), setFunction.getVariable(), true, SeverityLevel.ERROR);
		if (setFunction.hasSingleChild()) {
			return visitStandardStreamFunction(setFunction);
		}
		setFunction.setOutputMqlSchema(currentMqlSchema);
		return true;
	}

	@Override
	protected void visitELNodeForExternalNodes(ELNode node) {
		if (node.hasTags(new String[] { "noSubQuery", "noArrayPredicate", "noParamWithCall" })) {
			return;
		}
		// Visitor with policy ALL, so externals in every conditional branch of the expression are
		// reached, not just one.
		BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
			@Override
			public Boolean visitExternal(ELNode externalNode) {
				if (externalNode instanceof SubQueryELNode) {
					SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
					// A subquery's own schema is built with MqlFunctionSchemaBuilder in the
					// current input scope, which is then restored.
					InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
					MqlFunctionSchemaBuilder subQuerySchemaBuilder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputSchemaContext);
					subQueryELNode.getFunction().accept(subQuerySchemaBuilder);
					inputSchemaContext = currentInputSchemaCtx;
				} else if (externalNode instanceof HPathNodeWithPredicates) {
					HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
					List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
					// Predicates are visited with this same visitor so externals nested inside
					// them are found.
					for (ELNode predicate : predicates) {
						predicate.accept(this);
					}
				} else if (externalNode instanceof MqlParameterizedWithCallNode) {
					// Types each argument in the PARAMETER context, restoring the input scope
					// after each one, then stores a record schema of the arguments on the call
					// node.
					MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
					String name = paramWithCallNode.getName();
					ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
					MqlSchema[] paramSchemas = new MqlSchema[paramNodes.length];
					InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
					for (int i = 0; i < paramNodes.length; i++) {
						enterFunctionVisitorContext(FunctionVisitorContext.PARAMETER);
						try {
							paramSchemas[i] = visitELNode(inputSchemaContext, paramNodes[i], SeverityLevel.ERROR);
						} finally {
							exitFunctionVisitorContext(FunctionVisitorContext.PARAMETER);
						}
						inputSchemaContext = currentInputSchemaCtx;
					}
					RecordMqlSchema parametersSchema = buildParemeterizedWithCallCtxSchema(name, paramSchemas);
					paramWithCallNode.setParametersSchema(parametersSchema);
					// A name already being visited is a recursive call: it is only flagged as
					// recursive and its body is not visited again, which stops endless descent.
					if (isRecursiveCall(name)) {
						getInterpreterContext().setParameterizedExpressionRecursive(name, true);
					} else {
						// enterParamExprCall is paired with exitParamExprCall in the finally
						// block, so the visited-name set stays balanced even on error.
						enterParamExprCall(name);
						try {
							// A node without a body receives copy() of the registered definition,
							// so output schemas set during this call's visit land on the node's
							// own tree.
							if (!paramWithCallNode.hasFunction()) {
								MainFunction paramExprFunc = getInterpreterContext().getParameterizedWithFunction(name);
								if (paramExprFunc != null) {
									paramWithCallNode.setFunction(paramExprFunc.copy());
								}
							}
							if (paramWithCallNode.hasFunction()) {
								// The body is checked in a scope built from the call name and the
								// argument schemas, against any schema registered under this
								// expression's schema id.
								inputSchemaContext = inputSchemaContext.enterParameterizedWithCallContext(name, paramSchemas);
								String paramSchemaId = getInterpreterContext().getParameterizedWithMqlSchemaId(name);
								MqlSchema registeredMqlSchema = getInterpreterContext().getMqlSchemaRegistry().get(paramSchemaId);
								// No schema yet. Where the call cannot be checked against the
								// target, its schema is built and registered, named with the
								// lower-case call name. Otherwise a copy of the target with id
								// cleared and that name is registered before the body is visited
								// against the target, so calls met during that visit find it.
								if (registeredMqlSchema == null) {
									// no schema registered yet for this
									// parameterized expression
									if (cannotCheckAgainstSchema(paramWithCallNode)) {
										InputSchemaContext localInputSchemaCtx = inputSchemaContext;
										MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputSchemaContext);
										paramWithCallNode.getFunction().accept(builder);
										inputSchemaContext = localInputSchemaCtx;
										AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) paramWithCallNode.getFunction().getOutputMqlSchema();
										if (functionMqlSchema.hasId() && functionMqlSchema.hasName()) {
											// copy the schema registered under
											// the same id before changing it
											String registeredId = getInterpreterContext().getParameterizedWithMqlSchemaId(functionMqlSchema.getName());
											// When the built schema carries the id registered for
											// its own name, it is copied with a null id before
											// renaming, so the schema under that id keeps its
											// name.
											if (functionMqlSchema.getId().equals(registeredId)) {
												functionMqlSchema = (AbstractMqlSchema) functionMqlSchema.copy();
												functionMqlSchema.setId(null);
												paramWithCallNode.getFunction().setOutputMqlSchema(functionMqlSchema);
											}
										}
										functionMqlSchema.setName(name.toLowerCase());
										getInterpreterContext().getMqlSchemaRegistry().register(paramSchemaId, functionMqlSchema);
									} else {
										AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) currentMqlSchema;
										functionMqlSchema = (AbstractMqlSchema) functionMqlSchema.copy();
										functionMqlSchema.setId(null);
										functionMqlSchema.setName(name.toLowerCase());
										getInterpreterContext().getMqlSchemaRegistry().register(paramSchemaId, functionMqlSchema);
										paramWithCallNode.getFunction().accept(MqlFunctionSchemaChecker.this);
									}
								} else {
									// A schema exists. Where the target does not apply, a separate
									// checker verifies the body against the registered schema and
									// shares the visited names so recursion is still detected;
									// otherwise this checker checks it against the current target.
									if (cannotCheckAgainstSchema(paramWithCallNode)) {
										MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(), inputSchemaContext, registeredMqlSchema);
										checker.setVisitedParamExprNames(getVisitedParamExprNames());
										checker.checkSchema(paramWithCallNode.getFunction());
									} else {
										paramWithCallNode.getFunction().accept(MqlFunctionSchemaChecker.this);
									}
								}
								inputSchemaContext = currentInputSchemaCtx;
							}
						} finally {
							exitParamExprCall(name);
						}
					}
				}
				// Continues the default traversal into the external node's children.
				return super.visitExternal(externalNode);
			}
		};

		node.accept((ExprModelVisitor) subQueryVisitor);
	}

	/**
	 * True when the current visitor context is anything other than FROM, UNNEST, JOIN or
	 * EXPRESSION, for example WHERE or PARAMETER; with no context or one of those four, true only
	 * when the call sits inside a condition. A call in a where clause therefore has its schema
	 * built rather than checked against the output.
	 */
	protected boolean cannotCheckAgainstSchema(MqlParameterizedWithCallNode paramWithCallNode) {
		FunctionVisitorContext context = getCurrentFunctionVisitorContext();
		if (context != null) {
			switch (context) {
			case FROM:
			case UNNEST:
			case JOIN:
			case EXPRESSION:
				break;
			default:
				// other contexts cannot be checked against the current schema
				return true;
			}
		}
		return MqlModelUtils.isInsideCondition(paramWithCallNode);
	}

	@Override
	public Boolean visitWhere(WhereFunction whereFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.WHERE);
		visitELNode(inputSchemaContext, whereFunction.getWhereExprNode(), SeverityLevel.ERROR);
		exitFunctionVisitorContext(FunctionVisitorContext.WHERE);
		return visitStandardStreamFunction(whereFunction);
	}

	@Override
	public Boolean visitJoin(AbstractJoinFunction joinFunction) {
		if (joinFunction.hasExpressionSourceNode()) {
			enterFunctionVisitorContext(FunctionVisitorContext.JOIN);
			visitELNode(inputSchemaContext, joinFunction.getSourceNode(), SeverityLevel.FATAL);
			exitFunctionVisitorContext(FunctionVisitorContext.JOIN);
		}
		try {
			inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunction.getSourceNode(), joinFunction.getSourcePath(), joinFunction.getAlias());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunction.getSourcePathRange());
		}
		enterFunctionVisitorContext(FunctionVisitorContext.JOIN_CONDITION);
		visitELNode(inputSchemaContext, joinFunction.getJoinConditionExpr(), SeverityLevel.ERROR);
		exitFunctionVisitorContext(FunctionVisitorContext.JOIN_CONDITION);
		return visitStandardStreamFunction(joinFunction);
	}

	@Override
	public Boolean visitOrderBy(OrderByFunction orderByFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
		visitELNode(inputSchemaContext, orderByFunction.getOrderByExpr(), SeverityLevel.ERROR);
		exitFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
		return visitStandardStreamFunction(orderByFunction);
	}

	@Override
	public Boolean visitMultiOrderBy(MultiOrderByFunction multiOrderByFunction) {
		multiOrderByFunction.getOrderByExprNodes().stream().forEach(node -> {
			enterFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
			visitELNode(inputSchemaContext, node, SeverityLevel.ERROR);
			exitFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
		});
		return visitStandardStreamFunction(multiOrderByFunction);
	}

	@Override
	public Boolean visitLimit(LimitFunction limitFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.LIMIT);
		visitELNode(inputSchemaContext, limitFunction.getLimitExprNode(), SeverityLevel.ERROR);
		exitFunctionVisitorContext(FunctionVisitorContext.LIMIT);
		return visitStandardStreamFunction(limitFunction);
	}

	@Override
	public Boolean visitOffset(OffsetFunction offsetFunction) {
		enterFunctionVisitorContext(FunctionVisitorContext.OFFSET);
		visitELNode(inputSchemaContext, offsetFunction.getOffsetExprNode(), SeverityLevel.ERROR);
		exitFunctionVisitorContext(FunctionVisitorContext.OFFSET);
		return visitStandardStreamFunction(offsetFunction);
	}

	// aggregation functions
	protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			collectFunction.setOutputMqlSchema(currentMqlSchema);
			MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
			updateCurrent(arrayItemType);
			try {
				visitSingleChild(collectFunction);
			} finally {
				restoreCurrent();
			}
			return true;
		}
		collectFunction.setOutputMqlSchema(currentMqlSchema);
		return visitSingleChild(collectFunction);
	}

	@Override
	public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
		return visitCollect(mapAndCollectFunction);
	}

	@Override
	public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
		return visitCollect(partialAggFunction);
	}

	@Override
	public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
		if (fullAggFunction.getParent() instanceof GroupByCollectFunction) {
			return visitStandardStreamFunction(fullAggFunction);
		} else {
			return visitCollect(fullAggFunction);
		}
	}

	@Override
	public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
		groupByFunc.getGroupByExprs().stream().forEach(node -> {
			enterFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
			visitELNode(inputSchemaContext, node, SeverityLevel.FATAL);
			exitFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
		});
		try {
			inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(), null);
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage());
		}
		visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
		return visitCollect(groupByFunc);
	}

	@Override
	public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
		groupByGroupAsFunc.getGroupByExprs().stream().forEach(node -> {
			enterFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
			visitELNode(inputSchemaContext, node, SeverityLevel.FATAL);
			exitFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
		});
		try {
			inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByKeys(), groupByGroupAsFunc.getGroupAs());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage());
		}
		visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
		return visitCollect(groupByGroupAsFunc);
	}

	// array functions
	@Override
	public Boolean visitArray(ArrayFunction arrayFunction) {
		// Plain arrays take the standard path, both union-all merge types the union-all path, and
		// any other merge type fails.
		switch (arrayFunction.getMergeType()) {
		case NONE:
			return visitStandardArrayFunction(arrayFunction);
		case UNION_ALL:
		case UNION_ALL_ENTRY:
			return visitAbstractUnionAll(arrayFunction);
		default:
			throw new MqlSchemaException(Messages.getMessage("ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType()));
		}
	}

	/**
	 * An array target checks each item against its item schema, letting each item choose its own
	 * alternative when that schema is a choice. A choice target tries the whole array function
	 * against each choice type. Anything else is a production error.
	 */
	protected Boolean visitStandardArrayFunction(ArrayFunction arrayFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			arrayFunction.setOutputMqlSchema(arrayMqlSchema);
			MqlSchema arrayItemSchema = arrayMqlSchema.getItemSchema();
			if (arrayItemSchema.getSchemaType() == SchemaType.CHOICE) {
				visitStandardArrayItemsWithChoice(arrayFunction, (ChoiceMqlSchema) arrayItemSchema);
			} else {
				visitStandardArrayItems(arrayFunction, arrayItemSchema);
			}
			return true;
		}
		if (type == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			visitFunctionWithChoice(arrayFunction, choiceMqlSchema);
			return true;
		}
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", MqlSchema.SchemaType.ARRAY, type));
	}

	/**
	 * Each item gets its own push and pop so a failing item cannot leave the target narrowed.
	 */
	protected void visitStandardArrayItems(ArrayFunction arrayFunction, MqlSchema itemSchema) {
		for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
			AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
			updateCurrent(itemSchema);
			try {
				itemFunc.accept(this);
			} finally {
				restoreCurrent();
			}
		}
	}

	/**
	 * Items choose independently, so one array may mix items matching different alternatives.
	 */
	protected void visitStandardArrayItemsWithChoice(ArrayFunction arrayFunction, ChoiceMqlSchema choiceItemSchema) {
		for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
			AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
			visitFunctionWithChoice(itemFunc, choiceItemSchema);
		}
	}

	@Override
	public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
		return visitAbstractUnionAll(unionAllFunction);
	}

	/**
	 * Same dispatch as visitStandardArrayFunction, but each child may produce a single element or
	 * a whole sequence to splice in.
	 */
	protected Boolean visitAbstractUnionAll(AbstractMqlFunction unionAllFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			unionAllFunction.setOutputMqlSchema(arrayMqlSchema);
			MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
			if (arrayItemType.getSchemaType() == SchemaType.CHOICE) {
				visitUnionAllWithChoice(unionAllFunction, (ChoiceMqlSchema) arrayItemType, true);
			} else {
				visitAbstractUnionAll(unionAllFunction, arrayItemType, true);
			}
			return true;
		}
		if (type == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			visitFunctionWithChoice(unionAllFunction, choiceMqlSchema);
			return true;
		}
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", MqlSchema.SchemaType.ARRAY, type));
	}

	/**
	 * Children of the top-level union under the main function are numbered as output elements, so
	 * the third child is "#2"; nested conditionals recurse without numbering. An expression, or a
	 * from when items are arrays, is first tried against the whole array target and, if that
	 * throws MqlSchemaException, retried against the item schema. Records are checked against the
	 * item schema; other children against the whole target.
	 */
	protected void visitAbstractUnionAll(AbstractMqlFunction func, MqlSchema arrayItemType, boolean root) {
		for (int i = 0; i < func.getChildrenSize(); i++) {
			if (root && func.hasMainFunctionParent()) {
				getInterpreterContext().enterOutputElement("#" + i);
			}
			try {
				AbstractMqlFunction childFunc = func.getChild(i);
				if (childFunc instanceof ConditionalFunction) {
					visitAbstractUnionAll(childFunc, arrayItemType, false);
				} else {
					boolean currentUpdated = false;
					if ((childFunc instanceof ExpressionEvalFunction) || ((childFunc instanceof FromFunction || childFunc instanceof FromRecursiveFunction || childFunc instanceof MultiFromFunction)
							&& arrayItemType.getSchemaType() == SchemaType.ARRAY)) {
						// try against the current schema first, fall back to
						// the array item schema when it does not match
						enterCompatibilityCheckContext(true);
						try {
							childFunc.accept(this);
							// On success the child is done; the finally blocks still exit the
							// compatibility context and the output element.
							continue;
						} catch (MqlSchemaException e) {
							updateCurrent(arrayItemType);
							currentUpdated = true;
						} finally {
							exitCompatibilityCheckContext();
						}
					}
					if (childFunc instanceof RecordFunction) {
						// a record is checked against the array item schema
						updateCurrent(arrayItemType);
						currentUpdated = true;
					}
					try {
						childFunc.accept(this);
					} finally {
						if (currentUpdated) {
							restoreCurrent();
						}
					}
				}
			} finally {
				if (root && func.hasMainFunctionParent()) {
					getInterpreterContext().exitOutputElement();
				}
			}
		}
	}

	/**
	 * Delegates with root set to true whatever value is passed.
	 */
	protected void visitUnionAllWithChoice(AbstractMqlFunction unionAllFunction, ChoiceMqlSchema choiceItemType, boolean root) {
		visitAbstractUnionAllWithChoice(unionAllFunction, choiceItemType, true);
	}

	/**
	 * Containers (conditional, with, set-single) recurse without numbering; nested unions get an
	 * array of the choice; records try each alternative; froms try array-wrapped alternatives;
	 * array functions use the standard check against the current target; any remaining child is
	 * handled as an expression.
	 */
	protected void visitAbstractUnionAllWithChoice(AbstractMqlFunction func, ChoiceMqlSchema choiceItemType, boolean root) {
		for (int i = 0; i < func.getChildrenSize(); i++) {
			if (root && func.hasMainFunctionParent()) {
				getInterpreterContext().enterOutputElement("#" + i);
			}
			try {
				AbstractMqlFunction childFunc = func.getChild(i);
				if (childFunc instanceof ConditionalFunction || childFunc instanceof WithFunction || childFunc instanceof SetSingleFunction) {
					visitAbstractUnionAllWithChoice(childFunc, choiceItemType, false);
				} else if (childFunc instanceof AbstractUnionAllFunction) {
					visitSubUnionAllWithChoice((AbstractUnionAllFunction) childFunc, choiceItemType);
				} else if (childFunc instanceof RecordFunction) {
					visitFunctionWithChoice(childFunc, choiceItemType);
				} else if (childFunc instanceof FromFunction || childFunc instanceof FromRecursiveFunction || childFunc instanceof MultiFromFunction) {
					visitFromFunctionWithChoice((AbstractIterFunction) childFunc, choiceItemType, true);
				} else if (childFunc instanceof ArrayFunction) {
					visitStandardArrayFunction((ArrayFunction) childFunc);
				} else {
					visitExprFunctionWithChoice((ExpressionEvalFunction) childFunc, choiceItemType);
				}
			} finally {
				if (root && func.hasMainFunctionParent()) {
					getInterpreterContext().exitOutputElement();
				}
			}
		}
	}

	/**
	 * A nested union's output is array of the whole choice, e.g. choice{A,B} gives
	 * array<choice{A,B}>, and its children are dispatched the same way.
	 */
	protected void visitSubUnionAllWithChoice(AbstractUnionAllFunction subUnionAllFunc, ChoiceMqlSchema choiceItemType) {
		MqlSchema subUnionAllSchema = wrapAsArray(choiceItemType);
		subUnionAllFunc.setOutputMqlSchema(subUnionAllSchema);
		visitAbstractUnionAllWithChoice(subUnionAllFunc, choiceItemType, false);
	}

	/**
	 * In a union a from yields a sequence, so each alternative X becomes array<X>, e.g.
	 * choice{A,B} gives [array<A>, array<B>]; a pure aggregation or a from outside a union keeps
	 * the alternatives as they are.
	 */
	protected void visitFromFunctionWithChoice(AbstractIterFunction fromFunc, ChoiceMqlSchema choiceMqlSchema, boolean fromUnion) {
		// Wrap in array schema only when inside a union all context and
		// is not in a pure aggregation context
		boolean wrap = fromUnion && !isPureAggregationContext(fromFunc);
		List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
		if (wrap) {
			List<MqlSchema> wrappedChoiceTypes = new ArrayList<MqlSchema>();
			for (MqlSchema choiceType : choiceTypes) {
				wrappedChoiceTypes.add(wrapAsArray(choiceType));
			}
			choiceTypes = wrappedChoiceTypes;
		}
		visitFunctionWithSchemaList(fromFunc, choiceTypes);
	}

	/**
	 * Types the expression and, for an array, compares its item schema. The first compatible
	 * alternative in choice order is chosen, re-wrapped as an array when needed, and the
	 * expression is visited against it. No match is logged, not thrown. A null schema leaves the
	 * function unvisited.
	 */
	protected void visitExprFunctionWithChoice(ExpressionEvalFunction exprFunc, ChoiceMqlSchema choiceItemType) {
		MqlSchema exprSchema = evaluateSchema(inputSchemaContext, exprFunc.getExprNode(), SeverityLevel.ERROR);
		if (exprSchema != null) {
			boolean array = (exprSchema.getSchemaType() == SchemaType.ARRAY);
			if (array) {
				exprSchema = exprSchema.getItemSchema();
			}
			MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();
			MqlSchema theSchema = null;
			for (MqlSchema altSchema : choiceItemType.getChoiceTypes()) {
				if (schemaCompat.areCompatible(altSchema, exprSchema)) {
					theSchema = altSchema;
					break;
				}
			}
			if (theSchema != null) {
				if (array) {
					theSchema = wrapAsArray(theSchema);
				}
				updateCurrent(theSchema);
				try {
					exprFunc.accept(this);
				} finally {
					restoreCurrent();
				}
				return;
			}
			MqlSchemaException e = new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
			getInterpreterContext().logException(e);
		}
	}

	@Override
	public Boolean visitWith(WithFunction withFunction) {
		getInterpreterContext().getVariableSchema(withFunction.getVariable(), withFunction.getFirstChild(), inputSchemaContext);
		return withFunction.getLastChild().accept(this);
	}

	@Override
	public Boolean visitIso(IsoFunction isoFunction) {
		return true;
	}

	/**
	 * Builds a fresh array schema whose item schema is the given one.
	 */
	protected MqlSchema wrapAsArray(MqlSchema schema) {
		ArrayMqlSchema arraySchema = new ArrayMqlSchema();
		arraySchema.setItemSchema(schema);
		return arraySchema;
	}

	/**
	 * For functions that do not change the shape: records the target and hands it unchanged to the
	 * single child.
	 */
	protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
		function.setOutputMqlSchema(currentMqlSchema);
		return function.getSingleChild().accept(this);
	}

	/**
	 * Saves the current target on the stack and replaces it with the unref'ed schema; each call
	 * needs a matching restoreCurrent.
	 */
	protected void updateCurrent(MqlSchema schema) {
		mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema));
		currentMqlSchema = unref(schema);
	}

	/**
	 * Requires a record target; the field is saved with the record, and the target becomes the
	 * field's unref'ed schema.
	 */
	protected void updateCurrent(MqlSchemaField field) {
		if (currentMqlSchema.getSchemaType() != SchemaType.RECORD) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD));
		}
		mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema, field));
		currentMqlSchema = unref(field.getSchema());
	}

	/**
	 * Pops the last saved target; an empty stack means calls are unbalanced and is reported as an
	 * invalid schema.
	 */
	protected void restoreCurrent() {
		if (mqlSchemaStack.isEmpty()) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
		}
		InternalMqlSchema internalMqlSchema = mqlSchemaStack.pop();
		currentMqlSchema = unref(internalMqlSchema.getSchema());
	}

	/**
	 * Delegates to MqlSchemaUtils.unref; visitChoiceForRecord also applies it to each alternative
	 * before testing its type.
	 */
	protected MqlSchema unref(MqlSchema mqlSchema) {
		return MqlSchemaUtils.unref(mqlSchema);
	}

	/**
	 * Marks an alternative rejected only by the expression compatibility check in the first choice
	 * pass. It extends RuntimeException rather than MqlSchemaException, so catch blocks for
	 * MqlSchemaException let it pass and only visitInternalSchemaList queues the schema for the
	 * second pass.
	 */
	private static class PrimitiveCompatibilityException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		protected PrimitiveCompatibilityException(Throwable cause) {
			super(cause);
		}
	}
}
