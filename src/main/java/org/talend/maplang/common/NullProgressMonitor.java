/*
 * Implements ProgressMonitor as a no-op: task starts and ends are ignored, cancellation is never
 * reported, and every child is another independent no-op monitor.
 */
package org.talend.maplang.common;

/**
 * A monitor that records nothing and is never canceled.
 */
public class NullProgressMonitor implements ProgressMonitor {

    public NullProgressMonitor() {
    }

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public ProgressMonitor newChild(int work) {
        // A fresh instance on each call; the work units are ignored, so parent and child share no
        // state.
        return new NullProgressMonitor();
    }

}
