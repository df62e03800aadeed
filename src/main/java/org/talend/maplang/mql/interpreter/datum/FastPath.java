/*
 * Tracks one cached navigation route, keyed by path and stream id, through a life cycle that
 * starts in BUILDING and ends with finishOk, finishError or stop. While building, indexes
 * accumulate in a FastIndexes created on first use. Afterward setDatumIndex rebinds the route to a
 * datum and clears those indexes so they can be refilled. isOk demands state OK, a datum index of
 * zero or below, and an index holder; ERROR marks a value that could not be read this way.
 */
package org.talend.maplang.mql.interpreter.datum;

/**
 * FastPath is a structure storing index of a fast path.
 * <p>
 * Usage - build - To build it: - create a fastpath - append to it with indexes - either end with finishing it - either
 * stopping that fastpath
 * <p>
 * Usage - report changes - sets the current datum index - reset the current append index
 */
public class FastPath {

    public enum State {
        BUILDING,
        STOPPED,
        OK,
        NOK
    }

    /**
     * Compared by identity in isError, so no data value can be mistaken for it.
     */
    public static final Object ERROR = new Object();

    public static boolean isError(Object object) {
        return object == ERROR;
    }

    private FastPathKey key;

    private FastPath.State state;

    /**
     * Starts at 1, which isOk rejects, so a route cannot report OK until setDatumIndex supplies
     * zero or less.
     */
    private int datumIndex = 1;

    /**
     * Null until the first append; isOk stays false while it is null.
     */
    private FastIndexes fastIndexes;

    private String fullPath;

    public FastPath(FastPathKey key) {
        this.key = key;
        this.state = State.BUILDING;
    }

    public boolean isBuilding() {
        return this.state == State.BUILDING;
    }

    /**
     * Both append methods create the index holder on first use, so a route that never appends
     * keeps fastIndexes null.
     */
    public void appendIndex(int index) {
        if (this.fastIndexes == null) {
            this.fastIndexes = new FastIndexes();
        }
        this.fastIndexes.appendIndex(index);
    }

    public void appendIndexes(FastIndexes indexes) {
        if (this.fastIndexes == null) {
            this.fastIndexes = new FastIndexes();
        }
        this.fastIndexes.appendIndexes(indexes);
    }

    public void finishOk() {
        this.state = State.OK;
    }

    public void finishError() {
        this.state = State.NOK;
    }

    public void stop() {
        this.state = State.STOPPED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    public FastPathKey getKey() {
        return this.key;
    }

    public String getPath() {
        return this.key.getPath();
    }

    /**
     * Example: after finishOk, one appendIndex and setDatumIndex(0), this is true; with datum
     * index 1 instead it is false. Empty indexes still pass.
     */
    public boolean isOk() {
        return this.state == State.OK && this.datumIndex <= 0 && this.fastIndexes != null;
    }

    public boolean isNotOk() {
        return this.state == State.NOK;
    }


    /**
     * Clears the recorded indexes but keeps the holder, so isOk can pass before any new index is
     * appended.
     */
    public void setDatumIndex(int datumId) {
        this.datumIndex = datumId;
        if (this.fastIndexes != null) {
            this.fastIndexes.reset();
        }
    }

    public int getDatumIndex() {
        return this.datumIndex;
    }

    public FastIndexes getFastIndexes() {
        return this.fastIndexes;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public boolean hasFullPath() {
        return this.fullPath != null;
    }

    public String getFullPath() {
        return this.fullPath;
    }

    @Override
    public String toString() {
        return "FastPath [key=" + this.key + ", state=" + this.state + ", datumIndex=" + this.datumIndex
                + ", fastIndexes=" + this.fastIndexes + ", fullPath=" + this.fullPath + "]";
    }

    public String toString(boolean withKey) {
        if (withKey) {
            return this.toString();
        }
        return "FastPath [state=" + this.state + ", datumIndex=" + this.datumIndex
                + ", fastIndexes=" + this.fastIndexes + ", fullPath=" + this.fullPath + "]";
    }

    /**
     * Used as the cache key: equals and hashCode both use the path and the stream id and treat two
     * nulls as equal, so keys built separately with the same values find the same entry.
     */
    public static class FastPathKey {

        private String path;
        private StreamId streamId;

        public FastPathKey(final String path, final StreamId streamId) {
            this.path = path;
            this.streamId = streamId;
        }

        public String getPath() {
            return this.path;
        }

        @Override
        public String toString() {
            return "FastPathKey [path=" + this.path + ", streamId=" + this.streamId + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.path == null) ? 0 : this.path.hashCode());
            result = prime * result + ((this.streamId == null) ? 0 : this.streamId.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final FastPathKey other = (FastPathKey) obj;
            if (this.path == null) {
                if (other.path != null) {
                    return false;
                }
            } else if (!this.path.equals(other.path)) {
                return false;
            }
            if (this.streamId == null) {
                if (other.streamId != null) {
                    return false;
                }
            } else if (!this.streamId.equals(other.streamId)) {
                return false;
            }
            return true;
        }

    }

}
