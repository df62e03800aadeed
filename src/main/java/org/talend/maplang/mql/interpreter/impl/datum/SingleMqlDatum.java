/*
 * Wraps one value, together with an optional parent datum, alias, full path and schema, so the
 * interpreter can read paths from it and turn it into arrays or streams of child datums. Each
 * array or stream request makes a fresh StreamInfo, hands it to the path or expression lookup, and
 * then passes it with the raw items to MqlDatumUtils, which wraps each item as a datum. When no
 * other parent is given, this datum becomes the parent of the produced datums. Stored-value
 * lookups first try this datum's own store and then the parent's when the parent is a StoreDatum,
 * so nested datums can see values stored higher up.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class SingleMqlDatum extends AbstractMqlDatum implements ArrayOfDatumProvider {

    private MqlDatum parent;

    private Object value;

    private String alias;

    private MqlSchema mqlSchema;

    private String fullPath;

    public SingleMqlDatum(MqlInterpreterContext ctx, Object value,
                          MqlSchema mqlSchema) {
        this(ctx, null, value, null, null, mqlSchema);
    }

    /**
     * Any of parent, alias and fullPath may be null; the matching has... methods report that by
     * comparing with null, and the short constructor leaves all three null.
     */
    public SingleMqlDatum(MqlInterpreterContext ctx, MqlDatum parent, Object value,
                          String alias, String fullPath, MqlSchema mqlSchema) {
        super(ctx);
        this.parent = parent;
        this.value = value;
        this.alias = alias;
        this.fullPath = fullPath;
        this.mqlSchema = mqlSchema;
    }

    @Override
    public boolean hasMqlSchema() {
        return mqlSchema != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public MqlDatum getParent() {
        return parent;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean hasFullPath() {
        return fullPath != null;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public ArrayOfDatum getArray(String path, String alias) {
        return getArray(path, alias, false);
    }

    /**
     * The recursive flag only chooses the search policy, RECURSIVE_PATH when true and FULL
     * otherwise; the StreamInfo passed to the lookup stays with the returned array, so its items
     * and item schema are built from whatever the lookup put there.
     */
    @Override
    public ArrayOfDatum getArray(String path, String alias, boolean recursive) {
        StreamInfo streamInfo = new StreamInfo();
        PathSearchPolicy pathSearchPolicy = recursive ? PathSearchPolicy.RECURSIVE_PATH
                                                      : PathSearchPolicy.FULL;
        DatumArray array = getArray(path, pathSearchPolicy, streamInfo);
        return new ArrayOfDatumImpl(path, alias, streamInfo, array);
    }

    /**
     * The array carries no path here, so its items are prepared with a null path and only the
     * alias identifies them.
     */
    @Override
    public ArrayOfDatum getArray(ELNode sourceNode, String alias) {
        StreamInfo streamInfo = new StreamInfo();
        DatumArray array = getArray(sourceNode, streamInfo);
        return new ArrayOfDatumImpl(null, alias, streamInfo, array);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    /**
     * Both stream forms end in finalizeStream; this expression form passes a null path, while the
     * path form below passes the path on so the produced datums can be tied to it.
     */
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        StreamInfo streamInfo = new StreamInfo();
        Stream<?> stream = getStream(sourceNode, streamInfo);
        return finalizeStream(stream, streamInfo, parentDatum, null, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias)
            throws MqlDatumException {
        StreamInfo streamInfo = new StreamInfo();
        Stream<?> stream = getStream(path, streamInfo);
        return finalizeStream(stream, streamInfo, parentDatum, path, alias);
    }

    /**
     * Subclasses may override this to change how raw stream items become datums; the default uses
     * the given parentDatum as parent, or this datum when it is null.
     */
    protected Stream<MqlDatum> finalizeStream(Stream<?> stream, StreamInfo streamInfo,
                                              MqlDatum parentDatum, String path, String alias)
            throws MqlDatumException {
        MqlDatum parent = parentDatum != null ? parentDatum : this;
        return MqlDatumUtils.finalizeStream(stream, streamInfo, parent, path, alias, getContext());
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // The new join datum keeps this datum as its left side and is marked as being in a stream
        // before it is returned.
        return new JoinMqlDatum(getContext(), this, joinedDatum,
                joinKind).setInStream(true);
    }

    /**
     * A key missing from this datum's own store is looked up in the parent only when the parent
     * implements StoreDatum; any other parent, or none, leaves the answer false.
     */
    @Override
    public boolean hasStoredValue(String key) {
        boolean found = super.hasStoredValue(key);
        if (!found && parent != null && parent instanceof StoreDatum) {
            found = ((StoreDatum) parent).hasStoredValue(key);
        }
        return found;
    }

    @Override
    public Object getStoredValue(String key) {
        Object value = super.getStoredValue(key);
        // A null from the own store is treated like a missing key, so a key stored here with a
        // null value still falls through to the parent's value.
        if (value == null && parent != null && parent instanceof StoreDatum) {
            value = ((StoreDatum) parent).getStoredValue(key);
        }
        return value;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        // Order matters: stored variables win over output paths, and only a path that is neither
        // goes to the general lookup with the given policy and StreamInfo.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }

        if (MqlUtils.isOutputPath(path)) {
            return getOutputValue(path);
        }

        return super.get(path, pathSearchPolicy, streamInfo);
    }

    /**
     * The copy shares this datum's parent, value, alias and schema but takes the new fullPath;
     * copyTo(datum) then applies to the copy whatever the base class copies over.
     */
    @Override
    public MqlDatum copy(String fullPath) {
        SingleMqlDatum datum = new SingleMqlDatum(getContext(), getParent(), getValue(), getAlias(),
                fullPath, getMqlSchema());
        copyTo(datum);

        return datum;
    }

    /**
     * Array view bound to the enclosing datum, which becomes the parent of every item datum it
     * creates.
     */
    private class ArrayOfDatumImpl implements ArrayOfDatum {

        private String path;

        private String alias;

        private StreamInfo streamInfo;

        private DatumArray array;

        /**
         * Filled on the first asList call and then kept, so later asList and getStream calls
         * return the same datum objects.
         */
        private List<MqlDatum> datumList;

        public ArrayOfDatumImpl(String path, String alias, StreamInfo streamInfo,
                                DatumArray array) {
            this.path = path;
            this.alias = alias;
            this.streamInfo = streamInfo;
            this.array = array;
        }

        @Override
        public boolean isNullOrMissing() {
            return array.isNullOrMissing();
        }

        @Override
        public boolean isEmpty() {
            return array.isEmpty();
        }

        @Override
        public Stream<MqlDatum> getStream() {
            // Before asList has been called, each call wraps the raw items again and yields new
            // datum objects; after it, the cached list is streamed.
            if (datumList != null) {
                return datumList.stream();
            }

            Stream<?> stream = array.stream();
            return MqlDatumUtils.finalizeStream(stream, streamInfo, SingleMqlDatum.this, path, alias,
                    SingleMqlDatum.this.getContext());
        }

        @Override
        public List<MqlDatum> asList() {
            if (datumList == null) {
                datumList = new ArrayList<>();
                // Each raw item is wrapped one by one with the same StreamInfo, parent, path and
                // alias that getStream would use.
                for (Object item : array.asList()) {
                    MqlDatum datum = MqlDatumUtils.prepareDatumForStream(item, streamInfo,
                            SingleMqlDatum.this, path, alias, SingleMqlDatum.this.getContext());
                    datumList.add(datum);
                }
            }
            return datumList;
        }

        @Override
        public MqlSchema getItemSchema() {
            // Returns null when the lookup recorded no schema; otherwise it returns the item
            // schema of that array schema.
            return streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema().getItemSchema() : null;
        }
    }

}
