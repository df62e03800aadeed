/*
 * Combines a main datum with zero or more extra datums into one MqlDatum. The extras are held in a
 * private array copied at construction and read by index. Stream calls pass this object to
 * inherited helpers, lookups with a fast path drop that hint, and joins wrap this object in a
 * JoinMqlDatum. Alias and full path cannot be read, and copy rebuilds the whole group from copies
 * of every member.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;

public class MultiMqlDatum extends AbstractMultiMqlDatum {

    /**
     * Keeps the extras in the order they were given to the constructor.
     */
    private MqlDatum[] extraDatumArray;

    public MultiMqlDatum(MqlInterpreterContext context, MqlDatum mainDatum, MqlDatum... extraDatumArray) {
        super(context, mainDatum);
        // Copying the array means later writes to an array passed in as the varargs argument don't
        // change this datum's extras.
        this.extraDatumArray = new MqlDatum[extraDatumArray.length];
        System.arraycopy(extraDatumArray, 0, this.extraDatumArray, 0, extraDatumArray.length);
    }

    @Override
    public boolean hasExtraDatum() {
        return extraDatumArray != null && extraDatumArray.length > 0;
    }

    @Override
    public int getExtraDatumSize() {
        return extraDatumArray != null ? extraDatumArray.length : 0;
    }

    @Override
    public MqlDatum getExtraDatum(int index) {
        // An index outside 0 to getExtraDatumSize() minus one throws
        // ArrayIndexOutOfBoundsException.
        return extraDatumArray != null ? extraDatumArray[index] : null;
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        // Both stream overloads delegate to the inherited helper, passing this object as the
        // source datum.
        return getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(this, sourceNode, alias);
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // This datum becomes the left side, and the new join is flagged in-stream before it is
        // returned.
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    protected Stream<MqlDatum> finalizeStream(Stream<MqlDatum> stream, boolean fromMainDatum) {
        // Streams are returned unchanged, whichever datum they come from
        return stream;
    }

    @Override
    protected boolean isPathFailureSupported() {
        // Paths are mixed from several datum, so the path failure policy is disabled
        return false;
    }

    @Override
    public String getAlias() {
        // Always throws MqlDatumException with a localized message instead of returning an alias.
        throw new MqlDatumException(Messages.getMessage("MultiMqlDatum.cannotGetAlias"));
    }


    @Override
    public String getFullPath() {
        // Always throws, like getAlias, so no full path is ever returned.
        throw new MqlDatumException(Messages.getMessage("MultiMqlDatum.cannotGetFullPath"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException {
        // The fast path hint is ignored, and the lookup goes through the three-argument get.
        return get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public MqlDatum copy(String fullPath) {
        MqlDatum mainCopy = getMainDatum().copy(fullPath);
        MqlDatum[] extraCopies = new MqlDatum[getExtraDatumSize()];
        // Each extra is copied with the same fullPath and keeps its index, so a main datum plus
        // two extras gives three copy calls.
        for(int i=0; i< getExtraDatumSize(); i++) {
            extraCopies[i] = getExtraDatum(i).copy(fullPath);
        }
        MultiMqlDatum datum = new MultiMqlDatum(getContext(), mainCopy, extraCopies);
        // The new datum is passed to copyTo before it is returned.
        copyTo(datum);
        return datum;
    }
}
