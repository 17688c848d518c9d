/*
 * Deletes files in the configured storage directory whose names carry the PT_ marker but no longer
 * match a temp file in use, a known podcast or a live episode. realRun first applies the
 * safeToPrune heuristic, then lists the directory, copies the entries into a Vector and passes
 * each path to pruneFile, which decides by name and calls deleteFile. A failure on one file is
 * logged and the loop moves on, while any other failure is logged once. The final count is always
 * logged, and alerts appear only when notify was set.
 */
package net.belrazo.podtrapper;

import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

/**
 * Removes files from the file system that don't match up to media in our list
 */
public class Pruner extends UpdatingTask {
    /**
     * When true, the refusal, any fatal error and the final count are also shown to the user as
     * alerts.
     */
    private boolean notify = false;
    /**
     * Counts delete attempts, not confirmed deletions, because deleteFile increments it before
     * trying.
     */
    private int deletedFiles = 0;
    private PodcatcherService service;
    
    public Pruner (PodcatcherService service, boolean notify) {
        this.notify = notify;
        this.service = service;
    }
    
    public void realRun() {
        if (!safeToPrune()) {
            if (notify) {
                XScreenManager.doAlert(service, "It seems that something is odd about how PodTrapper was started, pruning is not safe.");
            }
        } else {
            final int STRT=0;
            int step = STRT;
            try {
                updateProgress ("Retrieving files list", 0, 10);
                String storageFilename = service.getSettings().getStoragePath();
                Enumeration files = null;
                PFile storageDir = null;
                try {
                    storageDir = service.getPlatform().getFile (storageFilename);
                    files = storageDir.list();
                } finally {
                    Utilities.close (storageDir);
                }
                // The enumeration is drained into a Vector first so the total is known for the
                // progress text; a null listing leaves it empty and nothing is checked.
                Vector filesVec = new Vector();
                if (files != null) {
                    while (files.hasMoreElements()) {
                        filesVec.addElement (files.nextElement()); 
                    }
                }
                int count = filesVec.size();
                for (int i = 0; i < count; i++) {
                    // Progress is refreshed only on every tenth file. With 25 files, the updates
                    // read file 1, 11 and 21 of 25, measured against a total of 26.
                    if (i % 10 == 0) {
                        updateProgress (SU.concat ("Checking file ", (i+1), " of ", count), (i+1), (count+1));
                    }
                    String path = (String)filesVec.elementAt(i);
                    // An exception from one file is logged and that file is kept. This includes
                    // the id-clash exception from pruneFile.
                    try {
                        pruneFile (path);
                    } catch (Exception e) {
                        Podcatcher.log.log ("Error pruning ", path, ": ", e.getClass().getName() , e.getMessage());
                    }
                }
            } catch (Throwable e) {
                Podcatcher.log.log ("Error running file pruner: ", e.getClass().getName(), "/", e.getMessage(), String.valueOf (step));
                if (notify)
                    XScreenManager.doAlert (service, SU.concat ("Error running file pruner: ", e.getClass().getName(), "/", e.getMessage(), String.valueOf (step)));
            }
            Podcatcher.log.log ("Finished pruning ", String.valueOf (deletedFiles) , " files");
            if (notify)
                XScreenManager.doAlert (service, SU.concat ("Finished pruning ", String.valueOf (deletedFiles) , " files"));
        }
    }
    
    private void pruneFile (String path) throws Exception {
        // Paths ending in a slash are treated as directories and skipped. The name after the last
        // slash is upper-cased, so the prefix checks ignore case, and names without PT_ are never
        // touched.
        if (!path.endsWith ("/")) {
            String filename = path.substring (path.lastIndexOf ('/') + 1).toUpperCase();
            if (filename.indexOf ("PT_") != -1) {
                if (filename.startsWith ("PT_TEMP_")) {
                    // 8 is the length of PT_TEMP_. The file is removed when the podcast manager
                    // reports that temp id as not in use.
                    int tempId = Utilities.parseInt (filename, 8);
                    if (!service.getPodcastManager().tempFileInUse (tempId)) {
                        deleteFile (path);
                    }
                } else if (filename.startsWith ("PT_T_")) {
                    // 5 is the length of PT_T_. The file is removed when no podcast has that id.
                    int podcastId = Utilities.parseInt (filename, 5);
                    Podcast p = service.getPodcastManager().getPodcast (podcastId);
                    if (p == null) {
                        deleteFile (path);
                    }
                } else if (filename.indexOf (PodcastManager.EPISODE_PREFIX) >= 0) {
                    int podcastId = PodcastManager.getPodcastId (filename);
                    int episodeId = PodcastManager.getEpisodeId (filename);
                    // Matching ids are treated as a bad parse, so an exception is thrown and the
                    // caller keeps the file.
                    if (podcastId == episodeId) {
                        throw new Exception ("Podcast id matched episode id during pruning for file " + path);
                    }
                    // The file is removed when the episode is unknown, belongs to a different
                    // podcast, or is marked deleted. It is also removed when the episode is
                    // neither downloaded nor set to download and shows zero progress.
                    Episode e = service.getPodcastManager().findEpisode (episodeId);
                    if (e == null) {
                        deleteFile (path);
                    } else {
                        Podcast p = e.getPodcast();
                        if (p.getId() != podcastId) {
                            deleteFile (path);
                        } else {
                        	if (e.isDeleted()) {
                        		deleteFile (path);
                        	} else if (!e.isDownloadComplete() && !e.willDownload() && e.getDownloadPercent() == 0) {
                        		deleteFile (path);
                        	}
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks to make sure that it is (relatively) safe to run the pruner. Heuristic is that
     * has to be more than one podcast subscribed, and more than one downloaded episode
     */
    private boolean safeToPrune() {
        Vector podcasts = service.getPodcastManager().getPodcasts();
        int podcastCount = podcasts.size();
        int validPodcasts = 0;
        int downloadedEpisodes = 0;
        for (int i = 0; i < podcastCount; i++) {
            Podcast p = (Podcast)podcasts.elementAt (i);
            Vector eps = p.getEpisodes();
            boolean hasValid = false;
            for (int j = eps.size() - 1; j >= 0; j--) {
                Episode e = (Episode)eps.elementAt (j);
                if (e.isDownloadComplete()) {
                    hasValid = true;
                    downloadedEpisodes++;
                }
            }
            if (hasValid) {
                validPodcasts++;
            }
        }
        // Example: two podcasts with one finished download each give 2 and 2, so pruning runs. One
        // podcast with five finished downloads gives only 1 valid podcast, so pruning is refused.
        return validPodcasts > 1 && downloadedEpisodes > 1; 
    }
    
    private void deleteFile (String filename) {
        deletedFiles++;
        PFile f = null;
        // Errors are logged and swallowed so the caller keeps going, and the handle is closed in
        // every case.
        try {
            f = service.getPlatform().getFile (filename);
            f.delete();
        } catch (Exception e) {
            Podcatcher.log.log ("Error deleting ", filename, ": ", e.getClass().getName(), e.getMessage());
        } finally {
            Utilities.close (f);
        }
    }

   
}
