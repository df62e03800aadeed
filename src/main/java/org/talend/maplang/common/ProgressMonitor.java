package org.talend.maplang.common;

/**
 * Reports the progress of a long task and lets the caller cancel it.
 */
public interface ProgressMonitor {

    /**
     * Starts the task; a totalWork of -1 means the amount of work is unknown.
     */
    void beginTask(String name, int totalWork);

    /**
     * Ends the task begun by beginTask.
     */
    void done();

    /**
     * A task learns of a cancel only by asking here.
     */
    boolean isCanceled();

    /**
     * A monitor for a sub-task that consumes the given units of work of this one.
     */
    ProgressMonitor newChild(int work);

}
