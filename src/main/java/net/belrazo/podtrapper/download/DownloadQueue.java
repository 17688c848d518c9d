/*
 * Runs one background thread that takes pending downloads off a queue one at a time and wraps each
 * in a DownloadAttempt. After the attempt returns, the download goes into a bounded success or
 * failure history, or back to the head of the queue for another try. Other threads add, prepend or
 * remove downloads, pause or resume, or call checkCurrentDownload; that hands off to
 * CURRENT_CHECKER, which either asks the running attempt to check itself or wakes the sleeping
 * loop through queueMutex. A watchdog built in createQueue can kill a hung attempt. Two listener
 * sets receive download events and status, icon and space updates.
 */
package net.belrazo.podtrapper.download;

import java.io.Writer;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.util.DelayedRunner;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.Pausable;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.ListenerUtilities;

public class DownloadQueue extends Thread implements DownloadManager, Pausable {
  /**
   * Capacity handed to both history queues, failedDownloads and successfulDownloads.
   */
  private static final int MAX_OLD_DOWNLOADS = 10;

  private static final int MAX_LOG_MESSAGES = 100;

  /**
   * getDownloadList compares the view with ==, so these bit-like values are not combined; any
   * value other than VIEW_CURRENT or VIEW_SUCCEEDED returns the failed list.
   */
  public static final int VIEW_CURRENT = 1;

  public static final int VIEW_SUCCEEDED = 2;

  public static final int VIEW_FAILED = 4;

  /**
   * Set by notifyOfCompletedPodcast and consumed by run the next time the queue is empty, so one
   * notification covers every podcast completed since the last one.
   */
  private boolean completedPodcasts = false;

  private static Object createMutex = new Object();

  private PodcatcherService service;

  private SynchronizedQueue queue;

  private SynchronizedQueue failedDownloads;

  private SynchronizedQueue successfulDownloads;
  
  /**
   * Written only by the run thread but read from other threads without a lock, so readers copy it
   * into a local before testing and using it.
   */
  private DownloadAttempt currentAttempt;
  
  /**
   * Set by setFinished; both the run loop and sleep test it, so a shutdown ends the loop after the
   * current attempt returns.
   */
  private boolean finished = false;
  
  /**
   * True only while run sleeps after an unattempted download, or once the thread has left its loop
   * or crashed; isSafeToClose reports it.
   */
  private boolean safeToClose = false;
  
  /**
   * The log object is created only when this is true, and every log helper checks it first, so the
   * two stay consistent.
   */
  private boolean doLog = true;
  
  /**
   * Set by killCurrentDownload and cleared before each attempt starts, so a kill of one attempt is
   * never charged to the next.
   */
  private boolean downloadWasKilled = false;
  
  private boolean sleeping = false;
  
  /**
   * Static, so listener add and remove calls are serialized across all instances; the fire methods
   * read the arrays without taking it.
   */
  private static Object listenerMutex = new Object();
  
  private Object[] queueListeners = null;
  
  /**
   * Monitor for the sleep and wake handshake between the run thread and CURRENT_CHECKER or
   * setFinished.
   */
  private Object queueMutex = new Object();

  /**
   * Records a wake request made while run was not yet waiting, so sleep returns at once instead of
   * missing it; sleep clears it every time.
   */
  private boolean wakeRequested = false;
  
  private Pausable.PausableImpl pauseReason = new Pausable.PausableImpl();
  
  private Log log;
  
  private String lastStatusMessage = null;
  
  /**
   * Time of the last wake sent by CURRENT_CHECKER; together with QUEUE_CHECK_INTERVAL it forces a
   * wake at least every 10 seconds while idle.
   */
  private long LAST_CHECK = 0;
  
  /**
   * Starts true so the first CURRENT_CHECKER run with no attempt wakes the loop; read and cleared
   * under CURRENT_CHECKER's monitor.
   */
  private boolean queueChanged = true;
  
  private static final long QUEUE_CHECK_INTERVAL = 1000 * 10;
  
  /**
   * lastUsed, lastTotal and lastIcon cache the latest broadcast values so addQueueListener can
   * replay them; before any broadcast they are 0 or null.
   */
  private long lastUsed;

  private DownloadManagerWatchdog watchdog;
  
  private long lastTotal;
  
  private BitmapWrapper lastIcon;

  /**
   * Checked exception types that carry only a message.
   */
  public static class DownloadAbortedException extends Exception {
    public DownloadAbortedException(String string) {
      super(string);
    }
  }
  
  public static class TooLargeForNetworkException extends Exception {
    public TooLargeForNetworkException(String string) {
      super(string);
    }
  }
  
  public static class NotEnoughSpaceException extends Exception {
    public NotEnoughSpaceException(String string) {
      super(string);
    }
  }
  
  public static class CantChunkException extends Exception {
    public CantChunkException(String string) {
      super(string);
    }
  }

  public static class SizeMismatchException extends Exception {
    public SizeMismatchException(String string) {
      super(string);
    }
  }

  public static class MemoryFileFullException extends Exception {
    public MemoryFileFullException(String string) {
      super(string);
    }
  }
  
  public static class DownloadCancelledException extends Exception {
    public DownloadCancelledException(String string) {
      super(string);
    }
  }
  
  /**
   * Private: instances come only from createQueue, which must assign watchdog before starting the
   * thread because run calls watchdog.setAttempt.
   */
  private DownloadQueue (PodcatcherService service) {
    this.service = service;
    
    queue = new SynchronizedQueue();
    
    failedDownloads = new SynchronizedQueue(MAX_OLD_DOWNLOADS);
    
    successfulDownloads = new SynchronizedQueue(MAX_OLD_DOWNLOADS);
    if (doLog) {
      log = new Log("DM", MAX_LOG_MESSAGES, PodcatcherOS.getLogListener());
    }
    
    log("Initialized");
  }
  
  /**
   * A new listener immediately receives the cached icon, status and space values, so it starts in
   * the current state; a null listener is ignored.
   */
  public void addQueueListener(DownloadQueueListener l) {
    if (l != null) {
      synchronized (listenerMutex) {
        queueListeners = ListenerUtilities.addListener(queueListeners, l);  
        l.downloadMethodIconChanged(lastIcon);
        l.downloadQueueStatusChanged(lastStatusMessage);
        l.spaceAvailableUpdated(lastUsed, lastTotal);
      }
    }
  }
  
  public void removeQueueListener(DownloadQueueListener l) {
    synchronized (listenerMutex) {
      queueListeners = ListenerUtilities.removeListener(queueListeners, l);
    }
  }
  
  /**
   * The array reference is read once without a lock, so iteration does not see a concurrent add or
   * remove. The cache is updated before listeners are called.
   */
  void fireDownloaderIconMessage(BitmapWrapper icon) {
    lastIcon = icon;
    Object[] listeners = queueListeners;
    int count = listeners == null ? 0 : listeners.length;
    for (int i = 0; i < count; i++) {
      ((DownloadQueueListener)listeners[i]).downloadMethodIconChanged(icon);
    }
  }
  
  public void fireSpaceUpdatedMessage(long used, long total) {
    lastUsed = used;
    lastTotal = total;
    Object[] listeners = queueListeners;
    int count = listeners == null ? 0 : listeners.length;
    for (int i = 0; i < count; i++) {
      ((DownloadQueueListener)listeners[i]).spaceAvailableUpdated(used, total);
    }
  }
  
  public void fireStatusMessage(String msg) {
    lastStatusMessage = msg;
    Object[] listeners = queueListeners;
    int count = listeners == null ? 0 : listeners.length;
    for (int i = 0; i < count; i++) {
      ((DownloadQueueListener)listeners[i]).downloadQueueStatusChanged(msg);
    }
  }
  
  /**
   * A new DownloadSorter is built each time, so the sort uses the downloaders available at that
   * moment.
   */
  private void resort() {
    queue.sort(new DownloadSorter(service));
    notifyListeners(null, NOTIFY_CHANGE);
  }
  
  /**
   * The running download is matched with equals, then the pending queue, then both histories only
   * when checkPast is set.
   */
  public boolean hasDownload(Download d, boolean checkPast) {
    if (d != null && currentAttempt != null && d.equals(currentAttempt.getDownload())) return true;
    
    // First check currently in queue:
    if (queue.hasItem(d)) return true;
    
    // Then check in history:
    if (checkPast) {
      if (failedDownloads.hasItem(d)) {
        return true;
      }
      if (successfulDownloads.hasItem(d)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Always returns true; only when PausableImpl reports a change of state is the running attempt
   * or the idle loop asked to recheck.
   */
  public boolean pause(String reason) {
    if (pauseReason.pause(reason)) {
      checkCurrentDownload(false);
    }
    return true;
  }

  
  public boolean unPause(String reason) {
    if (pauseReason.unPause(reason)) {
      checkCurrentDownload(false);
    }
    return true;
  }
  
  public void appendDownload(Download d) {
    _addDownload(d, false);
  }
  
  public void prependDownload(Download d) {
    prependDownload(d, false);
  }
  
  public void prependDownload(Download d, boolean interrupt) {
    _addDownload(d, true, interrupt);
  }

  private void _addDownload(Download d, boolean prepend) {
    _addDownload(d, prepend, false);
  }

  /**
   * Finished downloads and the one already running are ignored, and a download already queued
   * keeps its place. With prepend and interrupt, the running attempt is closed and its download
   * goes back to the head before the new one is put in front of it. For example, with queue [A, B]
   * and C running, prepending D with interrupt gives [D, C, A, B].
   */
  private void _addDownload(Download d, boolean prepend, boolean interruptCurrent) {
    synchronized (queue) {
      if (d.isFinished()) return; // silently ignore already downloaded stuff
      
      if (currentAttempt != null && currentAttempt.getDownload() == d) return;
      
      if (!queue.hasItem(d)) {          
        if (prepend) {
          DownloadAttempt running = currentAttempt;
          if (interruptCurrent && running != null) {
            running.close("Preemtped by other download", true, true);
            if (!queue.hasItem(running.getDownload())) {
              queue.unshift(running.getDownload());
            }
            queue.unshift(d);
          } else {
            queue.unshift(d);
          }
        } else {
          queue.push(d);
        }
      }
    }
    // Called outside the queue lock and marks the queue as changed, so an idle loop is woken to
    // pick up the new entry.
    checkCurrentDownload(true);
    notifyListeners(null, NOTIFY_CHANGE);
  }
  
  public Download getCurrentDownload() {
    return currentAttempt != null ? currentAttempt.getDownload() : null;
  }

  /**
   * Returns a fixed text until the first status message has been broadcast.
   */
  public String getLastStatusString() {
    return lastStatusMessage == null ? "Log not available" : lastStatusMessage; 
  }

  
  /**
   * Every log overload writes to the manager log and also broadcasts the text as the latest
   * status, so each log line becomes what queue listeners display.
   */
  private void log(String part1, String part2, String part3, String part4, String part5) {
    if (doLog) {
      String msg = SU.concat(part1, part2, part3, part4, part5);
      log.log(msg);
      fireStatusMessage(msg);
    }
  }

  private void log(String part1, String part2, String part3, String part4) {
    if (doLog) {
      String msg = SU.concat(part1, part2, part3, part4);
      log.log(msg);
      fireStatusMessage(msg);
    }
  }

  private void log(String part1, String part2, String part3) {
    if (doLog) {
      String msg = SU.concat(part1, part2, part3);
      log.log(msg);
      fireStatusMessage(msg);
    }
  }

  private void log(String part1, String part2) {
    if (doLog) {
      String msg = SU.concat(part1, part2);
      log.log(msg);
      fireStatusMessage(msg);
    }
  }

  private void log(String message) {
    if (doLog) {
      log.log(message);
      fireStatusMessage(message);
    }
  }

  public void run() {

    log("Started");
    
    // Repeats the priority set in createQueue.
    setPriority(Thread.MIN_PRIORITY);

    // Alternates on consecutive unattempted downloads: the first triggers a resort and retry, the
    // second a sleep.
    boolean sorted = false;

    try {

      while (!finished) {
        Download d = null;
        // The queue lock is held only while taking an entry. Entries whose needsMore is false are
        // dropped here without being recorded in either history.
        synchronized (queue) {
          d = null;
  
          // Skip queued downloads that no longer need any data
          do {
            d = (Download) queue.shift();
          } while (d != null && !d.needsMore());
        }

        if (d == null) {
          log("No downloads in queue");

          // The notification fires once when the queue first runs empty after a podcast completed,
          // then the flag is cleared.
          if (completedPodcasts) {
            completedPodcasts = false;
            PodcatcherOS.triggerDownloadNotification(service);
          }

          service.getPlatform().logToDesktop("No downloads left in queue");

          sleep();

        } else {
          
          // A fresh attempt for each download; the watchdog is handed it before start so it can
          // kill the attempt if it hangs.
          currentAttempt = new DownloadAttempt(d, this);
          
          currentAttempt.log("Attempting at ", DeviceUtil.getDateAsString());

          DownloadStakeholder stakeholder = currentAttempt.getDownload().getStakeHolder();
          if (stakeholder instanceof Podcast) {
            Podcast p = (Podcast)stakeholder;
            log("Updating ", p.getDisplayTitle());
          } else if (stakeholder instanceof Episode) {
            Episode e = (Episode)stakeholder;
            log("Downloading ", e.getTitle());
          } else {
            log("Downloading ", currentAttempt.getDownload().toString());
          }
          
          notifyListeners(currentAttempt, NOTIFY_START);
          watchdog.setAttempt(currentAttempt);
          downloadWasKilled = false;
          
          // The code treats the return from start as the end of the attempt; the outcome is then
          // read from the attempt and the download.
          currentAttempt.start();
          
          log("Control returned to queue");
          d.log("Control returned to queue");

          // The order of the tests matters. A killed download counts as failed only if it did not
          // finish, and finished is checked before cancelled, so a completed download is always a
          // success. Unattempted downloads and temporary failures go back to the queue head unless
          // the attempt disallows requeueing; the rest go to the front of a history, newest first.
          if (downloadWasKilled && !currentAttempt.getDownload().isFinished()) {
            d.log("Killed due to unresponsiveness");
            log("Download terminated due to unresponsiveness");
            failedDownloads.unshift(d);
          } else if (currentAttempt.getDownload().isFinished()) {
            d.log("Download succeeded complete");
            log("Download finished successfully");
            successfulDownloads.unshift(d);
          } else if (currentAttempt.getDownload().isCancelled()) {
            d.log("Download cancelled");
            log("Download cancelled");
            failedDownloads.unshift(d);
          } else if (!currentAttempt.wasAttempted()) {
            // A help dialog is shown when the 2 flag of getGlobalOtaDownloadWhat is clear.
            if ((service.getSettings().getGlobalOtaDownloadWhat() & 2) == 0) {
              HelpBox.displayHelpDialog(service.getServiceContext(), service, 0, false);
            }
            if (!currentAttempt.getDisallowRequeue()) {
              queue.unshift(d);
            }
            d.log("Paused: ", currentAttempt.getUnattemptReason());
            log(currentAttempt.getUnattemptReason());
          } else if (currentAttempt.isTemporaryFailure()) {
            d.log("Temporary failure after ", String.valueOf(d.getReceived()),
                        " bytes: ", currentAttempt.getFailureReason());
            
            log("Temporary failure after ", String.valueOf(d.getReceived()),
                        " bytes: ", currentAttempt.getFailureReason());
            if (!currentAttempt.getDisallowRequeue()) {
              queue.unshift(d);
            }
          } else {
            d.log("Permanent failure after ", String.valueOf(d.getReceived()),
                        " bytes: ", currentAttempt.getFailureReason());
            log("Permanent failure after ", String.valueOf(d.getReceived()),
                        " bytes: ", currentAttempt.getFailureReason());

            d.setFailure();

            d.log("Temp failure count: ", String.valueOf(d.getTempFailureCount()));

            log("Temp failure count: ", String.valueOf(d.getTempFailureCount()));

            failedDownloads.unshift(d);
          }
          
          
          // Resort the queue in case prioritization changed
          boolean attempted = currentAttempt.wasAttempted() || downloadWasKilled;
          // The attempted flag is computed just before this, because currentAttempt is cleared
          // next.
          notifyListeners(currentAttempt, NOTIFY_END);
          currentAttempt.close("Attempt finished", true, false);
          currentAttempt = null;
          watchdog.setAttempt(null);
          // An unattempted download leads to sleep only on the second time in a row. With sorted
          // false, the queue is resorted and the loop retries at once; with sorted true, the flag
          // resets and the thread sleeps with safeToClose set. Attempted downloads leave sorted
          // unchanged.
          if (!attempted) {
            // Wasn't attempted, so we will sleep, but check a final time in case something changed
            if (!sorted) {
              sorted = true;
              resort();
            } else {
              // if it hasn't been added yet, we will sleep next time around
              sorted = false;
              safeToClose = true;
              sleep();
              safeToClose = false;
            }
          }
        }
      }
      // The loop exits only when finished has been set.
      safeToClose = true;
    } catch (Exception e) {
      log("Unplanned exception: ", e.getClass().getName(), "/", e.getMessage());
      XScreenManager.doAlert(this.service,
        SU.exceptionToString("The download manager has encountered an error (please restart the application): ", e));
      System.err.println(SU.exceptionToString("DM: Encounted unplanned exception: ", e));
      safeToClose = true;
    }
  }
  
  /**
   * finished and wakeRequested are checked while holding queueMutex. setFinished and
   * CURRENT_CHECKER set them before they notify under the same lock, so neither a shutdown nor a
   * wake-up is missed between the check and wait(). The wait has no timeout; only CURRENT_CHECKER
   * or setFinished wake it. Interrupts are swallowed.
   */
  private void sleep() {
    // Listeners get a change event before the thread blocks, so views show the idle state.
    notifyListeners(null, NOTIFY_CHANGE);
    synchronized (queueMutex) {
      if (!finished && !wakeRequested) {
        sleeping  = true;
        try {
          queueMutex.wait();
        } catch (Exception e) {}
        sleeping  = false;
      }
      // Cleared whether or not the thread waited, which consumes a wake request that arrived
      // before sleep was called.
      wakeRequested = false;
    }
  }
  
  public Vector getDownloadList(int view) {
    return getDownloadList(view, true);
  }

  /**
   * For VIEW_CURRENT with includeCurrent, the running download is inserted at index 0 of the
   * vector from getAll, ahead of the pending entries.
   */
  public Vector getDownloadList(int view, boolean includeCurrent) {
    Vector v = null;
    
    if (view == VIEW_CURRENT) {
      v = queue.getAll();
      if (currentAttempt != null && includeCurrent) {
        v.insertElementAt(currentAttempt.getDownload(), 0);
      }
    } else if (view == VIEW_SUCCEEDED) {
      v = successfulDownloads.getAll();
    } else {
      v = failedDownloads.getAll();
    }
    
    return v;
  }
  
  static final long STATUS_UPDATE_LAG = 1000;

  /**
   * Registered listeners are called from last registered to first. The download's own stakeholder
   * then gets the same event, so change events, which carry no attempt, reach only registered
   * listeners.
   */
  public void notifyListeners(DownloadAttempt attempt, int what) {
    
    Download dd = (attempt == null) ? null : attempt.getDownload();
    Object[] listArray = listeners;
    if (listArray != null) {
      for (int i=listArray.length-1; i>=0; i--) {
        notifyListener(dd,(DownloadListener)listArray[i], what);
      }
    }
    if (dd != null) {
      notifyListener(dd, dd.getStakeHolder(), what);
    }
  }

  /**
   * A listener's exception is caught and logged to stderr and to the download's log, so it cannot
   * stop the other listeners or the run thread. An unknown event code calls nothing.
   */
  private void notifyListener(Download dd, DownloadListener l, int what) {
    Exception e;
    try {
      switch (what) {
        case NOTIFY_CHANGE:
          l.downloadManagerChangedState();
          break;
        case NOTIFY_START:
          l.downloadStarted(dd);
          break;
        case NOTIFY_PROG:
          l.downloadProgress(dd);
          break;
        case NOTIFY_END:
          l.downloadEnded(dd);
          break;
      }
      return;
    } catch (Exception ee) {
      e = ee;
    }
    System.err.println(SU.exceptionToString("Error notifying listener: ", e));
    if (dd != null) {
      dd.log("Error notifying listener: ", e.getClass().getName(), "/", e.getMessage());
    }
  }
  
  /**
   * NOTIFY_PROG is package-visible so other classes in the package can pass it to notifyListeners;
   * the other three codes are used only here.
   */
  private static final int NOTIFY_START = 1;
  private static final int NOTIFY_END = 2;
  static final int NOTIFY_PROG = 4;
  private static final int NOTIFY_CHANGE = 8;

  /**
   * The watchdog is created and started before the queue thread, because run and setFinished call
   * into it.
   */
  public static DownloadQueue createQueue(PodcatcherService service) {
    DownloadQueue instance = new DownloadQueue(service);
    instance.setPriority(Thread.MIN_PRIORITY);
    instance.watchdog = new DownloadManagerWatchdog(service, instance);
    instance.watchdog.start();
    instance.start();
    return instance;
  }

  /**
   * downloadWasKilled is set first, then the attempt is closed, its waiters are woken and this
   * thread is interrupted, so run() records the download as failed. A local copy of
   * currentAttempt is used because the field may become null in the meantime.
   */
  public void killCurrentDownload(String reason) {
    System.err.println("Killing hung download");
    DownloadAttempt attempt = currentAttempt;
    if (attempt != null) {
      synchronized (attempt) {
        downloadWasKilled = true;
      }
      if (attempt.getDownload() != null) {
        attempt.getDownload().log("Killed via killCurrentDownload: ", reason);
        attempt.close(reason, true, false);
      }
    }
    // Logging, waking and interrupting happen only if the same attempt is still current, so they
    // do not land on a later attempt.
    if (attempt != null && currentAttempt == attempt) {
      log("Download killed: ", reason);
      synchronized (attempt) {
        attempt.notifyAll();
        interrupt();
      }
    }
  }
  
  public void finish() {
    finish(null);
  }

  public void finish(String message) {
    setFinished(message);
  }
  
  public boolean isSafeToClose() {
    return safeToClose;
  }
  
  /**
   * finished is set first so the loop stops after the current attempt. The attempt is then closed,
   * its waiter notified and the thread interrupted. Finally queueMutex is notified so an idle loop
   * sees finished and exits.
   */
  private void setFinished(String message) {
    finished = true;
    watchdog.setFinished();
    DownloadAttempt attempt = currentAttempt;
    if (attempt != null) {
      attempt.close("Shutting down", true, false);
      synchronized (attempt) {
        attempt.notify();
      }
      try {
        System.err.println("DM: Attempting to interrupt for shutdown");
        interrupt();
      } catch (Exception e) {}
    }
    
    synchronized (queueMutex) {
      queueMutex.notifyAll();
    }

    if (message != null) log(message);
  } 

  /**
   * Receives download start, progress, end and change events; queueListeners is a separate set for
   * status, icon and space updates.
   */
  private Object[] listeners;
  
  public void registerDownloadListener(DownloadListener listener) {
    synchronized(listenerMutex) {
      listeners = (Object[])ListenerUtilities.addListener(listeners, listener);
    }
  }
  
  public void unregisterDownloadListener(DownloadListener listener) {
    synchronized(listenerMutex) {
      listeners = (Object[])ListenerUtilities.removeListener(listeners, listener);
    }
  }

  
  /**
   * A hard poke closes the running attempt; otherwise, or when nothing runs, it only asks for a
   * recheck.
   */
  public void poke(boolean hard) {
    if (hard) {
      if (currentAttempt != null) {
        currentAttempt.close("Hard poke from watchdog", true, false);
      } else {
        checkCurrentDownload(false);
      }
    } else {
      checkCurrentDownload(false);
    }
  }

  /**
   * With an attempt running, that attempt is asked to check itself. Otherwise the idle loop is
   * woken only if the queue changed or more than QUEUE_CHECK_INTERVAL has passed since the last
   * wake. For example, with queueChanged false, no wake is sent 4 seconds after the last one, but
   * one is sent after 11 seconds.
   */
  private DelayedRunner CURRENT_CHECKER = new DelayedRunner() {
    public void run() {
      DownloadAttempt current = currentAttempt;
      if (current != null) {
        current.checkCurrent();
      } else {
        boolean lQueueChanged;
        synchronized (CURRENT_CHECKER) {
          lQueueChanged = queueChanged;
          queueChanged = false;
        }
      
        if (lQueueChanged || System.currentTimeMillis() - LAST_CHECK > QUEUE_CHECK_INTERVAL) {
          LAST_CHECK = System.currentTimeMillis();
          System.err.println("Notifying queue to check itself");
          synchronized (queueMutex) {
            wakeRequested = true;
            queueMutex.notify();
          }
        }
      }
    }
  };

  /**
   * The flag is set under CURRENT_CHECKER's monitor, the same one the checker holds while reading
   * and clearing it, so a change is never lost.
   */
  public void checkCurrentDownload(boolean queueChanged) {
    if (queueChanged) {
      synchronized (CURRENT_CHECKER) {
        this.queueChanged = true;
      }
    }
    
    CURRENT_CHECKER.runNow();
  }

  /**
   * Closes the running attempt if it belongs to this download, then removes the download from the
   * pending queue and both histories.
   */
  public void removeDownload(Download download) {
    if (download != null) {
      download.log("Removing from DownloadQueue");
      if (currentAttempt != null) {
        if (currentAttempt.getDownload() == download) {
          currentAttempt.close("Download removed from queue", true, false);
        }
      }
      queue.removeItem(download);
      failedDownloads.removeItem(download);
      successfulDownloads.removeItem(download);
      notifyListeners(null, NOTIFY_CHANGE);
    }
  }

  /**
   * Writes the manager log, then the failed, current, queued and successful downloads, in that
   * order. Any write error ends the dump silently, possibly partway.
   */
  public void collectLogs(Writer b) {
    try {
      b.write("****** Download Manager:\n");
      if (log != null) {
        log.toWriter(b);
      } else {
        b.write("Empty log");
      }
      b.write("\n\n");
      Vector v = failedDownloads.getAll();
      int i = 0;
      for (i=0; i < v.size(); i++) {
        appendLog((Download)v.elementAt(i), "Failed", b);
      }
      if (currentAttempt != null) {
        appendLog(currentAttempt.getDownload(), "Current", b);
      } else {
        appendLog(null, "Current", b);
      }
      v = queue.getAll();
      for (i=0; i < v.size(); i++) {
        appendLog((Download)v.elementAt(i), "Queued", b);
      }
      v = successfulDownloads.getAll();
      for (i=0; i < v.size(); i++) {
        appendLog((Download)v.elementAt(i), "Successful", b);
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * String.valueOf makes null URLs, type names and file names print as "null" instead of failing.
   */
  private void appendLog(Download d, String type, Writer b) {
    try {
      b.write("****** ");
      b.write(String.valueOf(type));
      b.write(": ");
      if (d == null) {
        b.write("null\n\n");
      } else {
        b.write(String.valueOf(d.getUrl()));
        b.write("\nSize: ");
        b.write(String.valueOf(d.getLength()));
        b.write("\nReceived: ");
        b.write(String.valueOf(d.getReceived()));
        b.write("\nFilename: ");
        String filename = d.getFileName();
        b.write(String.valueOf(filename));
        b.write("\nLog:\n");
        Log dLog = d.getLog();
        
        if (dLog != null) {
          dLog.toWriter(b);
        }
        b.write("\n\n");
      }
    } catch (Exception e) { 
    }
  }
  
  public DownloadAttempt getCurrentAttempt() {
    return currentAttempt;
  }
  
  public int queueSize() {
    return queue.size();
  }
  
  public boolean isSleeping() {
    return sleeping;
  }

  /**
   * Consumed by run the next time it finds the queue empty.
   */
  public void notifyOfCompletedPodcast() {
    completedPodcasts = true;
  }

  public String getPauseReason() {
    return pauseReason.getPauseReason();
  }

  public boolean isPaused() {
    return pauseReason.isPaused();
  }
}
