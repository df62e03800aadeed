/*
 * Resolves the schemas of input paths during MQL interpretation across a chain of nested contexts
 * for iterations, joins, group-bys and parameterized calls. Each context holds the schema of its
 * current item, an optional alias and a link to its parent. A path lookup tries output paths,
 * variables, a subclass hook, linked contexts from newest to oldest, this context's own schema,
 * and then the parent. Entering an iteration turns the source's schema into an array and opens a
 * child context over that array's item schema. Output schemas are stored per context in a map that
 * is created on first use and read back along linked and parent contexts.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

/**
 *
 * Base implementation of the schema context.
 *
 */
public abstract class AbstractInputSchemaContext implements InputSchemaContext {

	/**
	 * Supplies the DSL content and variable schemas, and receives DSLExceptions raised while
	 * entering child contexts.
	 */
	protected MqlInterpreterContext interpreterContext;
	/**
	 * Null for a root context or a join side; getSchema and getOutputSchema fall back to it when a
	 * path is not resolved here.
	 */
	protected InputSchemaContext parentContext;
	/**
	 * Schema of the item this context stands for; path lookups start from it.
	 */
	protected MqlSchema mqlSchema;
	/**
	 * When set, a path whose first segment equals it resolves to the whole mqlSchema.
	 */
	protected String alias;
	/**
	 * When true, get does not return a schema merely because its full path equals the requested
	 * path; it goes on to walk the path's segments.
	 */
	protected boolean streamContext;
	/**
	 * Not set by the constructor; enterArrayContext and enterMultiArrayContext set it on each
	 * child they create.
	 */
	protected Range iterRange;
	/**
	 * Null until the first storeOutputSchema call, so readers must allow for a missing map.
	 */
	protected Map<String,MqlSchema> outputSchemaMap;

	protected AbstractInputSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
			MqlSchema mqlSchema, String alias, boolean streamContext) {
		this.interpreterContext = interpreterContext;
		this.parentContext = parentContext;
		this.mqlSchema = mqlSchema;
		this.alias = alias;
		this.streamContext = streamContext;
	}

	/**
	 * @return the interpreterContext
	 */
	protected MqlInterpreterContext getInterpreterContext() {
		return interpreterContext;
	}
	/**
	 * @return the dslContent
	 */
	protected DslContent getDslContent() {
		return interpreterContext.getDslContent();
	}

	@Override
	public Range getIterRange() {
		return iterRange;
	}

	/**
	 * @param iterRange
	 *            the iterRange to set
	 */
	protected void setIterRange(Range iterRange) {
		this.iterRange = iterRange;
	}

	@Override
	public boolean hasParentContext() {
		return this.parentContext != null;
	}

	@Override
	public InputSchemaContext getParentContext() {
		return this.parentContext;
	}

	@Override
	public MqlSchema getMqlSchema() {
		return mqlSchema;
	}

	@Override
	public boolean hasAlias() {
		return this.alias != null;
	}

	@Override
	public String getAlias() {
		return this.alias;
	}

	protected boolean isStreamContext() {
		return streamContext;
	}

	/**
	 * From-clauses and unnest-clauses build their contexts the same way.
	 */
	@Override
	public InputSchemaContext enterFromContext(IterParam iterParam) {
		return enterIterContext(iterParam);
	}

	@Override
	public InputSchemaContext enterUnnestContext(IterParam iterParam) {
		return enterIterContext(iterParam);
	}

	/**
	 * Opens the first iteration from this context; for a multi-iteration each further parameter is
	 * resolved in the previous one's item context. For example, with three chained parameters, the
	 * second resolves against the first child, the third against the second, and the wrapper
	 * receives the first child plus a list of two extra contexts.
	 */
	protected InputSchemaContext enterIterContext(IterParam iterParam) {
		InputSchemaContext iterContext = null;
		try {
			iterContext = enterArrayContext(iterParam);
		} catch (MqlUnknownSchemaException e) {
			throw e;
		} catch (DSLException e) {
			// Attaches the source node's range so the reported error points at the iterated
			// expression.
			e.updateRange(iterParam.getSourceNode());
			interpreterContext.fatal(e);
		}

		if (iterParam.isMultiIter()) {
			IterParam param = iterParam;
			List<InputSchemaContext> extraContexts = new ArrayList<InputSchemaContext>();
			// This local hides the field; it moves along the chain as each extra context is
			// created.
			AbstractInputSchemaContext parentContext = (AbstractInputSchemaContext) iterContext;

			while (param.hasNext()) {
				param = param.next();
				InputSchemaContext extraContext = null;
				try {
					extraContext = enterMultiArrayContext(parentContext, param);
				} catch (MqlUnknownSchemaException e) {
					throw e;
				} catch (DSLException e) {
					e.updateRange(param.getSourceNode());
					interpreterContext.fatal(e);
				}
				extraContexts.add(extraContext);
				// Advancing here makes the next parameter resolve its path against this
				// parameter's item schema rather than against this context.
				parentContext = (AbstractInputSchemaContext) extraContext;
			}
			InputMultiIterSchemaContext multiFromContext = new InputMultiIterSchemaContext(interpreterContext,
					iterContext, extraContexts);
			return multiFromContext;
		}
		return iterContext;
	}

	/**
	 * The new child's parent is this context, so paths not found in the item schema fall back to
	 * this context's scope.
	 */
	protected InputSchemaContext enterArrayContext(IterParam iterParam) {
		ELNode sourceNode = iterParam.getSourceNode();
		String sourcePath = iterParam.getSourceHPath();
		String alias = iterParam.getAlias();
		ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);

		// The alias is chosen by MqlUtils from the explicit alias, the source path, the source
		// node and the array schema.
		String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);
		InputIterSchemaContext inputIterSchemaCtx = new InputIterSchemaContext(interpreterContext, this,
				arrayMqlSchema.getItemSchema(), theAlias);

		inputIterSchemaCtx.setIterRange(iterParam.getSourceHPathRange());
		return inputIterSchemaCtx;
	}

	/**
	 * Same as enterArrayContext, except the source path is resolved in the given context and the
	 * child's parent is that context instead of this one.
	 */
	protected InputSchemaContext enterMultiArrayContext(AbstractInputSchemaContext parentContext, IterParam iterParam) {
		ELNode sourceNode = iterParam.getSourceNode();
		String sourcePath = iterParam.getSourceHPath();
		String alias = iterParam.getAlias();

		ArrayMqlSchema arrayMqlSchema = parentContext.getArrayMqlSchema(sourceNode, sourcePath);

		String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);
		InputIterSchemaContext inputIterSchemaCtx = new InputIterSchemaContext(interpreterContext, parentContext,
				arrayMqlSchema.getItemSchema(), theAlias);

		inputIterSchemaCtx.setIterRange(iterParam.getSourceHPathRange());
		return inputIterSchemaCtx;
	}

	/**
	 * Evaluates the source expression's schema in this context, with references expanded by unref.
	 */
	protected ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode) {
		ArrayMqlSchema arraySchema = null;

		MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);
		evalType.setDslContent(interpreterContext.getDslContent());
		MqlSchema sourceSchema = unref((MqlSchema) sourceNode.accept(evalType), true);

		// An unknown schema cannot be iterated, so the dedicated exception is thrown for callers
		// to rethrow.
		if (MqlSchemaUtils.hasUnknown(sourceSchema))
			throw new MqlUnknownSchemaException();

		// Iter on input array records or scalar value record
		if (isArrayNotMap(sourceSchema)) {
			// an iteration on an array always returns an array schema
			arraySchema = (ArrayMqlSchema) sourceSchema;
		} else {
			// A non-array or map source is wrapped as a single-item array, so iterating a record
			// or scalar yields its own schema as the item.
			arraySchema = new ArrayMqlSchema();
			arraySchema.setItemSchema(sourceSchema);
		}
		return arraySchema;
	}

	/**
	 * Resolution order: no path means the source node is evaluated; a "$" path goes through the
	 * variable's schema; linked contexts are then tried from the last index down, with their
	 * failures ignored; this context's getSchema comes last.
	 */
	protected ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode, String sourcePath) {
		MqlSchema schema = null;
		if (sourcePath == null) {
			return getArrayMqlSchema(sourceNode);
		} else if (startsWithVariable(sourcePath)) {
			MqlSchema schemaFromVar = getSchemaFromVariable(sourcePath);
			return getArrayMqlSchema(schemaFromVar);
		} else if (hasLinkedSchemaContext()) {
			for (int index = getLinkedSchemaContextSize() - 1; schema == null && index >= 0; index--) {
				try {
					schema = getLinkedSchemaContext(index).getSchema(sourcePath);
				} catch (MqlSchemaException e) {
					schema = null;
				}
			}
			if (schema != null)
				return getArrayMqlSchema(schema);
		}

		schema = getSchema(sourcePath);
		if (schema != null)
			return getArrayMqlSchema(schema);

		// Reached when getSchema returns null rather than throwing, as for an output path with no
		// stored schema.
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatiblePathAndSchema", sourcePath,
				SchemaType.ARRAY));
	}

	/**
	 * Gives the array schema to iterate for a resolved schema. A choice with exactly one array
	 * alternative yields that array unchanged. Several array alternatives are merged, so for a
	 * choice of array<A>, string and array<B> the result is a new array whose item schema combines
	 * A and B. A choice with no array alternative falls through and is wrapped whole.
	 */
	protected ArrayMqlSchema getArrayMqlSchema(MqlSchema schema) {
		MqlSchema mqlSchema = unref(schema, true);
		ArrayMqlSchema arraySchema = null;
		// Iter on input array records or scalar value record
		if (isArrayNotMap(mqlSchema)) {
			// an iteration on an array always returns an array schema
			arraySchema = (ArrayMqlSchema) mqlSchema;
		} else if (mqlSchema.getSchemaType() == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
			ArrayMqlSchema altArraySchema = null;
			MqlSchema arrayItemSchema = null;
			for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
				MqlSchema altSchema = unref(alternative.getSchema(), true);
				if (isArrayNotMap(altSchema)) {
					if (altArraySchema == null) {
						// Store the first ArrayMqlSchema for later use
						altArraySchema = (ArrayMqlSchema) altSchema;
					} else {
						// The first array's item schema is taken only when a second array appears,
						// so a single array alternative is never copied.
						if (arrayItemSchema == null)
							arrayItemSchema = altArraySchema.getItemSchema();
						arrayItemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(arrayItemSchema,
								altSchema.getItemSchema());
					}
				}
			}
			if (arrayItemSchema != null) {
				arraySchema = new ArrayMqlSchema();
				arraySchema.setItemSchema(arrayItemSchema);
			} else {
				arraySchema = altArraySchema;
			}
		}
		// Covers plain non-array schemas and choices with no array alternative: the whole schema
		// becomes the one item type.
		if (arraySchema == null) {
			arraySchema = new ArrayMqlSchema();
			arraySchema.setItemSchema(mqlSchema);
		}
		return arraySchema;
	}

	/**
	 * The join side gets no parent, so its own lookups do not climb into this context's scope.
	 */
	@Override
	public InputSchemaContext enterJoinContext(ELNode sourceNode, String sourcePath, String alias) {
		InputSchemaContext joinContext = null;
		try {
			ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);

			String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);
			InputSchemaContext joinCtx = new InputIterSchemaContext(interpreterContext, null,
					arrayMqlSchema.getItemSchema(), theAlias);
			// A context that already has linked contexts is cast to InputMultiIterSchemaContext;
			// the new side is appended to it, and that same context is returned.
			if (hasLinkedSchemaContext()) {
				// Is multi join
				InputMultiIterSchemaContext currentContext = ((InputMultiIterSchemaContext) this);
				currentContext.addExtraSchemaContext(joinCtx);
				joinContext = currentContext;
			} else {
				joinContext = new InputJoinSchemaContext(interpreterContext, this, joinCtx);
			}
		} catch (MqlUnknownSchemaException e) {
			throw e;
		} catch (DSLException e) {
			e.updateRange(sourceNode);
			interpreterContext.fatal(e);
		}
		return joinContext;
	}

	/**
	 * Errors from building the group-by context go to the interpreter's fatal handler without a
	 * range update; unknown-schema errors are rethrown.
	 */
	@Override
	public InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String groupAs) {
		InputSchemaContext groupByContext = null;
		try {
			groupByContext = new InputGroupBySchemaContext(interpreterContext, this, groupByKeys, groupAs);
		} catch (MqlUnknownSchemaException e) {
			throw e;
		} catch (DSLException e) {
			interpreterContext.fatal(e);
		}
		return groupByContext;
	}

	/**
	 * Same error handling as enterGroupByContext, applied to a parameterized call with the given
	 * parameter schemas.
	 */
	@Override
	public InputSchemaContext enterParameterizedWithCallContext(String name, MqlSchema[] parameterSchemas) {
		InputSchemaContext paramWithContext = null;
		try {
			paramWithContext = new InputParamWithSchemaContext(interpreterContext, this, name, parameterSchemas);
		} catch (MqlUnknownSchemaException e) {
			throw e;
		} catch (DSLException e) {
			interpreterContext.fatal(e);
		}
		return paramWithContext;
	}

	/**
	 * Looks only in this context's own map, with no fallback.
	 */
	protected MqlSchema getStoredOutputSchema(String path) {
		return this.outputSchemaMap != null ? this.outputSchemaMap.get(path) : null;
	}

	/**
	 * Search order: linked contexts from the last index down, then this context's map, then the
	 * parent, which repeats the same order. The result is null when no context on that path stored
	 * the schema.
	 */
	protected MqlSchema getOutputSchema(String path) {
		InputSchemaContext inSchCtx = this;
		MqlSchema storedOutputSchema = null;
		if (inSchCtx.hasLinkedSchemaContext()) {
			for (int index = inSchCtx.getLinkedSchemaContextSize() - 1; index >= 0; index--) {
				InputSchemaContext linkedSchCtx = inSchCtx.getLinkedSchemaContext(index);
				storedOutputSchema = ((AbstractInputSchemaContext) linkedSchCtx).getStoredOutputSchema(path);
				if (storedOutputSchema != null)
					break;
			}
		}
		if (storedOutputSchema == null)
			storedOutputSchema = ((AbstractInputSchemaContext) inSchCtx).getStoredOutputSchema(path);

		if (storedOutputSchema == null && inSchCtx.hasParentContext()) {
			inSchCtx = inSchCtx.getParentContext();
			storedOutputSchema = ((AbstractInputSchemaContext) inSchCtx).getOutputSchema(path);
		}

		return storedOutputSchema;
	}

	/**
	 * Output paths return whatever getOutputSchema finds, even null. A variable path returns early
	 * only when its schema is non-null; otherwise ordinary lookup continues. A MqlSchemaException
	 * is thrown when nothing resolves.
	 */
	@Override
	public MqlSchema getSchema(String path) {
		String relativePath = path;
		if (MqlUtils.isOutputPath(relativePath)) {
			return getOutputSchema(relativePath);
		} else if (startsWithVariable(relativePath)) {
			MqlSchema schemaFromVar = getSchemaFromVariable(relativePath);
			if (schemaFromVar != null)
				return schemaFromVar;
		}

		// Subclass hook; a non-null answer bypasses all schema walking below.
		MqlSchema mqlSchema = getSchemaFromContext(relativePath);
		if (mqlSchema != null)
			return mqlSchema;

		InputSchemaContext inSchCtx = this;
		boolean found = false;
		if (inSchCtx.hasLinkedSchemaContext()) {
			// The newest linked context whose schema resolves the path wins; failures are ignored
			// so older ones can be tried.
			for (int index = inSchCtx.getLinkedSchemaContextSize() - 1; !found && index >= 0; index--) {
				InputSchemaContext linkedSchCtx = inSchCtx.getLinkedSchemaContext(index);
				try {
					mqlSchema = get(linkedSchCtx.getMqlSchema(), linkedSchCtx.getAlias(), relativePath);
					found = true;
				} catch (MqlSchemaException e) {
					found = false;
				}
			}
		}
		if (!found) {
			try {
				mqlSchema = get(inSchCtx.getMqlSchema(), inSchCtx.getAlias(), relativePath);
				found = true;
			} catch (MqlSchemaException e) {
				found = false;
			}
		}
		boolean searchInParents = true;
		// A path starting with this context's alias, such as "a.name" under alias "a", is scoped
		// to this context, so a miss here is reported instead of being retried in parents.
		if (!found && inSchCtx.hasAlias()) {
			// Relative path starts with this context's alias,
			// so the search must not look in parents
			if (MqlUtils.pathStartsWith(relativePath, inSchCtx.getAlias())) {
				searchInParents = false;
			}
		}
		if (!found && inSchCtx.hasParentContext() && searchInParents) {
			inSchCtx = inSchCtx.getParentContext();
			try {
				// The parent applies the full getSchema sequence, including its own parents,
				// recursively.
				mqlSchema = inSchCtx.getSchema(relativePath);
				found = true;
			} catch (MqlSchemaException e) {
				found = false;
			}
		}
		if (!found) {
			// The message uses this context's schema full path, not the parent's.
			String errorMsg = getErrorMsg(path, getMqlSchema().getFullPath());
			throw new MqlSchemaException(errorMsg);
		}
		return mqlSchema;
	}

	/**
	 * Returns null so getSchema continues; subclasses can override it to resolve paths before the
	 * schema walk.
	 */
	protected MqlSchema getSchemaFromContext(String path) {
		return null;
	}

	/**
	 * Chooses the in-context message when there is a parent and a full path to name, and the root
	 * message otherwise.
	 */
	protected String getErrorMsg(String path, SchemaPath fullPath) {
		String errorMsg;
		errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path);
		if (hasParentContext() && fullPath != null) {
			errorMsg = Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString());
		} else {
			errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
		}
		return errorMsg;
	}

	protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath) throws MqlSchemaException {
		return get(mqlSchema, alias, relativePath, true);
	}

	/**
	 * Resolves a path one segment at a time, recursing through next. An unknown schema answers
	 * every path with the unknown schema. When the schema's full path is a prefix of the requested
	 * path, that prefix is removed and the rest is resolved with checkFullPath false, so the
	 * prefix is not checked again.
	 */
	protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath, boolean checkFullPath)
			throws MqlSchemaException {
		if (MqlSchemaUtils.hasUnknown(mqlSchema))
			return MqlSchemaConstants.getUnknownSchema();
		
		if (checkFullPath) {
			SchemaPath fullPath = mqlSchema.getFullPath();
			if (fullPath != null) {
				if (!streamContext && fullPath.matches(relativePath))
					return mqlSchema;
				else if (!fullPath.matches(relativePath) && fullPath.isRootOf(relativePath)) {
					// Relative path lies under the schema full path
					return get(mqlSchema, alias, fullPath.getRelativePath(relativePath), false);
				}
			}
		}

		MqlSchema currentMqlSchema = unref(mqlSchema, true);

		// The first segment ends at the next dot as found by HPathUtils; with no dot, the whole
		// path is the segment.
		int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
		String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
		int nextOpeningSqBracketIndex = segment.indexOf("[");
		if (nextOpeningSqBracketIndex == 0) {
			// 'segment' path starts with an index
			int nextClosingSqBracketIndex = segment.indexOf("]");
			// Finds a further index after the first one; for "[0][1]" it gives 3, so the remainder
			// is "[1]". It gives -1 when there is none, and the dot then drives continuation.
			nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);

			// check if schema is an array, if so return the item schema
			if (currentMqlSchema.getSchemaType() == SchemaType.ARRAY) {
				ArrayMqlSchema arraySchema = (ArrayMqlSchema) currentMqlSchema;
				MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
				return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
			}
			// otherwise, get the alternative which is an array
			else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
				ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
				// Tries each array alternative in order and returns the first whose remaining path
				// resolves; failures move on to the next alternative.
				for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
					MqlSchema altSchema = unref(alternative.getSchema(), true);
					if (altSchema.getSchemaType() == SchemaType.ARRAY) {
						ArrayMqlSchema arraySchema = (ArrayMqlSchema) altSchema;
						MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
						try {
							return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
						} catch (MqlSchemaException e) {
						}
					}
				}
			}
		} else {
			// Removes a trailing index, so "items[2]" becomes "items", with continuation from
			// index 5.
			segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;

			// The alias names the current schema itself, so the walk continues from that schema.
			if (alias != null && alias.equals(segment)) {
				return next(currentMqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
			} else if ("entry".equals(segment)) {
				if (MqlSchemaUtils.isMap(currentMqlSchema, true)) {
					ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) currentMqlSchema);
					return next(mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
				} else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
					ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
					for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
						MqlSchema altSchema = unref(alternative.getSchema(), true);
						if (MqlSchemaUtils.isMap(altSchema, true)) {
							ArrayMqlSchema mapAltSchema = (ArrayMqlSchema) altSchema;
							try {
								ArrayMqlSchema mapEntries = MqlSchemaUtils.getMapEntriesSchema(mapAltSchema);
								return next(mapEntries, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
							} catch (MqlSchemaException e) {
							}
						}
					}
				}
			}

			if (currentMqlSchema.getSchemaType() == SchemaType.RECORD) {
				RecordMqlSchema recordMqlSchema = (RecordMqlSchema) currentMqlSchema;
				MqlSchemaField field = recordMqlSchema.getField(segment);
				if (field != null) {
					return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
				}
			} else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
				ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
				// An alternative-selector segment picks that alternative by index; an out-of-range
				// index fails at once rather than falling back.
				if (MqlUtils.isAlternative(segment)) {
					int altIndex = MqlUtils.getAlternativeIndex(segment);
					if (choiceSchema.isValidAlternativeIndex(altIndex))
						return next(choiceSchema.getAlternative(altIndex).getSchema(), nextOpeningSqBracketIndex,
								nextDotIndex, relativePath);
					else
						throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeIndex", relativePath));
				} else {
					// Otherwise the first record alternative that has the field and resolves the
					// rest of the path wins.
					for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
						MqlSchema altSchema = unref(alternative.getSchema(), true);
						if (altSchema.getSchemaType() == SchemaType.RECORD) {
							RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
							MqlSchemaField field = recordAltSchema.getField(segment);
							if (field != null) {
								try {
									return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
								} catch (MqlSchemaException e) {
								}
							}
						}
					}
				}
			}
		}
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", relativePath));
	}

	/**
	 * Continues only when a bracket or a dot follows the segment; the alias is dropped because it
	 * applies only to a path's first segment.
	 */
	protected MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex,
			String relativePath) {
		if (nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
			String path = getNextPath(relativePath, nextOpeningSqBracketIndex, nextDotIndex);
			return get(mqlSchema, null, path);
		}
		return mqlSchema;
	}

	/**
	 * A bracket takes precedence and is kept, so the next step sees an index segment. For example,
	 * "items[2].name" gives "[2].name", then "name".
	 */
	protected String getNextPath(String relativePath, int nextOpeningSqBracketIndex, int nextDotIndex) {
		String path = relativePath;
		if (nextOpeningSqBracketIndex > 0) {
			path = path.substring(nextOpeningSqBracketIndex);
		} else {
			path = path.substring(nextDotIndex + 1);
		}
		return path;
	}

	/**
	 * Only a leading "$" marks a variable path.
	 */
	protected boolean startsWithVariable(String path) {
		return path.startsWith("$");
	}

	/**
	 * The first dotted segment names the variable. For example, "$v.a.b" looks up "$v", then
	 * resolves "a.b" inside its schema with no alias. A null or unknown variable schema is
	 * returned without resolving the rest of the path.
	 */
	protected MqlSchema getSchemaFromVariable(String path) {
		MqlSchema variableSchema = null;
		String relativePath = path;
		int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
		String variable = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
		variableSchema = interpreterContext.getVariableSchema(variable, this);
		if (variableSchema != null && !MqlSchemaUtils.isUnknown(variableSchema) && nextDotIndex > 0) {
			relativePath = relativePath.substring(nextDotIndex + 1);
			return get(variableSchema, null, relativePath);
		}
		return variableSchema;
	}

	protected MqlSchema unref(MqlSchema schema, boolean expand) {
		return MqlSchemaUtils.unref(schema, expand);
	}

	protected boolean isArrayNotMap(MqlSchema schema) {
		return MqlSchemaUtils.isArrayNotMap(schema);
	}

	/**
	 * The master context is added first, then its linked contexts in index order.
	 */
	protected RecordMqlSchema buildMixRecordSchema(InputSchemaContext masterCtx) {
		int size = masterCtx.getLinkedSchemaContextSize();
		RecordMqlSchema mixedRecordSchema = new RecordMqlSchema(interpreterContext);
		populateMixedRecordSchema(mixedRecordSchema, masterCtx);

		for (int i = 0; i < size; i++) {
			InputSchemaContext linkedSchCtx = masterCtx.getLinkedSchemaContext(i);
			populateMixedRecordSchema(mixedRecordSchema, linkedSchCtx);
		}
		return mixedRecordSchema;
	}

	/**
	 * An aliased context becomes one optional field named by its alias and holding its whole
	 * schema; an unaliased one must be a record, whose fields are copied with their names and
	 * optional flags.
	 */
	protected void populateMixedRecordSchema(RecordMqlSchema mixedRecordSchema, InputSchemaContext inputCtx) {
		if (inputCtx.hasAlias()) {
			mixedRecordSchema.addField(inputCtx.getAlias(), null, inputCtx.getMqlSchema(), true);
		} else {
			if (!(inputCtx.getMqlSchema() instanceof RecordMqlSchema))
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotBuildMixedSchema"));
			RecordMqlSchema masterSchema = (RecordMqlSchema) inputCtx.getMqlSchema();
			for (MqlSchemaField field : masterSchema.getFields()) {
				mixedRecordSchema.addField(field.getName(), field.getOriginalName(), field.getSchema(),
						field.isOptional());
			}
		}
	}

	/**
	 * Base contexts have no linked contexts; the path lookups above call the size and index
	 * accessors only after this returns true.
	 */
	@Override
	public boolean hasLinkedSchemaContext() {
		return false;
	}

	@Override
	public int getLinkedSchemaContextSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputSchemaContext getLinkedSchemaContext(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MqlSchema getMixedMqlSchema() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isGroupBy() {
		return false;
	}

	/**
	 * Storing the same path again replaces the earlier schema; getOutputSchema reads it from this
	 * context or from any context whose parent chain reaches it.
	 */
	@Override
	public void storeOutputSchema(String path, MqlSchema schema) {
		if (this.outputSchemaMap == null) {
			this.outputSchemaMap = new HashMap<>();
		}
		this.outputSchemaMap.put(path, schema);
	}
}
