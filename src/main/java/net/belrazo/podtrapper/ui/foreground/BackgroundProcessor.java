/*
 * Runs queued Runnable tasks through its QueueRunner base. runAndWait runs one throwing task on a
 * new thread and blocks the caller until it ends.
 */
package net.belrazo.podtrapper.ui.foreground;

import net.belrazo.util.QueueRunner;

public class BackgroundProcessor extends QueueRunner {

  public BackgroundProcessor() {
    super(false);
  }

  public static BackgroundProcessor createProcessor() {
    BackgroundProcessor instance = new BackgroundProcessor();
    return instance;
  }

  public void addTask(Runnable task) {
    addItem(task);
  }

  /**
   * Each queued item is cast to Runnable. Anything it throws is printed to standard error and not
   * rethrown.
   */
  public void run(Object obj) {
    try {
      ((Runnable)obj).run();
    } catch (Throwable t) {
      System.err.println(t.toString());
    }
  }

  public static abstract class DisgruntledRunnable {
    public abstract void run() throws Exception;
  }

  public static void runAndWait(DisgruntledRunnable run) throws Exception {
    // run the provided runnable in a background thread and wait for it
    Object mutex = new Object();
    NotifyingThread t = new NotifyingThread(run, mutex);
    // The thread is started while holding the mutex, so its notify cannot happen before the caller
    // begins waiting.
    synchronized (mutex) {
      t.start();
      try {
        mutex.wait(200);
      } catch (Exception e) {}
    }
    // Each pass waits at most 100 ms, so a missed notify only delays the exit. The loop ends once
    // the task finishes or the thread dies.
    while (true) {
      if (t.finished || !t.isAlive()) break;
      synchronized (mutex) {
        try {
          mutex.wait(100);
        } catch (Exception e) {}
      }
    }
    // Any Exception the task threw is rethrown in the caller.
    if (t.exception != null) throw t.exception;
  }

  private static class NotifyingThread extends Thread {
    private DisgruntledRunnable toRun;
    private Object notifyObj;
    private boolean finished = false;
    private Exception exception;
    
    public NotifyingThread(DisgruntledRunnable toRun, Object notifyObj) {
      this.toRun = toRun;
      this.notifyObj = notifyObj;
    }

    public void run() {
      try {
        toRun.run();
      } catch (Exception e) {
        exception = e;
      }
      finished = true;
      synchronized (notifyObj) {
        notifyObj.notify();
      }
    }
  }
}
