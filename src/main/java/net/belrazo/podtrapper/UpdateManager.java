/*
 * Background thread that repeats a maintenance pass. Each pass queues a daily backup, raises
 * expiry or invalid-registration alerts, starts the daily version check, and updates every podcast
 * and runs its download-and-delete step. It then processes pending deletions, schedules a restart
 * and invalidates cached registration state, and waits up to five minutes unless kick or
 * setFinished wakes it sooner. It is also the stakeholder for the version-check download:
 * startVersionCheck builds the query URL and queues it first, and downloadEnded parses the reply.
 * Instances come only from createUpdateManager, which starts the thread.
 */
package net.belrazo.podtrapper;

import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.util.StringUtilities;

/**
 * Constantly polls the added Podcasts and downloads the necessary episodes to disk, deletes
 * older episodes
 * 
 *
 */
public class UpdateManager extends Thread implements DownloadStakeholder {
    public static final int VERSION_CHECK_INTERVAL = (24 * 60 * 60 * 1000); // Check for a new version once per day
    private static final int CHECK_INTERVAL = (5 * 60 * 1000);
    private static final int BACKUP_INTERVAL = (24 * 60 * 60 * 1000);
    private PodcatcherService podtrapper;
    private boolean finished = false;
    /**
     * Monitor used only for the pause between passes; kick and setFinished notify it.
     */
    private Object mutex = new Object();
    /**
     * Starts at 0 so the first pass always queues a backup.
     */
    private long lastBackup = 0;
    
    private UpdateManager(PodcatcherService podtrapper) {
        this.podtrapper= podtrapper;
    }
    
    /**
     * The constructor is private, so every instance returned here is already running.
     */
    public static UpdateManager createUpdateManager (PodcatcherService podtrapper) {
        UpdateManager man = new UpdateManager (podtrapper);
        man.start();
        return man;
    }
    
    public void run() {
        this.setPriority (Thread.MIN_PRIORITY);
        while (!finished && !podtrapper.isStopped()) {
            if (System.currentTimeMillis() - lastBackup > BACKUP_INTERVAL) {
                lastBackup = System.currentTimeMillis();
                // The backup runs on the background processor, so this loop does not block on it.
                podtrapper.getBgProcessor().addTask (new Runnable() {
                    public void run() {
                        podtrapper.performBackup();
                    }
                });
            }

            System.err.println ("UM: Checking for updates");
            // Expired is checked first, so at most one of the two alerts is raised per pass.
            if (podtrapper.isExpired() || podtrapper.isInvalid()) {
                if (podtrapper.isExpired()) {
                    PodcatcherService.doExpiredAlert (podtrapper);
                } else if (podtrapper.isInvalid()) {
                    PodcatcherService.doInvalidAlert (podtrapper); 
                }
            }

            // The stored time changes only after a valid reply, so a failed check is retried on
            // the next pass, about five minutes later.
            long lastVersionCheck = podtrapper.getSettings().getVersionCheckTime();
            if (System.currentTimeMillis() - lastVersionCheck > VERSION_CHECK_INTERVAL) {
                startVersionCheck (false);
            }
            Vector podcasts = podtrapper.getPodcastManager().getPodcasts();
            // Each podcast is wrapped separately, so an exception in one does not stop the others.
            for (int i = podcasts.size() - 1; i >= 0; i--) {
                try {
                    Podcast p = (Podcast)podcasts.elementAt (i);             
                    p.update (false);
                    p.downloadAndDeleteIfNecessary (null, null);
                } catch (Exception e) {}
            }

            podtrapper.getDeletionManager().processOutstanding();
            
            podtrapper.scheduleRestart();
            
            podtrapper.getPlatform().getDataStore().invalidateRegState();
            
            try {
                synchronized (mutex) {
                    // Skipping the wait when finished is already set avoids sleeping a full
                    // interval after a setFinished whose notify came before this wait.
                    if (!finished) {
                        mutex.wait (CHECK_INTERVAL);
                    }
                }
            } catch (Exception e) {}
        }
        finished = true;
    }
    
    /**
     * Wakes the loop so the next pass starts at once. It has no effect if the thread is not
     * currently waiting.
     */
    public void kick() {
        synchronized (mutex) {
            mutex.notify();
        }
    }
    
    public void startVersionCheck (boolean notifyAlways) {
        // downloadEnded reads this and resets it to false. With false, as passed from the loop,
        // only a newer version produces an alert.
        notifyOnUpdateFailure = notifyAlways;
        try {            
            StringBuffer url = new StringBuffer();

            /*
             * Current URL params:
             * r=y|n indicates registered version
             * i=string anonymous id of the device
             * v=string installed version
             * h=int horizontal resolution (always 100)
             * r=1|0 indicates registered version
             * m=string handset model
             * s=string platform version
             * S=string BlackBerry OS version
             * c=string registration key
             * B=1 requests beta versions
             * g=string device signature
             */

            url.append (Podcatcher.VERSION_URL).append ("?r=").append (podtrapper.isRegistered() ? "y" : "n");
            url.append ("&i=").append (podtrapper.getPlatform().getDataStore().getAnonId());
            url.append ("&v=").append (Podcatcher.APP_VERSION);
            url.append ("&h=").append (100);
            url.append ("&r=").append (podtrapper.isRegistered() ? "1" : "0");
            url.append ("&m=").append (DeviceInfo.getDeviceName());
            url.append ("&s=").append (DeviceInfo.getPlatformVersion());
            url.append ("&S=").append (DeviceUtil.getBbOsVersion());
            url.append ("&c=").append (podtrapper.getPlatform().getDataStore().getRegistrationKey());
            if (podtrapper.getSettings().getUpdateCheckBeta()) {
                url.append ("&B=1");
            }
            url.append ("&g=").append (DeviceUtil.getSignature (this.podtrapper));
            
            // This object is passed as the download's stakeholder, so downloadEnded receives the
            // reply.
            Download download = new Download (podtrapper, url.toString(), false, this);
            /*
             * If we allow sending usage data, add it to the download
             */
            if (podtrapper.getSettings().getAllowUsage()) {
                if (podtrapper.getPodcastManager().getPodcasts().size() > 0) {
                    HelpBox.displayHelpDialog (podtrapper.getServiceContext(), podtrapper, 4);
                }
                // Usage data becomes the POST body only when gathering returns non-null; otherwise
                // the request carries just the query parameters.
                byte[] usage = podtrapper.gatherUsageData();
                if (usage != null) {
                    download.setPostContent ("application/vnd.vendor-pt-usage", usage);
                }
            }
            
            // Prepended so the check runs ahead of other queued downloads.
            podtrapper.getDownloadQueue().prependDownload (download);
        } catch (Exception e) {
            
        }
    }
        
    /**
     * Sets the flag before notifying so the woken loop exits instead of starting another pass.
     */
    public void setFinished() {
        finished = true;
        synchronized (mutex) {
            mutex.notify();
        }
    }
    
    private boolean notifyOnUpdateFailure = false;

    /**
     * The reply is split on whitespace. "PTVC1 version url" offers an update when the version is
     * newer, clears the invalid flag and records the check time. "PTDISABLE key" marks the
     * registration invalid when the key matches the stored one, ignoring case. Every other reply,
     * including the PTDISABLE case and PTVC1 with only two tokens, leaves valid false, so it is
     * logged and also alerted if notifyOnUpdateFailure is set.
     */
    public void downloadEnded (Download download) {
        try {
            boolean valid = false;
            if (download.isFinished()) {            
                String content = download.getContent();
                if (content != null) {
                    Vector parts = Utilities.splitOnWhitespace (content);
                    if (parts.size() >= 2) {
                        if ("PTVC1".equals (parts.elementAt (0)) && parts.size() >= 3) {
                            String newVersion = (String)parts.elementAt (1);
                            String updateUrl = (String)parts.elementAt (2);
                            if (newVersion != null && versionIsNewer (Podcatcher.APP_VERSION, newVersion)) {
                                PodcatcherOS.doUpdateAlert (podtrapper.getServiceContext(), 
                                        podtrapper, newVersion, updateUrl);
                            } else if (notifyOnUpdateFailure) {
                                XScreenManager.doAlert (podtrapper, "You are using the latest version of " + Podcatcher.APP_NAME);
                            }
                            String regCode = podtrapper.getPlatform().getDataStore().getRegistrationKey();
                            podtrapper.getPlatform().getDataStore().setInvalid (regCode, false);
                            podtrapper.getSettings().setVersionCheckTime (System.currentTimeMillis());
                            valid = true;
                        } else if ("PTDISABLE".equals (parts.elementAt (0))) {
                            String regCode = podtrapper.getPlatform().getDataStore().getRegistrationKey();
                            if (StringUtilities.compareToIgnoreCase (regCode, (String)parts.elementAt (1)) == 0) {
                                podtrapper.getPlatform().getDataStore().setInvalid (regCode, true);
                                PodcatcherService.doInvalidAlert (podtrapper);
                            }
                                
                        }
                    }
                    if (!valid) {
                        if (notifyOnUpdateFailure)
                            XScreenManager.doAlert (podtrapper, "Error checking for updates");
                        download.log ("Error performing update check, response was: ");
                        download.log (content);
                    }
                }
            }
        }  catch (Exception e) {
            
        }
        // Reset after every reply so a later automatic check stays quiet on failure.
        notifyOnUpdateFailure = false;
    }

    public void downloadManagerChangedState() {}
    public void downloadProgress (Download download) {}
    public void downloadStarted (Download download)  {}

    /**
     * Compares dot-separated numeric parts from left to right, then by part count. Example: local
     * 1.2.10 against remote 1.3 differs at the second part, and 3 > 2 gives true. Local 1.2
     * against remote 1.2.1 ties on the shared parts, and the longer remote wins. A null local with
     * a non-null remote counts as newer, and any non-numeric part makes the result false.
     */
    public boolean versionIsNewer (String local, String remote) {
        boolean result = false;
        if ((local == null) && (remote != null))
            return true;
        if ((remote == null) || (local == null)) 
            return false;
        if (local.equals (remote))
            return false;
        local = local.replace ('.', ' ');
        remote = remote.replace ('.', ' ');
        Vector localParts = Utilities.splitOnWhitespace (local);
        Vector remoteParts = Utilities.splitOnWhitespace (remote);
        try {
            for (int i = 0; i < remoteParts.size() && i < localParts.size(); i++) {
                int rPartI = Integer.parseInt ((String)remoteParts.elementAt (i));
                int lPartI = Integer.parseInt ((String)localParts.elementAt (i));
                if (rPartI > lPartI)
                    return true;
                else if (rPartI < lPartI)
                    return false;
            }
            return remoteParts.size() > localParts.size();
        } catch (Exception e) {}
        return result;
    }
    
    /**
     * Never aborts, whatever the content type or request.
     */
    public boolean abortDownload (Download d, String contentType, HttpRequest request) {
        return false;
    }
    
    public int getAllowedTransportTypes() {
        return podtrapper.getPodcastManager().getLeastRestrictiveDownloadTransports();
    }

    public String getHumanDescription() {
        return "Version Check";
    }
}
