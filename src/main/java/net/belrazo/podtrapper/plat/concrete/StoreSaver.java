/*
 * Throttles commits of a BBDataStoreOS so that unforced saves happen at most about once a minute.
 * doSave(force, exit) either commits at once on the calling thread or starts a single
 * DelayedSaverThread that sleeps out the rest of the minute and then commits on a new thread.
 * mSaveMutex guards mLastSave and mWaitingThread across these threads. Once mExit is set, by an
 * exiting save or by cancelAndExit, later commits are skipped.
 */
package net.belrazo.podtrapper.plat.concrete;

// Saves the contents of a store, but not too often...
class StoreSaver {
    private DelayedSaverThread mWaitingThread;
    private Object mSaveMutex = new Object();
    private long mLastSave = 0;
    private boolean mExit = false;
    private BBDataStoreOS mStore;

    StoreSaver(final BBDataStoreOS store) {
        mStore = store;
    }

    /**
     * Sets the flag without taking mSaveMutex; a delayed save that wakes afterwards sees it and
     * skips its commit.
     */
    public void cancelAndExit() {
        mExit = true;
    }

    /**
     * Example: if the last commit was 20 s ago, sleepTime = 60000 - 20000 = 40000, so an unforced
     * call schedules a commit 40 s later. If a waiting thread already exists, the call relies on
     * that thread.
     */
    public void doSave(final boolean force, final boolean exit) {
        // don't jump through any hoops if we are just going to exit!
        if (mExit) {
            // A second exiting save after the exit flag is set is treated as a caller error.
            if (exit)
                throw new RuntimeException("Save with exit called twice!");
        } else {
            boolean doExit = exit;
            // an exiting save is always forced
            boolean doForce = force || exit;
            synchronized (mSaveMutex) {
                long delay = (60 * 1000);
                long timeSpan = System.currentTimeMillis() - mLastSave;
                long sleepTime = delay - timeSpan;
                // mLastSave starts at 0, so the time span is huge and the first unforced call
                // commits immediately.
                if (doForce || (sleepTime < 0)) {
                    doSave(true);
                    // The exit flag is set only after the commit, because the commit checks mExit
                    // and would otherwise skip itself.
                    if (doExit)
                        mExit = true;
                } else if (mWaitingThread == null) {
                    mWaitingThread = new DelayedSaverThread(sleepTime);
                    mWaitingThread.start();
                }
            }
        }
    }

    private void doSave(final boolean load) {
        if (mExit)
            return;
        
        Runnable task = new Runnable() {
            public void run() {
                synchronized (mSaveMutex) {
                    if (! mExit) {
                        mStore.commitStore();
                        mLastSave = System.currentTimeMillis();
                        // A commit makes any pending delayed save redundant, so that thread is
                        // cancelled and the slot is cleared, which lets the next unforced call
                        // schedule a fresh one.
                        DelayedSaverThread tmpThread = mWaitingThread;
                        mWaitingThread = null;
                        if (tmpThread != null)
                            tmpThread.setCancelled();
                        
                    }
                }
            }
        };
        // true runs the commit on the caller's thread; false, used by the delayed thread, hands it
        // to a new thread.
        if (load)
            task.run();
        else {
            new Thread(task).start();
        }
    }

    /**
     * Sleeps the given milliseconds, then requests a background save unless it was cancelled
     * meanwhile. An interrupted sleep falls straight through to the cancelled check.
     */
    private class DelayedSaverThread extends Thread {
        private boolean mCancelled;
        private long mLeft;
        public DelayedSaverThread(long left) {
            mLeft = left;
        }
        public void run() {
            try {
                Thread.sleep(mLeft);
            } catch (Exception e) {}
            if (! mCancelled) {
                doSave(false);
            }
        }
        public void setCancelled() {
            mCancelled = true;
            try {
                this.interrupt();
            } catch (Exception e) {}
        }
    }
}
