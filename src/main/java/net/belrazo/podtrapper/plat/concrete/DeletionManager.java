/*
 * Deletes files and remembers the absolute paths of those that could not be removed, so they can
 * be retried later. Pending paths are the keys of a Hashtable and are persisted after every change
 * through the settings' to-delete string, joined with '|'. processOutstanding throttles retries to
 * one run per ten minutes, and doProcessing retries a snapshot of the pending paths. A static
 * mutex guards the table, the save and the throttle timestamp, and also serves as the table's
 * placeholder value.
 */
package net.belrazo.podtrapper.plat.concrete;

import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.util.Utilities;

public class DeletionManager {

    private static final long ATTEMPT_INTERVAL = 10 * 60L * 1000L; // ten minutes
    private static final char SEP_CHAR = '|';
    /**
     * Shared lock for all instances. It is also stored as the value of each pending entry, since
     * only the keys matter.
     */
    private static Object mutex = new Object();
    /**
     * Static, so the ten-minute throttle is shared by every instance; the starting value of 0 lets
     * the first processOutstanding call run.
     */
    private static long lastAttempt = 0;

    private PodcatcherService service;
    private Hashtable toDelete;

    private DeletionManager(PodcatcherService service) {
        this.service = service;
        toDelete = new Hashtable();

        // Restores the pending paths written by save; empty pieces are skipped, so a trailing
        // separator adds no path.
        Vector v = Utilities.splitOnChar(service.getSettings().getToDelete(), SEP_CHAR);
        for (int i = v.size() - 1; i >= 0; --i) {
            String toAdd = (String) v.elementAt(i);
            if (toAdd.length() > 0) {
                toDelete.put(toAdd, mutex);
            }
        }
        v.removeAllElements();
    }

    public void deleteFile(BBFile file) {
        synchronized (mutex) {
            if (attemptDelete(file)) {
                // worked the first time.
                if (toDelete.remove(file.getAbsolutePath()) != null) {
                    // Need to remove it from pending deletions
                    save();
                }
            } else {
                // didn't work
                toDelete.put(file.getAbsolutePath(), mutex);
                // Re-adding an already pending path just replaces its entry, but settings are
                // rewritten each time.
                save();
            }
        }
    }

    private boolean attemptDelete(BBFile file) {
        try {
            // A file that is already gone counts as deleted only if storage is available, so one
            // that merely looks missing because storage is unavailable stays pending.
            if (!file.exists2()) {
                return service.isStorageAvailable();
            }
            file.delete2();
            // The same rule applies after deleting: success only if the file is gone and storage
            // is available.
            return (!file.exists2()) ? service.isStorageAvailable() : false;
        } catch (Exception e) {
            Podcatcher.log.log("Error deleting file ", file.getAbsolutePath(), ": ", e.getClass()
                    .getName(), e.getMessage());
            // Report the error, Carry on
        }
        return false;
    }

    private void doProcessing() {
        int numToProcess;
        String[] toAttempt;
        synchronized (mutex) {
            numToProcess = toDelete.size();
            if (numToProcess == 0) {
                return;
            }
            toAttempt = new String[numToProcess];
        
            // Copy all strings into an array so we don't mess with the Hashtable while enumerating it
            Enumeration e = toDelete.keys();
            // The bound on i keeps the copy within the array, which is sized from the count taken
            // under the same lock.
            for (int i = 0; e.hasMoreElements() && i < numToProcess; ++i) {
                toAttempt[i] = (String) e.nextElement();
            }
        }
        
        for (int i = 0; i < numToProcess; ++i) {
            BBFile file = null;
            try {
                // Files are looked up outside the lock, and the lock is taken again for each file.
                file = BBFile.getFile(service, toAttempt[i]);
                synchronized (mutex) {
                    // Only attempt to delete if it is still pending (not cancelled or previously deleted)
                    if (toDelete.containsKey(toAttempt[i]) && attemptDelete(file)) {
                        toDelete.remove(toAttempt[i]);
                        save();
                    }
                }
            } catch (Exception ex) {
                // skip this file; it stays pending
            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (Exception e2) {
                    // ignore
                }
            }
        }
    }

    private void save() {
        StringBuffer sb = new StringBuffer(1000);
        synchronized (mutex) {
            for (Enumeration e = toDelete.keys(); e.hasMoreElements();) {
                // Each path is followed by the separator; for example, paths /a and /b are saved
                // as "/a|/b|" in the table's enumeration order.
                sb.append(e.nextElement());
                sb.append(SEP_CHAR);
            }
            service.getSettings().setToDelete(sb.toString());
        }
        sb.setLength(0);
    }

    public void processOutstanding() {
        // Process the delete queue at most once every ATTEMPT_INTERVAL.
        boolean doIt = false;
        synchronized (mutex) {
            // Example: after a run at time t, a call at t plus five minutes is skipped, and one
            // more than ten minutes after t runs. The timestamp is set before processing, so
            // callers arriving during a run are skipped.
            if (System.currentTimeMillis() - lastAttempt > ATTEMPT_INTERVAL) {
                doIt = true;
                lastAttempt = System.currentTimeMillis();
            }
        }

        if (doIt) {
            doProcessing();
        }
    }

    public static final DeletionManager createInstance(PodcatcherService service) {
        return new DeletionManager(service);
    }

    public boolean pendingDeletion(String absolutePath) {
        synchronized (mutex) {
            return toDelete.containsKey(absolutePath);
        }
    }

    /**
     * Rewrites settings even when the path was not pending.
     */
    public void cancelDeletion(String path) {
        synchronized (mutex) {
            toDelete.remove(path);
            save();
        }
    }

    /**
     * Writes the count and then one line per pending path; write errors are swallowed.
     */
    public void toWriter(Writer w) {
        try {
            w.write("Deletion manager: ");
            w.write(Integer.toString(toDelete.size()));
            w.write("\n");

            for (Enumeration e = toDelete.keys(); e.hasMoreElements();) {
                w.write(" - ");
                w.write((String) e.nextElement());
                w.write("\n");
            }
        } catch (Exception e) {
            // ignore write errors
        }
    }
}
