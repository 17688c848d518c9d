package net.belrazo.util;

/**
 * Extendible class that runs a command in another thread. You
 * engage it by calling runNow() or runLater(i). run() is called when it is
 * invoked. You can call runNow() while it is waiting so don't expect
 * runNow() to mean that run() will be called immediately.
 *
 */
public abstract class DelayedRunner {
    /**
     * 0 means nothing is pending. 1 is always in the past, so it means run at once. Any other
     * value is the wall-clock millis to run at.
     */
    private long nextRunTime = 0;
    /**
     * True while a RunnerThread is alive. It is guarded by communicationMutex, so at most one
     * runner thread exists.
     */
    private boolean isRunning;
    private Object communicationMutex = new Object();

    public DelayedRunner() {
    }

    public void runNow() {
        synchronized (communicationMutex) {
            nextRunTime = 1;
            if (! isRunning) {
                isRunning = true;
                (new RunnerThread()).start();
            }
            // Wakes a runner blocked in wait so it re-reads nextRunTime.
            communicationMutex.notifyAll();
        }
    }

    /**
     * Runs after the given number of seconds.
     */
    public void runLater(int seconds) {
        synchronized (communicationMutex) {
            // The long literal keeps the multiply out of int range limits, e.g. for 3,000,000
            // seconds.
            nextRunTime = System.currentTimeMillis() + (seconds * 1000l);

            if (! isRunning) {
                isRunning = true;
                (new RunnerThread()).start();
            }
            communicationMutex.notifyAll();
        }
    }

    public void cancelPending() {
        synchronized (communicationMutex) {
            nextRunTime = 0;
            communicationMutex.notifyAll();
        }
    }

    public class RunnerThread extends Thread {
        public void run() {
            while (true) {
                boolean doRun = false;
                synchronized (communicationMutex) {
                    // The thread ends when nothing is pending. isRunning is cleared under the same
                    // lock, so the next runNow or runLater starts a new thread.
                    if (nextRunTime == 0) {
                        isRunning = false;
                        return;
                    }
                   
                    long wait = nextRunTime - System.currentTimeMillis();
                    if (wait > 0) {
                        // After a notify or a timeout the loop re-checks, because nextRunTime may
                        // have changed.
                        try{communicationMutex.wait(wait);}catch(Exception ignore) {} 
                    } else {
                        doRun = true;
                        nextRunTime = 0; // reset just in case we recurse
                    }
                }
                if (doRun) { // we have the check outside of the sync block so runNow can be called while it's running
                    try {
                        DelayedRunner.this.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected abstract void run();
}
