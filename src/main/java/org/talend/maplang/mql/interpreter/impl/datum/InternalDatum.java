/*
 * Gives MqlDatum implementations a base where every query answers no: the has- and is- checks and
 * isKnown return false, while schema, parent, alias, full path, stream, path lookup, join,
 * emptiness, item and copy calls throw MqlDatumException. The subclass picks the message by
 * passing a key to the constructor; the key is prefixed with "MqlDatum." and resolved through
 * Messages only when an exception is built. Subclasses override just the members their datum
 * supports.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class InternalDatum implements MqlDatum {

    /**
     * Holds the full message key with its prefix, so a subclass key "x" is stored as "MqlDatum.x".
     */
    private String errorMsgKey;

    protected InternalDatum(String errorMsgKey) {
        this.errorMsgKey = "MqlDatum." + errorMsgKey;
    }

    /**
     * The error message is obtained only when an error must be thrown.
     * 
     * @return the error message.
     */
    protected String errorMsg() {
        // Resolved on each call rather than cached, so the lookup cost is paid only on the failing
        // path.
        return Messages.getMessage(errorMsgKey);
    }

    @Override
    public boolean hasMqlSchema() {
        // Returning false lets a caller check first and avoid getMqlSchema, which always throws
        // here.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public boolean hasParent() {
        // Reported as having no parent, so a caller that checks first never reaches the throwing
        // getParent.
        return false;
    }

    @Override
    public MqlDatum getParent() {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public boolean hasAlias() {
        return false;
    }

    @Override
    public String getAlias() {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public boolean isInStream() {
        return false;
    }

    @Override
    public boolean isStartOfStream() {
        return false;
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public boolean isKnown(String path) {
        // Not derived from get, so a subclass that overrides get still reports every path as
        // unknown unless it also overrides both isKnown methods.
        return false;
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        return false;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is treated as unsupported rather than as true, so asking an internal datum
        // whether it is empty fails instead of answering.
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public Object getItem(int index) {
        throw new MqlDatumException(errorMsg());
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // Copying is unsupported, so these datums cannot be duplicated under a new full path
        // unless a subclass overrides this.
        throw new MqlDatumException(errorMsg());
    }
}
