package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;

/**
 * Wrapper around a main input or joined input datum.
 * <p>
 * This datum is able to get a value if a field cannot be found in the wrapped datum.
 *
 */
public class JoinContextDatum extends AbstractMqlDatumWrapper {

    private JoinMqlDatum joinMqlDatum;

    private boolean fromMainDatum;

    public JoinContextDatum(MqlInterpreterContext context, MqlDatum datum, JoinMqlDatum joinMqlDatum,
            boolean fromMainDatum) {
        super(context, datum);
        this.joinMqlDatum = joinMqlDatum;
        this.fromMainDatum = fromMainDatum;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Variables in this wrapper's store and output paths are resolved before the wrapped datum
        // and never fall back to the other side.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        if (MqlUtils.isOutputPath(path)) {
            return getOutputValue(path);
        }
        Object value = null;
        try {
            // try in the wrapped MQL datum first
            value = getWrappedDatum().get(path, pathSearchPolicy, streamInfo);
        } catch (MqlDatumException e) {
            // Variables stored in the join datum are checked before the other side's fields, so
            // they take precedence there.
            if (joinMqlDatum.isStoredVariable(path)) {
                // variable stored in the join MQL datum
                value = joinMqlDatum.getFromStore(path);
            } else if (fromMainDatum) {
                // not found in the main datum: look in the joined datum
                value = joinMqlDatum.getJoinedDatum().get(path, pathSearchPolicy, streamInfo);
            } else {
                // not found in the joined datum: look in the main datum
                value = joinMqlDatum.getMainDatum().get(path, pathSearchPolicy, streamInfo);
            }
        }
        return value;
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // A null parent datum is passed, so the fallback side receives null as parentDatum.
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        try {
            // The wrapped datum is called without parentDatum; only the fallback side receives it.
            return getWrappedDatum().getStream(sourceNode, alias);
        } catch (MqlDatumException e) {
            if (fromMainDatum) {
                // not found in the main datum: look in the joined datum
                return joinMqlDatum.getJoinedDatum().getStream(parentDatum, sourceNode, alias);
            } else {
                // not found in the joined datum: look in the main datum
                return joinMqlDatum.getMainDatum().getStream(parentDatum, sourceNode, alias);
            }
        }
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        try {
            return getWrappedDatum().getStream(parentDatum, path, alias);
        } catch (MqlDatumException e) {
            if (fromMainDatum) {
                // not found in the main datum: look in the joined datum
                return joinMqlDatum.getJoinedDatum().getStream(parentDatum, path, alias);
            } else {
                // not found in the joined datum: look in the main datum
                return joinMqlDatum.getMainDatum().getStream(parentDatum, path, alias);
            }
        }
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        return getWrappedDatum().join(joinedDatum, joinKind);
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // The copy keeps the same join datum and side, so lookup fallback behaves the same for the
        // copied wrapper.
        JoinContextDatum datum = new JoinContextDatum(getContext(), getWrappedDatum().copy(fullPath), joinMqlDatum,
                fromMainDatum);
        copyTo(datum);
        return datum;
    }
}
