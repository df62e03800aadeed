/*
 * Resolves dotted and bracketed paths against a datum's value, guided by its schema, and falls
 * back to parent datums when a path is not found locally. get(String, PathSearchPolicy,
 * StreamInfo, FastPath) first tries a cached FastPath keyed by path and stream id. On a miss it
 * walks the value one segment at a time through get(Object, ...) and next(), recording array,
 * alternative and field indexes into the FastPath being built, and registers the outcome in the
 * context's fast-path cache. getArray turns a resolved value into a DatumArray for streaming and
 * publishes its array schema on the StreamInfo. Locally stored values live in a lazily created
 * map, and context global variables win over it; FullPath tracks the canonical path of the value
 * reached.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public abstract class AbstractMqlDatum implements MqlDatum, StoreDatum {

    /**
     * Fixed at construction; supplies the datum adapter, schema lookup, fast-path cache, global
     * variables and expression evaluation used throughout.
     */
    private MqlInterpreterContext context;
    /**
     * Local stored values (variables and output values), null until the first store call.
     */
    private Map<String, Object> store;
    /**
     * Together with startOfStream, limits the parent search when the policy is
     * isOnlyInCurrentStream: parents are searched only when this is true and startOfStream is
     * false.
     */
    private boolean inStream = false;
    private boolean startOfStream = false;
    /**
     * Part of the fast-path cache key; while it is null no fast path is looked up or built for
     * this datum.
     */
    private StreamId streamId;
    /**
     * One scratch instance per datum, reset before each record field lookup, so its contents hold
     * only until the next lookup.
     */
    private FastIndexes fastIndexes = new FastIndexes();
    /**
     * Defaults to true and is overridden by the interpreter config when one is present.
     */
    private boolean fastPathEnabled = true;

    /**
     * The context must be non-null, since it is dereferenced here.
     */
    protected AbstractMqlDatum(MqlInterpreterContext context) {
        this.context = context;
        if (context.hasInterpreterConfig()) {
            this.fastPathEnabled = context.getInterpreterConfig().isFastPathEnabled();
        }
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    protected DatumAdapter getDatumAdapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    @Override
    public boolean isInStream() {
        return inStream;
    }

    public MqlDatum setInStream(boolean inStream) {
        this.inStream = inStream;
        return this;
    }

    @Override
    public boolean isStartOfStream() {
        return startOfStream;
    }

    public MqlDatum setStartOfStream(boolean startOfStream) {
        this.startOfStream = startOfStream;
        return this;
    }

    protected DatumArray getArray(String path, StreamInfo streamInfo) throws MqlDatumException {
        return getArray(path, PathSearchPolicy.FULL, streamInfo);
    }

    /**
     * Sources are tried in order: stored variable, output path, then a normal path lookup. An
     * array value becomes its own list; any other non-null, non-missing value becomes a one-item
     * list whose schema is wrapped in an array schema. Null and missing both give NULL_OR_MISSING.
     */
    protected DatumArray getArray(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        Object object = null;
        if (isStoredVariable(path)) {
            object = getFromStore(path);
        } else if (MqlUtils.isOutputPath(path)) {
            object = getOutputValue(path);
        } else {
            object = get(path, pathSearchPolicy, streamInfo);
        }

        if (object != null && !MissingDatum.isMissingValue(object)) {
            // Under a recursive path policy an error yields an empty result rather than
            // null-or-missing; with other policies the error value is wrapped like any other
            // scalar below.
            if (ErrorDatum.isErrorValue(object) && pathSearchPolicy.isRecursivePath()) {
                return DatumArray.EMPTY;
            }
            // The schema comes from the value itself, so for an array it is already an array
            // schema and is published as is.
            MqlSchema mqlSchema = context.getMqlSchemaForValue(object);
            if (getDatumAdapter().isArray(object)) {
                setStreamSchema(streamInfo, mqlSchema);
                return newDatumArray(getDatumAdapter().getArrayAsList(object));
            }
            return newDatumArray(wrapInArray(object, mqlSchema, streamInfo));
        }

        // Even with no data, a missing value that carries a schema still publishes the stream
        // schema, so consumers learn the item type; a scalar schema is wrapped into an array
        // schema first.
        if (object != null && MissingDatum.isMissingValueWithSchema(object)) {
            MqlSchema missingValueSchema = MissingDatum.getMissingValueSchema(object);
            ArrayMqlSchema streamSchema = wrapInArrayIfNeeded(missingValueSchema);
            setStreamSchema(streamInfo, streamSchema);
        }

        return DatumArray.NULL_OR_MISSING;
    }

    protected DatumArray newDatumArray(List<?> listOfDatum) {
        return DatumArray.newDatumArray(listOfDatum);
    }

    /**
     * Besides building the one-item list, this publishes the wrapped array schema on streamInfo as
     * a side effect.
     */
    protected List<Object> wrapInArray(Object value, MqlSchema mqlSchema, StreamInfo streamInfo) {
        ArrayMqlSchema arraySchema = wrapInArray(mqlSchema);
        setStreamSchema(streamInfo, arraySchema);
        return Collections.singletonList(value);
    }

    protected ArrayMqlSchema wrapInArray(MqlSchema mqlSchema) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(mqlSchema);
        return arraySchema;
    }

    /**
     * Avoids nesting an array schema inside another when the schema is already an array.
     */
    protected ArrayMqlSchema wrapInArrayIfNeeded(MqlSchema mqlSchema) {
        if (mqlSchema instanceof ArrayMqlSchema) {
            return (ArrayMqlSchema) mqlSchema;
        }
        return wrapInArray(mqlSchema);
    }

    /**
     * streamInfo is optional; with null the schema is simply dropped.
     */
    protected void setStreamSchema(StreamInfo streamInfo, MqlSchema mqlSchema) {
        if (streamInfo != null) {
            streamInfo.setMqlSchema(mqlSchema);
        }
    }

    protected Stream<?> getStream(String path, StreamInfo streamInfo) throws MqlDatumException {
        return getArray(path, streamInfo).stream();
    }

    /**
     * Evaluates the expression with FATAL severity in the context of this datum and streamInfo,
     * then wraps the result as the path variant does, but with no null or missing check, so any
     * non-array result becomes a one-item list.
     */
    protected DatumArray getArray(ELNode sourceNode, StreamInfo streamInfo) throws MqlDatumException {
        ExprEvalContext exprEvalCtx = new ExprEvalContext(this, streamInfo);
        Object source = getContext().evalExpr(sourceNode, exprEvalCtx, SeverityLevel.FATAL);
        MqlSchema mqlSchema = context.getMqlSchemaForValue(source);
        if (getDatumAdapter().isArray(source)) {
            setStreamSchema(streamInfo, mqlSchema);
            return newDatumArray(getDatumAdapter().getArrayAsList(source));
        }
        return newDatumArray(wrapInArray(source, mqlSchema, streamInfo));
    }

    protected Stream<?> getStream(ELNode sourceNode, StreamInfo streamInfo) throws MqlDatumException {
        return getArray(sourceNode, streamInfo).stream();
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

    /**
     * Performs a full lookup and reports false only when it throws; with a policy that returns an
     * error value instead of throwing, this still reports true.
     */
    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        try {
            get(path, pathSearchPolicy);
            return true;
        } catch (MqlDatumException e) {
            return false;
        }
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        return get(path, PathSearchPolicy.FULL);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return get(path, pathSearchPolicy, null);
    }

    /**
     * Only datums with a stream id get a key; null disables the fast path for this lookup.
     */
    protected FastPath.FastPathKey getFastPathKey(MqlDatum datum, String path) {
        if (datum.hasStreamId()) {
            return new FastPath.FastPathKey(path, datum.getStreamId());
        }
        return null;
    }

    /**
     * Replays a cached fast path: the datum index is zero or negative and counts parent hops, so
     * -1 reads the parent's value and -2 the grandparent's. If the chain is shorter than recorded,
     * FastPath.ERROR is returned and the caller falls back to the normal walk.
     */
    protected Object get(FastPath fastPath, PathSearchPolicy pathSearchPolicy) {
        // up to current datum
        int datumIndex = fastPath.getDatumIndex();
        MqlDatum datum = this;
        Object value = datum.getValue();
        // go up to parents
        for (; datumIndex < 0; datumIndex++) {
            datum = datum.getParent();
            if (datum == null) {
                return FastPath.ERROR;
            }
            value = datum.getValue();
        }
        return context.getDatumConfig().getDatumAdapter().getValue(value, fastPath.getFastIndexes());
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        return get(path, pathSearchPolicy, streamInfo, null);
    }

    /**
     * When the adapter cannot follow choice schemas in a fast path, building stops at the first
     * choice encountered, and the stopped path is registered under its key.
     */
    protected void checkFastPathChoiceSupport(FastPath fastPath) {
        if (fastPath != null && fastPath.isBuilding()
                && !context.getDatumConfig().getDatumAdapter().isFastPathSupportChoice()) {
            fastPath.stop();
            context.getFastPathCache().registerFastPath(fastPath);
        }
    }

    /**
     * Stores the full path reached so a later cached hit can restore it on StreamInfo, then
     * registers the completed path.
     */
    protected void fastPathOk(FastPath fastPath, FullPath fullPath) {
        if (fastPath != null && fastPath.isBuilding()) {
            if (fullPath != null) {
                fastPath.setFullPath(fullPath.getPath());
            }
            fastPath.finishOk();
            context.getFastPathCache().registerFastPath(fastPath);
        }
    }

    /**
     * Marks the path being built as failed and registers it under its key.
     */
    protected void fastPathError(FastPath fastPath) {
        if (fastPath != null && fastPath.isBuilding()) {
            fastPath.finishError();
            context.getFastPathCache().registerFastPath(fastPath);
        }
    }

    /**
     * With register false, the stopped path is not put into the cache by this call.
     */
    protected void fastPathStop(FastPath fastPath, boolean register) {
        if (fastPath != null && fastPath.isBuilding()) {
            fastPath.stop();
            if (register) {
                context.getFastPathCache().registerFastPath(fastPath);
            }
        }
    }

    /**
     * Called once per datum level visited, so after a parent search the index reflects how many
     * levels up the value was found.
     */
    protected void fastPathUpdateDatumIndex(FastPath fastPath) {
        if (fastPath != null && fastPath.isBuilding()) {
            fastPath.setDatumIndex(fastPath.getDatumIndex() - 1);
        }
    }

    protected void fastPathAppendIndexes(FastPath fastPath, FastIndexes fastIndexes) {
        if (fastPath != null && fastPath.isBuilding()) {
            fastPath.appendIndexes(fastIndexes);
        }
    }

    protected void fastPathAppendIndex(FastPath fastPath, int index) {
        if (fastPath != null && fastPath.isBuilding()) {
            fastPath.appendIndex(index);
        }
    }

    protected boolean isFastPathEnabled() {
        return fastPathEnabled;
    }

    /**
     * Parent recursion passes its FastPath in, so only the outermost call consults the cache.
     * Paths starting with "$" never use the fast path.
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {

        boolean bypassStandardProcess = false;
        FastPath theFastPath = fastPath;
        if (fastPath == null && isFastPathEnabled() && !pathSearchPolicy.isFastPathDisabled() && !path.startsWith("$")) {
            FastPath.FastPathKey fastPathKey = getFastPathKey(this, path);
            if (fastPathKey != null) {
                if (context.getFastPathCache().hasFastPath(fastPathKey)) {
                    theFastPath = context.getFastPathCache().getFastPath(fastPathKey);
                    if (theFastPath.isOk()) {
                        // A cached path whose replay returns ERROR falls through to the normal
                        // walk below, keeping the cached FastPath as theFastPath.
                        Object value = get(theFastPath, pathSearchPolicy);
                        if (!FastPath.isError(value)) {
                            if (streamInfo != null && theFastPath.hasFullPath()) {
                                streamInfo.setFullPath(theFastPath.getFullPath());
                            }
                            return value;
                        }
                    } else if (theFastPath.isNotOk()) {
                        // A cached failure skips the walk entirely and goes straight to the
                        // not-found handling below.
                        bypassStandardProcess = true;
                    }
                } else {
                    // No cache entry yet, so a new path starts building during this lookup.
                    theFastPath = new FastPath(fastPathKey);
                }
            }
        }

        boolean found = false;
        Object value = null;

        if (!bypassStandardProcess) {
            MqlDatum dat = this;
            try {
                // Non-null only when the datum has a full path; a fresh FullPath is made per
                // lookup because it accumulates state.
                FullPath fp = getFullPath(dat);
                // The datum index is decremented before walking, once for this level.
                fastPathUpdateDatumIndex(theFastPath);
                // The walk starts with this datum's alias, so a path that begins with the alias is
                // resolved against the datum's own value.
                value = get(dat.getValue(), dat.getAlias(), dat.getMqlSchema(), fp, path, theFastPath);
                if (ErrorDatum.isErrorValue(value)) {
                    found = false;
                } else {
                    found = true;
                    if (streamInfo != null && fp != null) {
                        streamInfo.setFullPath(fp.getPath());
                    }
                    fastPathOk(theFastPath, fp);
                }
            } catch (MqlDatumException e) {
                found = false;
            }
            boolean searchInParents = pathSearchPolicy.searchInParents();
            // A path that starts with this datum's alias, or else with a field of its record (as a
            // parameter of a parameterized WITH), belongs to this datum, so a miss here is final
            // and parents are not searched.
            if (!found && (dat.hasAlias() ? MqlUtils.pathStartsWith(path, dat.getAlias()) : startsWithField(dat, path))) {
                searchInParents = false;
            }
            if (!found && dat.hasParent() && searchInParents) {
                if (!pathSearchPolicy.isOnlyInCurrentStream() || (dat.isInStream() && !dat.isStartOfStream())) {
                    dat = dat.getParent();
                    try {
                        // The parent receives the same FastPath so it keeps building it, and the
                        // parent applies this same logic in turn, recursing further up if needed.
                        value = dat.get(path, pathSearchPolicy, streamInfo, theFastPath);
                        found = !ErrorDatum.isErrorValue(value);
                    } catch (MqlDatumException e) {
                        // same as above
                        found = false;
                    }
                }
            }
        }

        if (!found) {
            fastPathError(theFastPath);

            String msg = Messages.getMessage("MqlSchema.invalidPath", path);
            // Depending on the policy, a miss is returned as an error value or thrown as
            // MqlUnknownPathException.
            if (pathSearchPolicy.noExceptionIfNotFound()) {
                return ErrorDatum.errorValue(msg);
            }
            throw new MqlUnknownPathException(msg);
        }

        return value;
    }

    /**
     * True when index is at the last character or beyond; e.g. for "[3]" the closing bracket at 2
     * is the end, since 2 >= 3 - 1.
     */
    protected boolean isEndOfPath(String path, int index) {
        return index >= path.length() - 1;
    }

    /**
     * Consumes the first segment of relativePath against value and hands the rest to next(), which
     * calls back here, so one call is made per segment. Each branch either extends or stops the
     * fast path being built.
     */
    protected Object get(Object value, String alias, MqlSchema currentMqlSchema, FullPath fullPath, String relativePath,
            FastPath fastPath) throws MqlDatumException {
        // The FullPath is compared only once. An exact match returns the whole value; a partial
        // match strips the known prefix and continues, e.g. full path "a.b" and path "a.b.c"
        // resume with "c".
        if (fullPath != null && !fullPath.isChecked()) {
            MatchingResult result = fullPath.check(relativePath);
            if (result == MatchingResult.EXACT_MATCH) {
                fastPathStop(fastPath, true);
                return value;
            } else if (result == MatchingResult.PARTIAL_MATCH) {
                fastPathStop(fastPath, true);
                return get(value, alias, currentMqlSchema, fullPath, fullPath.getRelativePath(relativePath), fastPath);
            }
        }

        DatumAdapter datumAdapter = getDatumAdapter();
        // Schema references are resolved first so the type switch below sees the real schema type.
        MqlSchema mqlSchema = unref(currentMqlSchema, true);
        MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
        // next dot
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        // segment = next node, remove the rest
        String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        // remove [rest
        int nextOpeningSqBracketIndex = HPathUtils.nextOpeningSqBracketIndex(segment);

        // The segment begins with a bracket, so it indexes the current value: an array position or
        // a map key.
        if (nextOpeningSqBracketIndex == 0) { // [...

            // Brackets on a value that is neither an array nor a map cannot resolve; under a
            // choice schema the fast path is stopped without being registered.
            if (!datumAdapter.isArray(value) && !datumAdapter.isMap(value)) {
                if (schemaType == MqlSchema.SchemaType.CHOICE) {
                    // choice contains any map/array
                    fastPathStop(fastPath, false);
                }
                throw new MqlUnknownPathException();
            }

            Object arrayItemOrMapValue = null;
            int nextClosingSqBracketIndex = HPathUtils.nextClosingSqBracketIndex(segment);
            String predicateValue = segment.substring(nextOpeningSqBracketIndex + 1, nextClosingSqBracketIndex);

            if (datumAdapter.isArray(value)) {
                // array access
                List<?> array = datumAdapter.getArrayAsList(value);
                int index = -1;
                // A quoted index is accepted, e.g. ["2"] reads position 2.
                if (ExprValueUtils.hasQuotes(predicateValue)) {
                    predicateValue = ExprValueUtils.unQuote(predicateValue);
                }
                try {
                    // A non-numeric index is an error rather than a miss. A negative index parses
                    // here and then fails the bounds check below.
                    index = Integer.parseInt(predicateValue);
                } catch (NumberFormatException e) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidIndexInPath", relativePath), e);
                }
                // The index is recorded before the bounds check, so a replay uses it even when it
                // pointed past the end during this walk.
                fastPathAppendIndex(fastPath, index);

                // An out-of-range index gives MissingDatum.VALUE; if more path follows, the fast
                // path is stopped without being registered.
                try {
                    arrayItemOrMapValue = array.get(index);
                } catch (IndexOutOfBoundsException e) {
                    if (!isEndOfPath(relativePath, nextClosingSqBracketIndex)) {
                        fastPathStop(fastPath, false);
                    }
                    return MissingDatum.VALUE;
                }
            } else { // we are on a Map
                // Map lookups are by key, so they cannot be replayed by index and the fast path
                // stops here.
                if (!MqlSchemaUtils.isMap(mqlSchema, true)) { // should not happen
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
                }
                fastPathStop(fastPath, true);
                String key = ExprValueUtils.unQuote(predicateValue); // map access content is a string
                arrayItemOrMapValue = datumAdapter.getMapValue(value, key);
            }

            // for next value after closing bracket ']': .a or [x] etc
            nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
            // For a choice, the alternative matching the current value gives the parent schema; if
            // none is valid, the choice schema itself is checked below.
            MqlSchema itemOrValueParentSchema = mqlSchema;
            if (schemaType == MqlSchema.SchemaType.CHOICE) {
                checkFastPathChoiceSupport(fastPath);
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                int altIndex = datumAdapter.resolveChoice(choiceSchema, value);
                if (choiceSchema.isValidAlternativeIndex(altIndex)) {
                    itemOrValueParentSchema = unref(choiceSchema.getAlternative(altIndex).getSchema(), true);
                }
            }
            // Map schemas are array schemas here too, as the cast in the entry branch shows, so
            // this test covers both arrays and maps.
            if (itemOrValueParentSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(itemOrValueParentSchema);
                return next(arrayItemOrMapValue, itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath,
                        relativePath, fastPath);
            }
            // incompatible schema
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
        }

        // remove open bracket: a[x] => a
        segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;

        // The segment names the datum itself, so it is consumed without a field lookup; e.g. alias
        // "o" with path "o.name" continues with "name" on the same value.
        if (alias != null && alias.equals(segment)) {
            return next(value, mqlSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
        }

        // segment is entry
        if ("entry".equals(segment)) {
            // 1st case: map[string, object]
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                // The full path records "entry" and the walk continues on the adapter's list of
                // map entries, which has no index-based replay.
                updateFullPath(fullPath, segment);
                ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) mqlSchema);
                Object mapEntries = datumAdapter.getMapEntries(value, mapEntriesSchema);
                fastPathStop(fastPath, true);
                return next(mapEntries, mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath,
                        fastPath);
            }
            // 2d case: choice [NULL, map[...]]
            if (schemaType == MqlSchema.SchemaType.CHOICE) {
                // Only the alternatives that are maps are kept; the value is then matched against
                // them to find the map schema.
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                ChoiceMqlSchema filteredChoiceSchema = MqlSchemaUtils.filterAlternativesUnref(choiceSchema,
                        s -> MqlSchemaUtils.isMap(s, true), true);
                if (filteredChoiceSchema != null) {
                    int altIndex = datumAdapter.resolveChoice(filteredChoiceSchema, value);
                    if (filteredChoiceSchema.isValidAlternativeIndex(altIndex)) {
                        MqlSchema altSchema = filteredChoiceSchema.getAlternative(altIndex).getSchema();
                        updateFullPath(fullPath, segment);
                        ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) altSchema);
                        Object mapEntries = datumAdapter.getMapEntries(value, mapEntriesSchema);
                        fastPathStop(fastPath, true);
                        return next(mapEntries, mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath,
                                relativePath, fastPath);
                    }
                }
            }
        }

        // segment is #n
        if (MqlUtils.isAlternative(segment) && schemaType == MqlSchema.SchemaType.CHOICE) {
            // Selects choice alternative n; the index is recorded so a replay can pick the same
            // alternative.
            checkFastPathChoiceSupport(fastPath);
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            int altIndex = MqlUtils.getAlternativeIndex(segment);
            if (choiceSchema.isValidAlternativeIndex(altIndex)) {
                fastPathAppendIndex(fastPath, altIndex);
                Object altValue = datumAdapter.getMatchedAlternativeValue(choiceSchema, altIndex, value);
                // A null alternative value means the value does not match that alternative, giving
                // MissingDatum.VALUE instead of an error.
                if (altValue != null) {
                    updateFullPath(fullPath, segment);
                    MqlSchema altSchema = choiceSchema.getAlternative(altIndex).getSchema();
                    return next(altValue, altSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath,
                            fastPath);
                }
                fastPathStop(fastPath, false);
                return MissingDatum.VALUE;
            }
            // An alternative index outside the choice is an unknown path.
            throw new MqlUnknownPathException();
        }

        // record field access
        fastIndexes.reset();
        Object fieldValue = datumAdapter.getRecordFieldValue(value, segment, fastIndexes);
        // The adapter either reports that the field cannot be replayed by index (stopped) or
        // supplies the indexes that locate it.
        if (fastIndexes.isStopped()) {
            fastPathStop(fastPath, true);
        } else if (fastIndexes.hasIndexes()) {
            fastPathAppendIndexes(fastPath, fastIndexes);
        }
        // A null field at the last segment is returned as null; with more path to follow it
        // becomes MissingDatum.VALUE.
        if (fieldValue == null) {
            if (nextDotIndex < 0 && nextOpeningSqBracketIndex < 0) {
                return null;
            }
            fastPathStop(fastPath, false);
            return MissingDatum.VALUE;
        }
        // A missing field is returned as is; the fast path is stopped without being registered
        // only when path remains.
        if (MissingDatum.isMissingValue(fieldValue)) {
            if (nextDotIndex >= 0 || nextOpeningSqBracketIndex >= 0) {
                fastPathStop(fastPath, false);
            }
            return fieldValue;
        }
        // Under a choice schema an error becomes MissingDatum.VALUE; otherwise the error is
        // returned and the top-level get treats it as not found.
        if (ErrorDatum.isErrorValue(fieldValue)) {
            if (schemaType == MqlSchema.SchemaType.CHOICE) {
                fastPathStop(fastPath, false);
                return MissingDatum.VALUE;
            } else {
                return fieldValue;
            }
        }

        // The segment is appended to the full path only after a usable value has been found.
        updateFullPath(fullPath, segment);
        MqlSchema fieldParentSchema = mqlSchema;
        if (schemaType == MqlSchema.SchemaType.CHOICE) {
            checkFastPathChoiceSupport(fastPath);
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            int altIndex = datumAdapter.resolveChoice(choiceSchema, value);
            if (choiceSchema.isValidAlternativeIndex(altIndex)) {
                fieldParentSchema = unref(choiceSchema.getAlternative(altIndex).getSchema(), true);
            }
        }
        // The field's schema comes from the record schema, or from the matched alternative under a
        // choice, and guides the next segment.
        if (fieldParentSchema.getSchemaType() == MqlSchema.SchemaType.RECORD) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) fieldParentSchema;
            MqlSchema fieldSchema = recordSchema.getField(segment).getSchema();
            return next(fieldValue, fieldSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath,
                    fastPath);
        }
        // incompatible schema
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
    }

    protected void updateFullPath(FullPath fullPath, String segment) {
        if (fullPath != null) {
            fullPath.append(segment);
        }
    }

    /**
     * When both indexes are zero or less the segment was the last one and value is the result. A
     * bracket continues from the bracket itself and a dot from just after it, e.g. "a[1].b"
     * continues with "[1].b" and "a.b" with "b".
     */
    protected Object next(Object value, MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex,
            FullPath fullPath, String relativePath, FastPath fastPath) {
        if (nextOpeningSqBracketIndex <= 0 && nextDotIndex <= 0) {
            return value;
        }
        String path = relativePath;
        if (nextOpeningSqBracketIndex > 0) {
            path = path.substring(nextOpeningSqBracketIndex);
        } else {
            path = path.substring(nextDotIndex + 1);
        }
        return get(value, null, mqlSchema, fullPath, path, fastPath);
    }

    /**
     * A null value throws; otherwise the cast is unchecked but guarded by the isAssignableFrom
     * test just before it.
     */
    public <T> T getValue(Class<T> valueClass) {
        Object value = getValue();
        if (value == null) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.noValue"));
        }
        if (valueClass.isAssignableFrom(value.getClass())) {
            return (T) value;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidValueClass", value.getClass(), valueClass));
    }

    @Override
    public boolean isRecord() {
        return getDatumAdapter().isRecord(getValue());
    }

    @Override
    public boolean isArray() {
        return getDatumAdapter().isArray(getValue());
    }

    @Override
    public boolean isMap() {
        return getDatumAdapter().isMap(getValue());
    }

    @Override
    public boolean isEmpty() {
        // Empty means an empty array as judged by the adapter.
        return getDatumAdapter().isEmptyArray(getValue());
    }

    /**
     * An out-of-range index returns MissingDatum.VALUE rather than throwing.
     */
    @Override
    public Object getItem(int index) {
        try {
            return getDatumAdapter().getArrayAsList(getValue()).get(index);
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    protected Map<String, Object> getStore() {
        return store;
    }

    /**
     * Merges into the local store; a key that is already present takes the new value.
     */
    protected void storeValues(Map<String, Object> values) {
        if (store == null) {
            store = new HashMap<>();
        }
        store.putAll(values);
    }

    @Override
    public void storeValue(String key, Object value) {
        if (store == null) {
            store = new HashMap<>();
        }
        store.put(key, value);
    }

    /**
     * Global variables are checked before the local store, so a global of the same name hides a
     * local one here and in getStoredValue.
     */
    @Override
    public boolean hasStoredValue(String key) {
        if (context.isGlobalVariable(key)) {
            return true;
        }
        if (store != null) {
            return store.containsKey(key);
        }
        return false;
    }

    @Override
    public Object getStoredValue(String key) {
        if (context.isGlobalVariable(key)) {
            return context.getGlobalVariableValue(key);
        }
        if (store != null) {
            return store.get(key);
        }
        return null;
    }

    /**
     * A variable is a "$" name with no dot, e.g. "$x" but not "$x.a".
     */
    protected boolean isVariable(String path) {
        return path.startsWith("$") && path.indexOf(".") < 0;
    }

    /**
     * Drops a trailing index, e.g. "$v[0]" gives "$v"; a bracket at position 0 is kept.
     */
    protected String getVariableName(String variable) {
        int nextOpeningSqBracketIndex = variable.indexOf("[");
        return nextOpeningSqBracketIndex > 0 ? variable.substring(0, nextOpeningSqBracketIndex) : variable;
    }

    /**
     * Only the first segment's variable name is tested, so "$v[0].a" is a stored variable when
     * "$v" is stored.
     */
    protected boolean isStoredVariable(String path) {
        if (path.startsWith("$")) {
            int nextDotIndex = HPathUtils.nextDotIndex(path);
            if (nextDotIndex < 0) {
                return hasStoredValue(getVariableName(path));
            }
            String variable = path.substring(0, nextDotIndex);
            return hasStoredValue(getVariableName(variable));
        }
        return false;
    }

    /**
     * Looks up the variable, then resolves the remaining path against the stored value with its
     * own schema and no full path or fast path; e.g. "$v[0].a" continues with "[0].a" and "$v.a"
     * with "a". An error result throws MqlUnknownPathException, and a null or missing stored value
     * is returned without walking.
     */
    protected Object getFromStore(String path) {
        String relativePath = path;
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        String variable = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        Object storedValue = getStoredValue(getVariableName(variable));
        if (storedValue != null && !MissingDatum.isMissingValue(storedValue)) {
            int nextOpeningSqBracketIndex = variable.indexOf("[");
            if (nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                } else {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                }
                storedValue = get(storedValue, null, getContext().getMqlSchemaForValue(storedValue), null, relativePath,
                        null);

                if (ErrorDatum.isErrorValue(storedValue)) {
                    throw new MqlUnknownPathException(ErrorDatum.getError(storedValue));
                }
            }
            return storedValue;
        }
        return storedValue;
    }

    /**
     * The whole output path is used as the store key, and an absent key throws.
     */
    protected Object getOutputValue(String path) {
        if (!hasStoredValue(path)) {
            String msg = Messages.getMessage("MqlSchema.invalidPath", path);
            throw new MqlUnknownPathException(msg);
        }
        return getStoredValue(path);
    }

    @Override
    public boolean hasStreamId() {
        return streamId != null;
    }

    /**
     * Setting a stream id turns on fast-path caching for lookups made on this datum.
     */
    public MqlDatum setStreamId(StreamId streamId) {
        this.streamId = streamId;
        return this;
    }

    @Override
    public StreamId getStreamId() {
        return streamId;
    }

    protected FullPath getFullPath(MqlDatum datum) {
        return datum.hasFullPath() ? new FullPath(datum.getFullPath(), datum.isInStream()) : null;
    }

    /**
     * Copies only the stored values and the two stream flags; the context, stream id and fast-path
     * state are not copied.
     */
    protected void copyTo(AbstractMqlDatum datum) {
        Map<String, Object> store = getStore();
        if (store != null) {
            datum.storeValues(store);
        }
        datum.setInStream(isInStream());
        datum.setStartOfStream(isStartOfStream());
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * Compares the first segment, with any bracket removed, against the fields of the datum's
     * record schema; a datum without a record schema never matches.
     */
    protected boolean startsWithField(MqlDatum datum, String path) {
        MqlSchema schema = datum.hasMqlSchema() ? unref(datum.getMqlSchema(), true) : null;
        if (schema == null || schema.getSchemaType() != MqlSchema.SchemaType.RECORD) {
            return false;
        }
        int nextDotIndex = HPathUtils.nextDotIndex(path);
        String segment = nextDotIndex > 0 ? path.substring(0, nextDotIndex) : path;
        int nextOpeningSqBracketIndex = HPathUtils.nextOpeningSqBracketIndex(segment);
        segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;
        return ((RecordMqlSchema) schema).getField(segment) != null;
    }

    /**
     * Has three states: a null list means null or missing, an empty list means a result with no
     * items, and otherwise the list holds the items.
     */
    protected static class DatumArray {

        protected static final DatumArray NULL_OR_MISSING = new DatumArray();

        /**
         * Shared constant; its list is the immutable empty list, and no setter is reachable from
         * outside this class.
         */
        protected static final DatumArray EMPTY = new DatumArray().setListOfDatum(Collections.EMPTY_LIST);

        protected static DatumArray newDatumArray(List<?> listOfDatum) {
            return new DatumArray().setListOfDatum(listOfDatum);
        }

        private List<?> listOfDatum;

        public DatumArray() {
        }

        private DatumArray setListOfDatum(List<?> listOfDatum) {
            this.listOfDatum = listOfDatum;
            return this;
        }

        public boolean isNullOrMissing() {
            return listOfDatum == null;
        }

        public boolean isEmpty() {
            return listOfDatum != null && listOfDatum.isEmpty();
        }

        public List<?> getListOfDatum() {
            return listOfDatum;
        }

        public List<?> asList() {
            return listOfDatum != null ? listOfDatum : Collections.EMPTY_LIST;
        }

        public Stream<?> stream() {
            return listOfDatum != null ? listOfDatum.stream() : Stream.empty();
        }

    }

    /**
     * Holds the datum's own full path, compares it once against a requested path, and builds the
     * full path of the value reached as segments are appended.
     */
    protected static class FullPath {

        private String initialPath;
        private MatchingResult result;
        private String path;
        private boolean inStream;

        public FullPath(String initialPath) {
            this(initialPath, false);
        }

        public FullPath(String initialPath, boolean inStream) {
            this.initialPath = initialPath;
            this.inStream = inStream;
        }

        public boolean isChecked() {
            return result != null;
        }

        /**
         * The result is stored, so isChecked becomes true and later walk steps skip the
         * comparison.
         */
        public MatchingResult check(String path) {
            // In Stream, don't consider EXACT_MATCH to avoid returning the current stream
            if (!inStream && path.equals(initialPath)) {
                this.path = initialPath;
                result = MatchingResult.EXACT_MATCH;
            } else if (!path.equals(initialPath) && MqlUtils.pathStartsWith(path, initialPath)) {
                result = MatchingResult.PARTIAL_MATCH;
            } else {
                result = MatchingResult.NO_MATCH;
            }
            return result;
        }

        /**
         * Strips the initial path and a leading dot, e.g. initial "a.b" with path "a.b.c" gives
         * "c".
         */
        public String getRelativePath(String path) {
            String relativePath = path.substring(initialPath.length());
            return relativePath.startsWith(".") ? relativePath.substring(1) : relativePath;
        }

        public boolean isPartialMatch() {
            return result == MatchingResult.PARTIAL_MATCH;
        }

        /**
         * Starts from the initial path on the first call, e.g. initial "a" with segment "b" gives
         * "a.b"; after an exact match it extends the initial path.
         */
        public String append(String segment) {
            if (path == null) {
                path = initialPath;
            }
            path += "." + segment;
            return path;
        }

        /**
         * Stays null until an exact match or the first append.
         */
        public String getPath() {
            return path;
        }
    }

}
