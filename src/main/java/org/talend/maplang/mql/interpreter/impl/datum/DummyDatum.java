/*
 * Stands in for data that has no real source, handing out missing values and further dummies
 * instead of failing. Every path lookup follows the same order. A path whose first segment is this
 * datum's alias yields nothing. A path that the optional schema resolves to a known type yields a
 * missing value or a child dummy. Any other path is asked of the parent, and missing-value and
 * unknown-path failures are turned into missing values or a child dummy. Stored values are read
 * from the parent but never written.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.InputSingleSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

/**
 * Dummy datum, used in some non reachable expressions of a conditionnal expression. Should return nothing, no
 * exception.
 * 
 *
 */
public class DummyDatum extends InternalDatum implements StoreDatum {

    /**
     * Key handed to the base class; ErrorDatum passes its own key to the same constructor.
     */
    private static final String ERROR_MSG_KEY = "dummyDatum";

    /**
     * Needed together with the schema to build the schema context; when it is null, no path is
     * ever treated as known by the schema.
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * May be null, in which case startsByAlias is false for every path and no lookup is cut short
     * by the alias.
     */
    private String dummyAlias;

    /**
     * Receives every lookup that the alias and schema checks don't settle, and is also the source
     * of stored values and joins.
     */
    private MqlDatum parent;

    /**
     * Shared unchanged with every child dummy this datum creates, and used to decide which paths
     * count as known.
     */
    private MqlSchema mqlSchema;

    /**
     * Cache filled on the first getSchemaContext call; copies start without it and rebuild it on
     * demand.
     */
    private InputSchemaContext schemaContext;

    public DummyDatum(MqlInterpreterContext interpreterContext, MqlDatum parent, MqlSchema mqlSchema) {
        // Without an alias, no path is treated as naming this datum itself.
        this(interpreterContext, parent, null, mqlSchema);
    }

    public DummyDatum(MqlInterpreterContext interpreterContext, MqlDatum parent, String alias, MqlSchema mqlSchema) {
        super(ERROR_MSG_KEY);
        this.interpreterContext = interpreterContext;
        this.parent = parent;
        this.dummyAlias = alias;
        this.mqlSchema = mqlSchema;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#hasMqlSchema()
     */
    @Override
    public boolean hasMqlSchema() {
        // A null schema also means no schema context, so no path is ever known through the schema.
        return mqlSchema != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#getMqlSchema()
     */
    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#hasParent()
     */
    @Override
    public boolean hasParent() {
        // Reports a parent regardless of what was passed to the constructor.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#getParent()
     */
    @Override
    public MqlDatum getParent() {
        return parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#getValue()
     */
    @Override
    public Object getValue() {
        // The datum itself has no value and always reads as missing, matching what get returns for
        // its own paths.
        return MissingDatum.VALUE;

    }

    /**
     * True when the path's first segment equals the alias, for example alias "x" and path "x.a";
     * such paths name this dummy itself and are answered with nothing instead of going to the
     * parent.
     */
    protected boolean startsByAlias(String path) {
        return dummyAlias != null && MqlUtils.isFirstSegmentOf(dummyAlias, path);
    }

    /**
     * Same test for a parsed node; only hierarchical path nodes are checked, and any other node
     * kind counts as not aliased.
     */
    protected boolean startsByAlias(ELNode sourceNode) {
        if (dummyAlias != null && MqlUtils.isHPath(sourceNode)) {
            String path = MqlUtils.getHPathNode(sourceNode).getImage();
            return MqlUtils.isFirstSegmentOf(dummyAlias, path);
        } else {
            return false;
        }
    }

    /**
     * A path counts as known only when a schema context exists and its lookup gives a schema that
     * isn't the unknown marker; a schema lookup failure counts as unknown instead of propagating.
     */
    protected boolean isPathKnown(String path) {
        if (hasSchemaContext()) {
            InputSchemaContext schemaContext = getSchemaContext();
            try {
                MqlSchema schema = schemaContext.getSchema(path);
                return schema != null && !MqlSchemaUtils.isUnknown(schema);
            } catch (MqlSchemaException e) {
                return false;
            }
        } else {
            return false;
        }
    };

    /**
     * Nodes that are not hierarchical paths are never known, so they always go on to the parent.
     */
    protected boolean isPathKnown(ELNode sourceNode) {
        if (MqlUtils.isHPath(sourceNode)) {
            String path = MqlUtils.getHPathNode(sourceNode).getImage();
            return isPathKnown(path);
        } else {
            return false;
        }
    }

    /**
     * Built once from the interpreter context and schema, then kept; stays null while either of
     * them is missing.
     */
    protected InputSchemaContext getSchemaContext() {
        if (schemaContext == null && interpreterContext != null && mqlSchema != null) {
            schemaContext = new InputSingleSchemaContext(interpreterContext, mqlSchema);
        }
        return schemaContext;
    }

    /**
     * Tests the same condition getSchemaContext uses to build the context, so when this is true
     * getSchemaContext returns a context even if it was never called before.
     */
    protected boolean hasSchemaContext() {
        return schemaContext != null || interpreterContext != null && mqlSchema != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#getStream(java.lang.String,
     * java.lang.String)
     */
    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        // A path through this dummy's own alias gives a stream of zero items.
        if (startsByAlias(path)) {
            return Stream.empty();
        } else {
            Stream<MqlDatum> stream = null;
            // A path known in the schema gives a stream holding one child dummy, with this datum
            // as parent and the same schema, so expressions over it keep resolving without data.
            if (isPathKnown(path)) {
                stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
            } else {
                try {
                    // Passes this dummy as the parent datum, so items built by the parent sit
                    // under this dummy.
                    stream = parent.getStream(this, path, alias);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
                }
            }
            return stream;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#getStream(org.talend.maplang
     * .el.parser.model.ELNode, java.lang.String)
     */
    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Same three-way order as the string variant, with alias and schema checks applied to the
        // node's path text.
        if (startsByAlias(sourceNode)) {
            return Stream.empty();
        } else {
            Stream<MqlDatum> stream = null;
            if (isPathKnown(sourceNode)) {
                stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
            } else {
                try {
                    // As in the string variant, this dummy is passed as the parent datum of the
                    // items.
                    stream = parent.getStream(this, sourceNode, alias);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
                }
            }
            return stream;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#getStream(org.talend.maplang
     * .mql.interpreter.datum.MqlDatum, java.lang.String, java.lang.String)
     */
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        if (startsByAlias(path)) {
            return Stream.empty();
        } else {
            Stream<MqlDatum> stream = null;
            if (isPathKnown(path)) {
                // The child dummy is still parented to this datum, not to the caller's parent
                // datum.
                stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
            } else {
                try {
                    // Keeps the caller's parent datum instead of substituting this dummy.
                    stream = parent.getStream(parentDatum, path, alias);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
                }
            }
            return stream;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#getStream(org.talend.maplang
     * .mql.interpreter.datum.MqlDatum, org.talend.maplang.el.parser.model.ELNode,
     * java.lang.String)
     */
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        if (startsByAlias(sourceNode)) {
            return Stream.empty();
        } else {
            Stream<MqlDatum> stream = null;
            if (isPathKnown(sourceNode)) {
                stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
            } else {
                try {
                    // Same delegation as the string form, keeping the caller's parent datum.
                    stream = parent.getStream(parentDatum, sourceNode, alias);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    stream = Stream.of(generateDummyDatum(this, alias, mqlSchema));
                }
            }
            return stream;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#isInStream()
     */
    @Override
    public boolean isInStream() {
        // Always reports being inside a stream, yet never the start of one.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#isStartOfStream()
     */
    @Override
    public boolean isStartOfStream() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#join(org.talend.maplang.
     * mql.interpreter.datum.MqlDatum,
     * org.talend.maplang.mql.interpreter.datum.JoinDatum.JoinKind)
     */
    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // Joins are made by the parent, so the result joins the parent's data and not this dummy.
        return parent.join(joinedDatum, joinKind);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#get(java.lang.String)
     */
    @Override
    public Object get(String path) throws MqlDatumException {
        // Every result is either the parent's value or the missing marker; an error value never
        // comes back from this overload.
        if (startsByAlias(path)) {
            return MissingDatum.VALUE;
        } else {
            if (isPathKnown(path)) {
                return MissingDatum.VALUE;
            } else {
                Object value = null;
                try {
                    value = parent.get(path);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    value = MissingDatum.VALUE;
                }
                // An error value from the parent, for example for a path it lacks, becomes the
                // missing marker, so nothing evaluated in a dummy branch reports an error.
                return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#get(java.lang.String,
     * org.talend.maplang.mql.interpreter.datum.PathSearchPolicy)
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        if (startsByAlias(path)) {
            return MissingDatum.VALUE;
        } else {
            if (isPathKnown(path)) {
                return MissingDatum.VALUE;
            } else {
                Object value = null;
                try {
                    // Same as the one-argument get, with the search policy passed through to the
                    // parent.
                    value = parent.get(path, pathSearchPolicy);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    value = MissingDatum.VALUE;
                }
                return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#get(java.lang.String,
     * org.talend.maplang.mql.interpreter.datum.PathSearchPolicy,
     * org.talend.maplang.mql.interpreter.datum.StreamInfo)
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        if (startsByAlias(path)) {
            return MissingDatum.VALUE;
        } else {
            if (isPathKnown(path)) {
                return MissingDatum.VALUE;
            } else {
                Object value = null;
                try {
                    // When noExceptionIfNotFound is true, an error value from the parent passes
                    // through unchanged.
                    value = parent.get(path, pathSearchPolicy, streamInfo);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    value = MissingDatum.VALUE;
                }
                // A policy that asks for an error value when the path is absent gets it, so a
                // multi datum holding this dummy looks further, in its main datum.
                return ErrorDatum.isErrorValue(value) && !pathSearchPolicy.noExceptionIfNotFound()
                        ? MissingDatum.VALUE : value;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#get(java.lang.String,
     * org.talend.maplang.mql.interpreter.datum.PathSearchPolicy,
     * org.talend.maplang.mql.interpreter.datum.StreamInfo,
     * org.talend.maplang.mql.interpreter.datum.FastPath)
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        if (startsByAlias(path)) {
            return MissingDatum.VALUE;
        } else {
            if (isPathKnown(path)) {
                return MissingDatum.VALUE;
            } else {
                Object value = null;
                try {
                    // Unlike the three-argument variant, error values become missing whatever the
                    // policy says.
                    value = parent.get(path, pathSearchPolicy, streamInfo, fastPath);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    value = MissingDatum.VALUE;
                }
                return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#isKnown(java.lang.String)
     */
    @Override
    public boolean isKnown(String path) {
        // Unlike get and getStream, this does not consult the schema; paths outside the alias are
        // judged by the parent alone.
        if (startsByAlias(path)) {
            return false;
        } else {
            return parent.isKnown(path);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.mql.interpreter.datum.MqlDatum#isKnown(java.lang.String,
     * org.talend.maplang.mql.interpreter.datum.PathSearchPolicy)
     */
    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        if (startsByAlias(path)) {
            return false;
        } else {
            return parent.isKnown(path, pathSearchPolicy);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#copy(java.lang.String)
     */
    @Override
    public MqlDatum copy(String fullPath) {
        // The schema is copied when present, while parent, alias and interpreter context are
        // shared with the copy.
        MqlSchema schemaCopy = mqlSchema != null ? mqlSchema.copy() : null;
        return new DummyDatum(interpreterContext, parent, dummyAlias, schemaCopy);
    }

    /**
     * Writes are dropped, so hasStoredValue and getStoredValue only ever see the parent's store.
     */
    @Override
    public void storeValue(String key, Object value) {
        // do nothing
    }

    @Override
    public boolean hasStoredValue(String key) {
        // Without a storing parent, nothing counts as stored.
        return parent instanceof StoreDatum ? ((StoreDatum) parent).hasStoredValue(key) : false;
    }

    @Override
    public Object getStoredValue(String key) {
        // Returns null when the parent isn't a store.
        return parent instanceof StoreDatum ? ((StoreDatum) parent).getStoredValue(key) : null;
    }

    /**
     * The parameter hides the field: children get the given dummy as parent, which is this datum
     * in every call above, while the interpreter context comes from this datum.
     */
    private DummyDatum generateDummyDatum(DummyDatum parent, String alias, MqlSchema mqlSchema) {
        return new DummyDatum(interpreterContext, parent, alias, mqlSchema);
    }
}
