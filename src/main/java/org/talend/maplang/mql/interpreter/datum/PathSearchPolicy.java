/*
 * Five flags govern a path lookup: limit it to the current stream, limit it to the current datum,
 * suppress the not-found exception, disable the fast path, and follow recursive paths. The
 * constants are shared instances, and setNoExceptionIfNotFound changes an instance in place, so
 * changing a constant affects every user; copy gives an independent instance.
 */
package org.talend.maplang.mql.interpreter.datum;

/**
 * When getting values, policy on where/how to look for value
 */
public class PathSearchPolicy {

    public static final PathSearchPolicy FULL = new PathSearchPolicy(false, false, false, false, false);
    public static final PathSearchPolicy ONLY_IN_CURRENT_STREAM = new PathSearchPolicy(true, false, false, true, false);
    public static final PathSearchPolicy ONLY_IN_CURRENT_DATUM = new PathSearchPolicy(false, true, false, true, false);
    public static final PathSearchPolicy LINKED_DATUM = new PathSearchPolicy(false, true, true, false, false);
    public static final PathSearchPolicy RECURSIVE_PATH = new PathSearchPolicy(false, true, true, true, true);

    private boolean searchInCurrentStream;
    private boolean searchInCurrentDatum;
    private boolean noExceptionIfNotFound;
    private boolean fastPathDisabled;
    private boolean recursivePath;

    /**
     * The argument names differ from the field names: onlyInCurrentStream sets
     * searchInCurrentStream, and onlyInCurrentDatum sets searchInCurrentDatum.
     */
    public PathSearchPolicy(boolean onlyInCurrentStream, boolean onlyInCurrentDatum, boolean noExceptionIfNotFound,
            boolean fastPathDisabled, boolean recursivePath) {
        this.searchInCurrentStream = onlyInCurrentStream;
        this.searchInCurrentDatum = onlyInCurrentDatum;
        this.noExceptionIfNotFound = noExceptionIfNotFound;
        this.fastPathDisabled = fastPathDisabled;
        this.recursivePath = recursivePath;
    }

    public boolean noExceptionIfNotFound() {
        return this.noExceptionIfNotFound;
    }

    public void setNoExceptionIfNotFound(boolean noExceptionIfNotFound) {
        this.noExceptionIfNotFound = noExceptionIfNotFound;
    }

    /**
     * True when neither limit is set; of the constants, only FULL qualifies.
     */
    public boolean isFull() {
        return !this.isOnlyInCurrentDatum() && !this.isOnlyInCurrentStream();
    }

    public boolean isOnlyInCurrentStream() {
        return this.searchInCurrentStream;
    }

    public boolean isOnlyInCurrentDatum() {
        return this.searchInCurrentDatum;
    }

    /**
     * Parents are searched unless the lookup is limited to the current datum alone: FULL and
     * ONLY_IN_CURRENT_STREAM return true, and the three datum-limited constants return false.
     */
    public boolean searchInParents() {
        return this.isFull() || this.isOnlyInCurrentStream();
    }

    public boolean isFastPathDisabled() {
        return this.fastPathDisabled;
    }

    public boolean isRecursivePath() {
        return this.recursivePath;
    }

    public PathSearchPolicy copy() {
        return new PathSearchPolicy(this.searchInCurrentStream, this.searchInCurrentDatum, this.noExceptionIfNotFound,
                this.fastPathDisabled, this.recursivePath);
    }
}
