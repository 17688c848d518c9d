/*
 * Runs an UpdatingTask on its own thread while a progress dialog with a Cancel button is shown on
 * the UI event thread. start posts the dialog and starts a ForeRunner, which runs the task, then
 * the finish action, then marks the runner finished and closes the dialog. The runner registers
 * itself as the task's listener, and updateProgress posts message and counts to the dialog. Waiter
 * lets another thread block until a finish or cancel runnable fires.
 */
package net.belrazo.podtrapper.ui.foreground;

import android.content.Context;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.xui.XScreenManager;

public class BetterForegroundRunner implements UpdatingTask.UpdatingTaskListener {

  private String message;
  private ContextRunnable finishAction;
  private ContextRunnable cancelAction;
  private ForeDialog dlg;
  ForeRunner runner = null;
  private Context creationContext;
  private Context uiContext;
  private UpdatingTask task;
  private boolean cancelled = false;
  /**
   * Starts true because no dialog is showing. showDialog sets it false and closeDialog's runnable
   * sets it back.
   */
  private boolean dialogClosed = true;
  private boolean finished = false;
  private int updateIdx = 0;

  public BetterForegroundRunner(Context creationContext, String message, ContextRunnable finishAction, ContextRunnable cancelAction,
                          UpdatingTask task) {
    this.creationContext = creationContext;
    this.finishAction = finishAction;
    this.cancelAction = cancelAction;
    this.message = message;
    setTask(task);
  }

  public BetterForegroundRunner(Context creationContext, String message, ContextRunnable finishAction, ContextRunnable cancelAction) {
    this(creationContext, message, finishAction, cancelAction, null);
  }

  /**
   * Detaches the previous task's listener before attaching this runner to the new task, so an old
   * task no longer reports here.
   */
  public void setTask(UpdatingTask task) {
    if (this.task != null) {
      this.task.setTaskListener(null);
    }
    this.task = task;
    if (this.task != null) {
      this.task.setTaskListener(this);
    }
  }

  /**
   * Needs a non-null task. Any exception it throws is swallowed by ForeRunner.
   */
  private final void doAction() {
    task.run();
  }

  private final void cancelAction() {
    if (cancelAction != null) {
      try {
        cancelAction.run(getContext());
      } catch (Exception e) {}
    }
  }

  private final void finishAction() {
    if (finishAction != null) {
      try {
        finishAction.run(getContext());
      } catch (Exception e) {}
    }
  }

  public final void start() {
    showDialog();
    runner = new ForeRunner(this);
    runner.start();
  }

  private final void showDialog() {
    ContextRunnable r = new ContextRunnable() {
      public void run(Context c) {
        synchronized (BetterForegroundRunner.this) {
          uiContext = c;
          if (dlg == null) {
            dlg = new ForeDialog(c, message, BetterForegroundRunner.this);
          }
          // If the worker finished before this runnable ran, the dialog is never shown.
          // dialogClosed also keeps a repeat call from showing it twice.
          if (!finished && dialogClosed) {
            dialogClosed = false;
            dlg.show();
          }
        }
      }
    };
    XScreenManager.runInEventThread(getContext(), r);
  }

  public Context getContext() {
    // Prefers the context captured on the event thread once the dialog has been created.
    return uiContext == null ? creationContext : uiContext;
  }

  /**
   * Sets the flag first so the task's next updateProgress call throws, then runs the cancel action
   * and closes the dialog. The worker thread keeps going and still runs the finish action once the
   * task returns.
   */
  public void cancel() {
    cancelled = true;
    cancelAction();
    close();
  }

  private final void close() {
    closeDialog();
    runner = null;
  }

  private void closeDialog() {
    if (dlg != null && !dialogClosed) {
      XScreenManager.runInEventThread(getContext(), new Runnable() {
        public void run() {
          try {
            if (!dialogClosed) {
              dlg.dismiss();
              dialogClosed = true;
            }
          } catch (Exception e) {}
        }
      });
    }
  }

  protected final void setButtonLabel(String label) {
    if (dlg != null) {
      dlg.setButtonLabel(label);
    }
  }

  public final void updateProgress(String message, final int count, final int max) throws OperationInterruptedException {
    if (cancelled) {
      throw new OperationInterruptedException("Cancelled");
    }
    if (dlg != null) {
      updateIdx ++;
      // Every tenth update (10, 20, 30 and so on) sleeps the calling thread for 100 ms.
      if (updateIdx % 10 == 0) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {}
      }
      // The dialog's maximum is never below count: count 12 with max 10 shows 12 of 12.
      final int maxToUse = count > max ? count : max;
      XScreenManager.runInEventThread(getContext(), new Runnable() {
        public void run() {
          if (!dialogClosed) {
            dlg.setContent(message, count, maxToUse);
          }
        }
      });
    }
  }

  public static final class ForeRunner extends Thread {
    private BetterForegroundRunner runner;

    public ForeRunner(BetterForegroundRunner r) {
      runner = r;
    }

    public void run() {
      try {
        runner.doAction();
      } catch (Exception e) {}
      try {
        runner.finishAction();
      } catch (Exception e) {}
      // Set under the same lock that showDialog's runnable holds, so a dialog posted late sees the
      // task as done and stays hidden.
      synchronized (runner) {
        runner.finished = true;
      }
      try {
        runner.close();
      } catch (Exception e) {}
      runner = null;
    }
  }

  public static final class Waiter {
    private boolean finished;
    private boolean cancelled;

    public Waiter() {
    }

    /**
     * Blocks until actionTaken has run. A cancel also sets finished, so either runnable ends the
     * wait.
     */
    public synchronized void startWaiting() {
      while (true) {
        if (finished) break;
        if (cancelled) break;
        try {
          this.wait();
        } catch (Exception e) {}
      }
    }

    public synchronized boolean isFinished() {
      return finished;
    }

    public synchronized boolean isCancelled() {
      return cancelled;
    }

    public ContextRunnable getFinishedRunnable() {
      return new ContextRunnable() {
        public void run(Context c) {
          actionTaken(false);
        }
      };
    }

    public ContextRunnable getCancelledRunnable() {
      return new ContextRunnable() {
        public void run(Context c) {
          actionTaken(true);
        }
      };
    }

    /**
     * Wakes every thread in startWaiting; isCancelled tells the two outcomes apart.
     */
    final synchronized void actionTaken(boolean canceled) {
      finished = true;
      cancelled = canceled;
      notifyAll();
    }
  }

  public void taskFinished() {

  }

  public void setFinishAction(ContextRunnable finishAction) {
    this.finishAction = finishAction;
  }

  public void setCancelAction(ContextRunnable cancelAction) {
    this.cancelAction = cancelAction;
  }
}
