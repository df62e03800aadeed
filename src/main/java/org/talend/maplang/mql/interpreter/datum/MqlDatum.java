/*
 * Core contract for a value seen by the MQL interpreter: a raw value with an optional schema,
 * parent, alias and full path. It can be read by path, opened as a stream of child datums, joined
 * with another datum, and copied under a new alias. Path reads take a search policy, stream info
 * and a fast path in growing overloads.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.JoinKind;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public interface MqlDatum {

    boolean hasMqlSchema();

    MqlSchema getMqlSchema();

    boolean hasParent();

    MqlDatum getParent();

    Object getValue();

    boolean hasAlias();

    String getAlias();

    boolean hasFullPath();

    String getFullPath();

    /**
     * Streams take the outer path as text or as a parsed node, and the later overloads start from
     * an explicit outer datum.
     */
    Stream<MqlDatum> getStream(String relativeOuterPath, String alias) throws MqlDatumException;

    Stream<MqlDatum> getStream(ELNode relativeOuterPathNode, String alias) throws MqlDatumException;

    Stream<MqlDatum> getStream(MqlDatum outerDatum, String relativeOuterPath, String alias) throws MqlDatumException;

    Stream<MqlDatum> getStream(MqlDatum outerDatum, ELNode relativeOuterPathNode, String alias) throws MqlDatumException;

    boolean isInStream();

    boolean isStartOfStream();

    JoinDatum join(MqlDatum rightDatum, JoinKind kind);

    Object get(String path) throws MqlDatumException;

    Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException;

    Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException;

    /**
     * The overloads add, in turn, a search policy, stream details and a fast path to record or
     * replay.
     */
    Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException;

    boolean isKnown(String path);

    boolean isKnown(String path, PathSearchPolicy pathSearchPolicy);

    boolean isRecord();

    boolean isArray();

    boolean isMap();

    boolean isEmpty();

    Object getItem(int idx);

    MqlDatum copy(String alias);
    
    /**
     * Flag to tell if it accepts setting of StreamId
     */
    default boolean hasStreamId() {
        return false;
    }
    
    /**
     * May return null
     */
    default StreamId getStreamId() {
        return null;
    }

}
