/*
 * Makes one main datum and the extra datums reported by getExtraDatum and getExtraDatumSize behave
 * as a single datum. With no extras, schema and value come straight from the main datum. With
 * extras, one record schema and one record value are merged from all parts; each is built on first
 * need and then cached. Stored values and streams are looked up in the main datum first and then
 * in the extras in index order, while paths are searched in the extras from last to first before
 * the main datum. Subclasses decide how a returned stream is finalized and whether an unknown path
 * gives a missing value.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public abstract class AbstractMultiMqlDatum extends AbstractMqlDatum implements MultiDatum {

    /**
     * Parent and parent presence always come from this datum. Its fields come first in any merged
     * schema or record.
     */
    private MqlDatum mainDatum;

    /**
     * Cached merged value and schema, null until first built and never cleared here; copyTo hands
     * the same objects to the copy.
     */
    private Object mixedRecord;
    private RecordMqlSchema mixedSchema;

    protected AbstractMultiMqlDatum(MqlInterpreterContext context, MqlDatum mainDatum) {
        super(context);
        this.mainDatum = mainDatum;
    }

    @Override
    public MqlDatum getMainDatum() {
        return mainDatum;
    }

    @Override
    public boolean hasMqlSchema() {
        // Without extras, the main datum's own schema answers; otherwise the merged schema does.
        if (!hasExtraDatum()) {
            return mainDatum.hasMqlSchema();
        }
        // Builds the mixed schema on demand, as getMqlSchema does.
        return getMixedSchema() != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        if (!hasExtraDatum()) {
            return mainDatum.getMqlSchema();
        }
        return getMixedSchema();
    }

    @Override
    public boolean hasParent() {
        return mainDatum.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return mainDatum.getParent();
    }

    @Override
    public Object getValue() {
        if (!hasExtraDatum()) {
            return mainDatum.getValue();
        }
        // The merged record is built from the merged schema only once, so both share the same
        // field layout.
        if (mixedRecord == null) {
            mixedRecord = buildMixedRecord(getMixedSchema());
        }
        return mixedRecord;
    }

    @Override
    public boolean hasAlias() {
        // True if the main datum or any extra has an alias; stops at the first one found.
        if (mainDatum.hasAlias()) {
            return true;
        }
        for (int i = 0; i < getExtraDatumSize(); i++) {
            if (getExtraDatum(i).hasAlias()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasFullPath() {
        // True if the main datum or any extra reports a full path; stops at the first one found.
        if (mainDatum.hasFullPath()) {
            return true;
        }
        for (int i = 0; i < getExtraDatumSize(); i++) {
            if (getExtraDatum(i).hasFullPath()) {
                return true;
            }
        }
        return false;
    }

    protected RecordMqlSchema getMixedSchema() {
        if (mixedSchema == null) {
            mixedSchema = buildMixedSchema();
        }
        return mixedSchema;
    }

    /**
     * Fields are added for the main datum first, then for each extra in index order. Example: an
     * unaliased main record {id, name} plus an extra aliased "addr" gives fields id, name, addr.
     */
    protected RecordMqlSchema buildMixedSchema() {
        RecordMqlSchema mixedSchema = new RecordMqlSchema(getContext());
        populateMixedSchema(mixedSchema, mainDatum);
        for (int i = 0; i < getExtraDatumSize(); i++) {
            MqlDatum extraDatum = getExtraDatum(i);
            populateMixedSchema(mixedSchema, extraDatum);
        }
        return mixedSchema;
    }

    protected void populateMixedSchema(RecordMqlSchema mixedSchema, MqlDatum datum) {
        // An aliased datum becomes one field named by its alias that holds its whole schema. An
        // unaliased datum must have a record schema, whose fields are copied flat into the merged
        // schema; any other schema throws MqlDatumException.
        if (datum.hasAlias()) {
            MqlSchemaField field = new MqlSchemaField(datum.getAlias());
            field.setSchema(datum.getMqlSchema());
            mixedSchema.addField(field);
        } else {
            if (!(datum.getMqlSchema() instanceof RecordMqlSchema)) {
                throw new MqlDatumException(Messages.getMessage("MqlSchema.cannotBuildMixedSchema"));
            }
            RecordMqlSchema recordSchema = (RecordMqlSchema) datum.getMqlSchema();
            for (MqlSchemaField recordField : recordSchema.getFields()) {
                MqlSchemaField field = new MqlSchemaField(recordField);
                mixedSchema.addField(field);
            }
        }
    }

    protected Object buildMixedRecord(RecordMqlSchema mixedSchema) {
        // The record is made by the builder configured in the context, and its raw value is
        // returned.
        MqlDatumBuilder mqlDatumBuilder = getContext().getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = mqlDatumBuilder.getRecordDatumBuilder(mixedSchema,
                getContext());
        // Parts are visited in the same order as in buildMixedSchema, so the values line up with
        // the merged fields.
        populateMixedRecord(recordDatumBuilder, mainDatum);
        for (int i = 0; i < getExtraDatumSize(); i++) {
            MqlDatum extraDatum = getExtraDatum(i);
            populateMixedRecord(recordDatumBuilder, extraDatum);
        }
        MqlDatum mixedRecordDatum = recordDatumBuilder.build();
        return mixedRecordDatum.getValue();
    }

    protected void populateMixedRecord(MqlDatumBuilder.RecordDatumBuilder mixedRecordDatumBuilder, MqlDatum datum) {
        if (datum.hasAlias()) {
            // An aliased datum is added whole under its alias.
            mixedRecordDatumBuilder.addField(datum.getAlias(), datum, new MqlSchemaField(datum.getAlias()));
        } else {
            if (!(datum.getMqlSchema() instanceof RecordMqlSchema)) {
                throw new MqlDatumException(Messages.getMessage("MultiMqlDatum.cannotBuildMixedRecord"));
            }
            RecordMqlSchema recordSchema = (RecordMqlSchema) datum.getMqlSchema();
            // Each field of an unaliased record is read from the datum's value through the datum
            // adapter. It is then wrapped in a SingleMqlDatum that carries that field's schema.
            for (MqlSchemaField recordField : recordSchema.getFields()) {
                String fieldName = recordField.getName();
                Object fieldValue = getContext().getDatumConfig().getDatumAdapter().getRecordFieldValue(datum.getValue(),
                        fieldName, null);
                MqlDatum fieldDatum = new SingleMqlDatum(getContext(), fieldValue, recordField.getSchema());
                mixedRecordDatumBuilder.addField(fieldName, fieldDatum, new MqlSchemaField(fieldName));
            }
        }
    }

    /**
     * Only parts that are StoreDatum instances can answer stored-value lookups. The matching
     * getters cast without checking, so callers test with these methods first.
     */
    protected boolean hasMainStoreDatum() {
        return (mainDatum instanceof StoreDatum);
    }

    protected StoreDatum getMainStoreDatum() {
        return (StoreDatum) mainDatum;
    }

    protected boolean hasExtraStoreDatum(int index) {
        return getExtraDatum(index) instanceof StoreDatum;
    }

    protected StoreDatum getExtraStoreDatum(int index) {
        return (StoreDatum) getExtraDatum(index);
    }

    @Override
    public boolean hasStoredValue(String key) {
        // Checks this datum's own store first, then the main datum, then the extras in index
        // order.
        if (super.hasStoredValue(key)) {
            return true;
        }
        if (hasMainStoreDatum()) {
            if (getMainStoreDatum().hasStoredValue(key)) {
                return true;
            }
        }
        for (int i = 0; i < getExtraDatumSize(); i++) {
            if (hasExtraStoreDatum(i) && getExtraStoreDatum(i).hasStoredValue(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getStoredValue(String key) {
        // A null from the own store counts as absent, so lookup falls through to the parts. Among
        // the extras, the first one whose hasStoredValue is true wins, even if it returns null.
        Object value = super.getStoredValue(key);
        if (value == null && hasMainStoreDatum() && getMainStoreDatum().hasStoredValue(key)) {
            value = getMainStoreDatum().getStoredValue(key);
        }
        if (value == null) {
            for (int i = 0; i < getExtraDatumSize(); i++) {
                if (hasExtraStoreDatum(i) && getExtraStoreDatum(i).hasStoredValue(key)) {
                    value = getExtraStoreDatum(i).getStoredValue(key);
                    break;
                }
            }
        }
        return value;
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        Stream<MqlDatum> stream = null;
        // Records whether the main datum produced the stream, so finalizeStream can treat the two
        // cases differently.
        boolean[] fromMainDatum = new boolean[1];
        try {
            stream = getMainDatum().getStream(parentDatum, sourceNode, alias);
            fromMainDatum[0] = true;
        } catch (MqlDatumException e) {
            // With no extras, the main datum's failure is rethrown as is; otherwise the extras are
            // tried starting at index 0.
            if (!hasExtraDatum()) {
                throw e;
            }
            stream = getStreamFromExtra(parentDatum, sourceNode, alias, 0);
            fromMainDatum[0] = false;
        }
        return finalizeStream(stream, fromMainDatum[0]);
    }

    /**
     * Subclass hook applied to every stream returned by either getStream method.
     */
    protected abstract Stream<MqlDatum> finalizeStream(Stream<MqlDatum> stream, boolean fromMainDatum);

    protected Stream<MqlDatum> getStreamFromExtra(MqlDatum parentDatum, ELNode sourceNode, String alias, int index)
            throws MqlDatumException {
        // Recursive fallback: on failure the next index is tried, and only the last extra's
        // exception escapes. Example with three extras: failures at 0 and 1 lead to index 2, and
        // if that fails its exception is thrown. Callers only pass 0 when hasExtraDatum is true.
        try {
            return getExtraDatum(index).getStream(parentDatum, sourceNode, alias);
        } catch (MqlDatumException e) {
            if (index < getExtraDatumSize() - 1) {
                return getStreamFromExtra(parentDatum, sourceNode, alias, index + 1);
            }
            throw e;
        }
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String sourcePath, String alias) throws MqlDatumException {
        // Same fallback as the node-based getStream, but the source is given as a path string.
        Stream<MqlDatum> stream = null;
        boolean[] fromMainDatum = new boolean[1];
        try {
            stream = getMainDatum().getStream(parentDatum, sourcePath, alias);
            fromMainDatum[0] = true;
        } catch (MqlDatumException e) {
            if (!hasExtraDatum()) {
                throw e;
            }
            stream = getStreamFromExtra(parentDatum, sourcePath, alias, 0);
            fromMainDatum[0] = false;
        }
        return finalizeStream(stream, fromMainDatum[0]);
    }

    protected Stream<MqlDatum> getStreamFromExtra(MqlDatum parentDatum, String sourcePath, String alias, int index)
            throws MqlDatumException {
        try {
            return getExtraDatum(index).getStream(parentDatum, sourcePath, alias);
        } catch (MqlDatumException e) {
            if (index < getExtraDatumSize() - 1) {
                return getStreamFromExtra(parentDatum, sourcePath, alias, index + 1);
            }
            throw e;
        }
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Stored variables and output paths are answered before any part is searched.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        if (MqlUtils.isOutputPath(path)) {
            return getOutputValue(path);
        }
        Object value = null;
        boolean found = false;
        if (hasExtraDatum()) {
            // Extras are searched from last to first with the LINKED_DATUM policy. Exceptions are
            // ignored, and error values count as not found, so the search goes on. Later extras
            // therefore shadow earlier ones and the main datum: if extras [a, b] both resolve the
            // path, b's value is returned.
            for (int i = getExtraDatumSize() - 1; i >= 0; i--) {
                try {
                    value = getExtraDatum(i).get(path, PathSearchPolicy.LINKED_DATUM, streamInfo);
                    found = !ErrorDatum.isErrorValue(value);
                    if (found) {
                        break;
                    }
                } catch (MqlDatumException e) {
                    // Do nothing
                }
            }
        }
        if (!found) {
            try {
                // Only the main datum is searched with the caller's own policy.
                value = getMainDatum().get(path, pathSearchPolicy, streamInfo);
            } catch (MqlDatumException e) {
                // With extras present, a failure always becomes MqlUnknownPathException. Without
                // extras, the subclass may choose to return MissingDatum.VALUE instead.
                if (hasExtraDatum()) {
                    throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e);
                }
                if (isPathFailureSupported()) {
                    return MissingDatum.VALUE;
                }
                throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e);
            }
        }
        return value;
    }

    /**
     * Consulted only when there are no extra datums.
     */
    protected abstract boolean isPathFailureSupported();

    @Override
    protected void copyTo(AbstractMqlDatum datum) {
        // The target must be an AbstractMultiMqlDatum or the cast fails. The caches are shared by
        // reference.
        AbstractMultiMqlDatum multiMqlDatum = (AbstractMultiMqlDatum) datum;
        multiMqlDatum.mixedRecord = mixedRecord;
        multiMqlDatum.mixedSchema = mixedSchema;
        super.copyTo(datum);
    }
}
