/*
 * Holds app-wide constants and static helpers for update prompts, shutdown, backup restore and
 * delete confirmation. An update alert asks yes or no, and a yes starts a shutdown that carries
 * the update URL. Each shutdown is handed to a new Exiter through start(). Restore runs inside a
 * foreground runner: it clears the data store, reads the chosen backup into it, then ends the
 * process. If restore fails, a modal alert is shown and dismissing it also ends the process.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.concrete.PodtrapperSyncItem;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.foreground.ForegroundRunner;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

/**
 * Helper class that contains all of the constants and general-purpose
 * static methods for the Podtrapper solution.
 */

public abstract class Podcatcher {
    
    public static final int MAX_SHUTDOWN_TIME = 10000;
    public static final int DATA_VERSION = 1;
    public static final int EXPIRY_DAYS = 30;
    
    public static String APP_NAME = "PodTrapper";
    public static String APP_VERSION = "3.0.20";

    public static String HELP_SITE		    = "http://www.vendor.example/help.pl?page=";
    public static String REG_WEBSITE        = "http://www.vendor.example/podtrapper.html";
    public static String APP_WEBSITE        = "http://www.vendor.example/";
    public static String APP_EMAIL          = "support@vendor.example";
    public static String VERSION_URL        = "http://ota.vendor.example/version.pl";
    public static String PODCAST_BROWSE_URL = "http://ota.vendor.example/ptbrowse/browse.pl";
    public static String PODCAST_RECOMMEND_URL = "http://ota.vendor.example/ptbrowse/recommend.pl?anonId=";
    
    public static String DEFAULT_PODCAST = null;
    
    /**
     * Shared logger tagged "M". Its listener from PodcatcherOS joins the non-null message parts
     * and writes them to the Android info log.
     */
    public static Log log = new Log("M", 100, PodcatcherOS.getLogListener());
    
    public static void doUpdateAlert(final Context context, final PodcatcherService service, final String version, final String updateUrl) {
    	// PodcatcherOS inherits performShutdown, so this call reaches the three-argument version
    	// below with the update URL.
    	XScreenManager.askYesNo(context, "A new version of " + APP_NAME + " is available! Would you like to close "+ APP_NAME + " and" +
    			" download it now?", true, new Runnable() { public void run() { PodcatcherOS.performShutdown(context,service,updateUrl); }});
    }
    
    public static void performShutdown(final Context context, final PodcatcherService service, final String url) {
        Exiter e = new Exiter(context, service, url);
        e.start();
    }
    
    public static void performShutdown(Context context, final PodcatcherService service) {
    	// Same shutdown as above, but with no URL.
    	performShutdown(context, service, null);
    }

    public static void doRestore(final Context context, final PodcatcherService service, final PodcatcherService.BackupFile version) {
        ForegroundRunner.go(context, "Performing restore (this may take several minutes)", 100, new Runnable() {
            public void run() {
                PFile p = null;
                try {
                	// NOTE: called from a foreground runner, so errors and graphics in here are all OK
                    String filename = service.getPodcastManager().getStorageFilename(version.filename);
                	p = service.getPlatform().getFile(filename);
            		PodtrapperSyncItem sync = new PodtrapperSyncItem(service.getPlatform().getDataStore());
            		// The store is cleared before reading, so the backup is read into an empty
            		// store and not merged with current data.
            		service.getPlatform().getDataStore().reset();
            		sync.readBackup(p, true);
            		// A successful restore ends the process through System.exit rather than
            		// returning to the UI.
            		PodcatcherOS.getHardExitRunner().run();
                } catch(Exception e) {
                	XScreenManager.doModalGlobalAlert(context, SU.exceptionToString("There was an error restoring your settings. " +
                			PodcatcherOS.APP_NAME + " will now exit", e), PodcatcherOS.getHardExitRunner());
                    return;
                } finally {
                    // p is still null here if the path lookup or getFile threw.
                    Utilities.close(p);
                }
            }});
    }
    
    public static void askAboutDelete(final Context context, final PodcatcherService service, String msg, final Runnable deleteAction) {
    	int deleteConf = service.getSettings().getDeleteConfirmation();
    	// A confirmation setting of 0 runs the delete at once. Any other value shows a delete
    	// prompt, which runs deleteAction only if the user confirms.
    	if (deleteConf == 0) {
    		deleteAction.run();
    	} else {
    		XScreenManager.askDelete(context, msg, true, deleteAction);
    	}
    }
    
    
}
