/*
 * Runs the app's startup sequence as an UpdatingTask and shows each step as progress through
 * update. realRun compares the stored app version with the current one and starts a background
 * license check. It then applies one-time data migrations and starts service components, each in
 * its own try/catch, before calling the subclass hook doOsSpecificFinal and then
 * service.startupComplete. Subclasses supply registerKeyListeners. The static helpers
 * doRegistrationMessage and doStartupMessages, and isStoragePathValid, show alerts on a given
 * Context.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import java.util.Vector;

import net.belrazo.podtrapper.PodcastManager;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

public abstract class StartupTask extends UpdatingTask {
	
	protected boolean needStorageDir = false;
	/**
	 * Number of steps reported through update(String); it is printed to stderr once the migrations
	 * finish.
	 */
	int progressCount = 0;
	protected PodcatcherService service;
	protected StringBuffer b = new StringBuffer(1000);

	public StartupTask(PodcatcherService service) {
		this.service = service;
	}
	
	/**
	 * The check runs on its own thread and this method returns at once, so startup does not wait
	 * for it; errors inside the thread are logged, not thrown.
	 */
	private void registration() throws Exception {

		update("Checking registration status");
		Thread t = new Thread() {
			public void run() {
				if (!StartupTask.this.service.getPlatform().getDataStore()
						.isKeyValid()) {
					try {
						StartupTask.this.service.checkLicense();
					} catch (Exception e) {
						StartupTask.this.service.log().log(
								"Error checking license: ", e);
					}
				}

			}

		};
		t.start();
		return;
	}
	
	
	/**
	 * Conditions are tested in order: invalid, then expired, then unregistered trial; only a
	 * registered copy sets the friendly name. Any Throwable ends in a modal alert that is given
	 * the runner from PodcatcherOS.getHardExitRunner().
	 */
	public static void doRegistrationMessage(PodcatcherService service, Context context) {
		try {
			if (service.isInvalid()) {
				PodcatcherService.doInvalidAlert(context);
			} else if (service.isExpired()) {
				PodcatcherService.doExpiredAlert(context);
			} else if (!service.isRegistered()) {
				int days = service.daysTillExpires();
				// A remaining count above 30 makes the code call regSetFirstInstall and read the
				// count again before the alert shows it.
				if (days > 30) {
					service.platform.getDataStore().regSetFirstInstall();
					days = service.daysTillExpires();
				}

				XScreenManager.doGlobalAlert(context, "This trial version of "
						+ Podcatcher.APP_NAME + " will expire in " + days
						+ " days. "
						+ "Please visit " + Podcatcher.APP_WEBSITE
						+ " if you'd like to register (then enter your" +
						" reg code on the Settings -> Registration Settings screen). Thanks!");
			} else {
				service.getPlatform().getDataStore().setFriendlyName(Podcatcher.APP_NAME);
			}
		} catch (Throwable e) {
			service.report("Error checking registration: ", e);
			XScreenManager.doModalGlobalAlert(context, 
							"I'm sorry, there was an error checking your registration status: "
									+ e.getClass().getName(), PodcatcherOS
									.getHardExitRunner());
		}
	}
	
	@Override
	public void realRun() {
		try {
		
			boolean newVersion = false;
			String oldVersion = service.getSettings().getAppVersion();
			// A null stored version also counts as new, since equals(null) is false.
			if (!Podcatcher.APP_VERSION.equals(oldVersion)) {
				newVersion = true;
			}
			
			registration();
			registerKeyListeners();
			
			int i;
			// This is a one-time migration: every podcast gets download-more-after-delete, then
			// the setting is cleared so later starts skip it.
			if (service.getSettings().getAutoMore()) {
				Vector v = service.getPodcastManager().getPodcasts();
				int size = v.size();
				for (i =0; i < size; i++) {
					((Podcast)v.elementAt(i)).setDownloadMoreAfterDelete(true);
				}
				service.getSettings().setAutoMore(false);
			}

			if (newVersion) {
				if (Utilities.versionCompare(oldVersion, 2, "3.0.11")) {
					renameFiles();
				}
			}
			
			PodcastManager.DirectoryCache dirCache = service.getPodcastManager().getDirCache();
			int []episodeIdsTemp = dirCache.getEpisodeIds();
			// Stays 0 when the cache holds no ids; for ids {3, 9, 5} the value 9 is passed to
			// notifyOfMaxId.
			int maxEpisode = 0;
			for (i = 0; i < episodeIdsTemp.length; i++) {
				int epId = episodeIdsTemp[i];
				if (epId > maxEpisode) {
					maxEpisode = epId;
				}
			}
			service.getSettings().notifyOfMaxId(maxEpisode);
			service.setMediaPlayerVisible(service.getSettings()
					.showFilesInMediaPlayer());
			

			// Each component below is started in its own try/catch, so one failure is reported and
			// the later steps still run.
			update("Starting update manager");
			try {
				service.createUpdateManager();
			} catch (Throwable e) {
				service.report("Error starting update manager", e);
			}
			
			update("Starting usb manager");
			try {
				service.getUsbManager();
			} catch (Throwable e) {
				service.report("Error starting usb manager", e);
			}
			
			update("Starting message listener");
			try {
				service.getCentralizedListener();
			} catch (Throwable e) {
				service.report("Error starting centralized listener", e);
			}

			update("Loading playlist");
			try {
				service.getPodcastManager().getActivePlaylist();
			} catch (Throwable e) {
				service.report("Error loading playlist", e);
			}

			update("Converting to new version data format");
			int previousVersion = service.getSettings().getDataVersion();
			// Data version 0 copies the global delete-on-finish flag onto each podcast and onto
			// the default podcast.
			if (previousVersion < 1) {
				boolean deleteAfterFinish = service.getSettings().getDeleteOnFinish();
				if (deleteAfterFinish) {
					Vector v = service.getPodcastManager().getPodcasts();
					for (i = 0; i < v.size(); i++) {
						Podcast p = (Podcast) v.elementAt(i);
						p.setDeleteAfterListening(deleteAfterFinish);
						p.save();
					}
					try {
						Podcast defaultPodcast = service.getPodcastManager().getDefaultPodcast();
						defaultPodcast.setDeleteAfterListening(deleteAfterFinish);
						defaultPodcast.save();
					} catch (Exception e) {
						//default persistable doesn't exist, just quiet him and we'll move on
					}
				}
			}
			
			// Any stored value other than 1 is rewritten to 1.
			if (previousVersion != 1) {
				service.getSettings().setDataVersion(1);
			}
			System.err.print("Finished at step: ");
			System.err.println(String.valueOf(this.progressCount));
			if (newVersion) {
				// The default podcasts are added only on a version change, and the new version is
				// then stored so the next start sees no change.
				if (Podcatcher.DEFAULT_PODCAST != null && Podcatcher.DEFAULT_PODCAST.length() > 0) {
					Podcast.addMany(null, service, Podcatcher.DEFAULT_PODCAST);
				}
				
				service.getSettings().setAppVersion(Podcatcher.APP_VERSION);
			}
			
			service.getDownloadQueue();
			doOsSpecificFinal();
			
			// Reached only if nothing above threw; an OperationInterruptedException from update
			// also lands in the outer catch, so startupComplete is skipped.
			service.startupComplete();
		} catch (Throwable e) {
			service.report("Error starting up", e);
		}
	}

	/**
	 * Shows the backup hint only on a risky startup when at least one backup version is found.
	 */
	public static void doStartupMessages(PodcatcherService service, Context context) {
		if (service.platform.getDataStore().isRiskyStartup()) {
			PodcatcherService.BackupFile[] versions = service
					.getAvailableBackupVersions();
			if (versions != null && versions.length > 0) {
				XScreenManager
						.doAlert(context,
								"It seems that this may be a new device, but backup files were detected on your media card. "
										+ "You can restore settings in Settings -> General Settings -> (Menu) Restore From Backup");
			}
		}
		
		// Bit value 2 of the global OTA download setting selects help dialog 7.
		if ((service.getSettings().getGlobalOtaDownloadWhat() & 2) != 0) {
			HelpBox.displayHelpDialog(context, service, 7);
		}
		if (DeviceUtil.isStorm() && DeviceUtil.isStormInCompatMode()) {
			HelpBox.displayHelpDialog(context, service, 1);
		}

	}
	
	/**
	 * Episode ids with no matching Episode are skipped. A cancel is rethrown; other errors are
	 * reported, not rethrown.
	 */
	private void renameFiles() throws OperationInterruptedException {
		
		update("Renaming old podcast files...");
		try {
			PodcastManager man = service.getPodcastManager();
			PodcastManager.DirectoryCache dirCache = service.getPodcastManager().getDirCache();
			
			int []epids = dirCache.getEpisodeIds();
			for (int i = 0; i < epids.length; i++) {
				int episodeId = epids[i];
				// Shows the position i out of epids.length for each id, including ids that have no
				// Episode.
				update("Renaming old podcast files...", i, epids.length);
				Episode e =  man.findEpisode(episodeId);
				if (e != null) {
					String currentFile = dirCache.getEpisodeFilename(episodeId);
					e.renameIfNecessary(currentFile);
				}
			}
		} catch (OperationInterruptedException e) {
			throw e;
		} catch (Exception e) {
			service.report("Error renaming podcasts: ", e);
		}
	}
	
	protected void update(String message, int i, int count) throws OperationInterruptedException {
		// Every step message is prefixed with the app name and "is starting...".
		updateProgress(SU.concat(Podcatcher.APP_NAME + " is starting...\n", message), i, count);
	}
	
	protected void update(String message) throws OperationInterruptedException {
		progressCount++;
		int size = 14;
		// The total is assumed to be 14 until more than 12 steps have run; after that it equals
		// the count, so step 13 shows 13 of 13.
		if (progressCount > 12) {
			size = progressCount;
		} 
		update(message, progressCount, size);
	}
	
	protected abstract void registerKeyListeners() throws Exception;
	
	/**
	 * A null directory returns false with no alert. An exception while checking the folder leaves
	 * isUsable false, so it is treated as not writable.
	 */
	public boolean isStoragePathValid(Context context, String someDirectory) {
		PFile pFile = null;
		boolean isUsable = false;
		boolean retValue;
		if (someDirectory == null) {
			retValue = false;
		} else {
			try {
				pFile = service.platform.getFile(someDirectory);
				isUsable = pFile.canRead() && pFile.canWrite();
			}
			catch (Exception exc) { }
			finally {
				Utilities.close(pFile);
			}
			
			if (!isUsable) {
				XScreenManager.doAlert(context, "I'm sorry, but that folder couldn't be written to, please choose another");
				retValue = false;
			} 
			else if (someDirectory != null && someDirectory.indexOf("store") < 5 && someDirectory.indexOf("store") != -1) { //allow for first slash to be before the "store" for UNIX
				XScreenManager.doAlert(context, "I'm sorry, the internal storage of the BB isn't usable for podcast storage, you'll need to use an SD card");
				retValue = false;
			}else {
				// Otherwise the result is the user's yes/no answer.
				retValue = XScreenManager.doModalYesNo(context, "Use folder " + someDirectory
						+ " to store podcasts?", true);
			}
		}
			
		return retValue;
    }
	
	/**
	 * Runs just before startupComplete; empty here and overridden by subclasses.
	 */
	protected void doOsSpecificFinal() { //none in this base type
	}
}
