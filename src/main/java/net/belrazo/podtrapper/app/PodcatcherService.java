/*
 * Android service that builds the app's platform layer and hands out its managers, creating each
 * on first request. It also makes, lists and prunes dated backup files, gathers gzipped usage data
 * and builds share texts. onCreate builds the platform and central listener, then runs a startup
 * task on a new thread. Until startupComplete runs, startup listeners are stored and told the
 * service is starting; after it, they are told at once that it is initialized, with startMutex
 * keeping the two paths apart. Runnables that need a screen are queued while no screen is active.
 * shutdown releases only the components that were created, once.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.belrazo.podtrapper.KeyManagerOS;
import net.belrazo.podtrapper.PodcastManager;
import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.UpdateManager;
import net.belrazo.podtrapper.download.DownloadQueue;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.RecycleBin;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.Platform;
import net.belrazo.podtrapper.plat.concrete.BBDataStore;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.plat.concrete.CentralizedListener;
import net.belrazo.podtrapper.plat.concrete.ConcretePlatform;
import net.belrazo.podtrapper.plat.concrete.DeletionManager;
import net.belrazo.podtrapper.plat.concrete.PodtrapperSyncItem;
import net.belrazo.podtrapper.plat.concrete.dl.usb.UsbManager;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.screens.BaseScreen;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.foreground.BackgroundProcessor;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.compress.GZIPOutputStream;
import net.rim.device.api.ui.Font;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.ListenerUtilities;
import net.rim.device.api.util.SimpleSortingVector;

/**
 * MAX_BACKUPS caps how many dated backups deleteOldBackups keeps; legacy-named backups do not
 * count toward it.
 */
public class PodcatcherService extends CompatService {
	public static final int MAX_BACKUPS = 10;

	private static FontManager fontManager;

	public static interface ServiceStartupListener {
		public void serviceStarting(PodcatcherService pService);
		public void serviceInitialized(PodcatcherService pService);
	}

	private BackgroundProcessor bgProcessor;
	private SettingsManager settingsManager;
	private UpdateManager updateManager;
	private UsbManager usbManager;
	private PlayerManagerOS playerManagerOS;
	private DownloadQueue dlQ;
	private PodcastManager podcastManager;
	private CentralizedListener centralizedListener;
	Platform platform;
	/**
	 * Startup listeners that registered before startupComplete; guarded by startMutex and set to
	 * null once they have been told.
	 */
	private Object[] listeners;
	private DeletionManager deletionManager;
	private static final Object startMutex = new Object();
	private final LocalBinder mBinder = new LocalBinder(this);
	/**
	 * Non-null only between startupComplete and shutdown, so addStartupListener uses it to tell
	 * whether startup has finished.
	 */
	static PodcatcherService instance;
	private static StartupTask startupTask;
	private RecycleBin recycleBin;
	private KeyManagerOS keyManagerOS;

	public Log log() {
		return log;
	}

	private Log log = new Log("S", 5000, PodcatcherOS.getLogListener());

	private BBDataStore.PtLicenseChecker mLicenseChecker;
	private boolean stopped = false;

	/**
	 * Checking instance and adding the listener under the same lock as startupComplete means a
	 * listener is either stored and told later, or told right away. It is never missed, and never
	 * told twice.
	 */
	public void addStartupListener(ServiceStartupListener l) {
		synchronized (startMutex) {
			if (instance == null) {
				listeners = ListenerUtilities.addListener(listeners, l);
				l.serviceStarting(this);
			} else {
				l.serviceInitialized(instance);
			}
		}
	}

	/**
	 * The checker is built once under the lock on this, but checkAccess runs outside it, so a slow
	 * check does not block the synchronized getters.
	 */
	void checkLicense() {
		synchronized (this) {
			BBDataStoreOS store = getPlatform().getDataStore();
			if (mLicenseChecker == null) {
				mLicenseChecker = store.buildLicenseChecker(this);
			}
		}
		mLicenseChecker.checkAccess();
	}
	/*
	 * runs and clears all queued runnables with the given screen
	 */
	public void runPendingRunnables(AndroidScreen screen) {
		// The queue is copied and emptied under the lock, then run outside it, so a runnable may
		// call addPendingRunnable without blocking. Runnables queued during this loop wait for the
		// next call.
		Object[] tempRunnables;
		synchronized (pendingRunnables) {
			tempRunnables = new Object[pendingRunnables.size()];
			pendingRunnables.copyInto(tempRunnables);
			pendingRunnables.removeAllElements();
		}
		for (int i = 0; i < tempRunnables.length; i++) {
			((ContextRunnable)tempRunnables[i]).run(screen);
		}
		
	}
	
	private Vector pendingRunnables = new Vector();
	
	/**
	 * With an active screen the runnable is posted to that screen's event thread at once;
	 * otherwise it waits here until runPendingRunnables is handed a screen.
	 */
	public void addPendingRunnable(ContextRunnable c) {
		synchronized (pendingRunnables) {
			AndroidScreen screen = AndroidScreen.getActiveScreen();
			if (screen != null) {
				XScreenManager.runInEventThread(screen, c.getRunnable(screen));
			} else {
				pendingRunnables.addElement(c);
			}
		}
	}
	public static void initializeService(BaseScreen listener, PodcatcherService servOs) {
		servOs.addStartupListener(listener);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Thread setup runs before the platform is built, and the central listener is created
		// before the startup task starts, so the task can use it.
		DeviceUtil.doThreadStartup(getServiceContext());
		platform = new ConcretePlatform(this);
		createCentralizedListener();
		startupTask = new StartupTaskOs(this);
		// Startup work runs off the main thread; listeners learn it has ended through
		// startupComplete.
		new Thread(startupTask).start();
	}
	public void startForeground() {
		PodcatcherOS.startForegroundService(this);
	}
	public void stopForeground() {
		PodcatcherOS.stopForegroundService(this);
	}
	public Context getServiceContext() {
		return this;
	}
	public Platform getPlatform() {
		return platform;
	}
	public boolean isInvalid() {
		return platform.getDataStore().isInvalid();
	}
	/**
	 * Each lazy getter below checks the field and then calls a synchronized create method that
	 * checks again, so concurrent first calls still build only one instance.
	 */
	public synchronized BackgroundProcessor getBgProcessor() {
		if (bgProcessor == null) createBgProcessor();
		return bgProcessor;
	}
	private synchronized void createBgProcessor() {
		if (bgProcessor == null) {
			bgProcessor = BackgroundProcessor.createProcessor();
		}
	}
	public synchronized UsbManager getUsbManager() {
		if (usbManager == null) createUsbManager();
		return usbManager;
	}
	private synchronized void createUsbManager() {
		if (usbManager == null) {
			usbManager = UsbManager.createInstance(this);
		}
	}
	public UpdateManager getUpdateManager() {
		if (updateManager == null) createUpdateManager();
		return updateManager;
	}
	public synchronized void createUpdateManager() {
		if (updateManager == null) {
			updateManager = UpdateManager.createUpdateManager(this);
		}
	}
	/**
	 * Fully synchronized, unlike the other getters, so the null check and the creation happen
	 * under the same lock.
	 */
	public synchronized DownloadQueue getDownloadQueue() {
		if (dlQ == null) {
			dlQ = DownloadQueue.createQueue(this);
		}
		return dlQ;
	}
	public PlayerManagerOS getPlayerManager() {
		if (playerManagerOS == null) createPlayerManager();
		return playerManagerOS;
	}
	private synchronized void createPlayerManager() {
		if (playerManagerOS == null) {
			playerManagerOS = PlayerManagerOS.createPlayerManager(this);
		}
	}
	
	public CentralizedListener getCentralizedListener() {
		if (centralizedListener == null) createCentralizedListener();
		return centralizedListener;
	}
	private synchronized void createCentralizedListener() {
		if (centralizedListener == null) {
			centralizedListener =  CentralizedListener.createCentralizedListener(this, true);
		}
	}
	public PodcastManager getPodcastManager() {
		if (podcastManager == null) createPodcastManager();
		return podcastManager;
	}
	private synchronized void createPodcastManager() {
		if (podcastManager == null) {
			podcastManager = new PodcastManager(this);
		}
	}
	private synchronized void createKeyManager() {
		if (keyManagerOS == null) {
			keyManagerOS = new KeyManagerOS(this);
		}
	}

	public KeyManagerOS getKeyManager() {
		if (keyManagerOS == null) createKeyManager();
		return keyManagerOS;
	}

	private synchronized void createSettingsManager() {
		if (settingsManager == null) {
			settingsManager = new SettingsManager(this);
		}
	}
	public SettingsManager getSettings() {
		if (settingsManager == null) createSettingsManager();
		return settingsManager;
	}
	private synchronized void createDeletionManager() {
		if (deletionManager == null) {
			deletionManager = DeletionManager.createInstance(this);
		}
	}
	public DeletionManager getDeletionManager() {
		if (deletionManager == null) createDeletionManager();
		return deletionManager;
	}
	
	public boolean isRegistered() {
		return getPlatform().getDataStore().isRegistered();
	}
	public boolean isExpired() {
		return getPlatform().getDataStore().isExpired();
	}
	/**
	 * 
	 * @return the number of days till this version expires, as reported by the data store.
	 */
	public int daysTillExpires() {
		return getPlatform().getDataStore().daysTillExpires();
	}

	/**
	 * Builds a plain-text message naming the podcast and episode with both URLs and opens the
	 * device's email composer with only subject and body filled in. The buffer is borrowed from SU
	 * and given back after use.
	 */
	private static void emailEpisode2(final Context context, final Episode e) {
		Podcast podcast = e.getPodcast();
		String subject = "Podcast episode link from " + Podcatcher.APP_NAME + " user";
		net.belrazo.util.StringBuilder buffer = SU.getBuffer();
		buffer.append("The sender of this email would like to share an episode of a podcast with you:\nPodcast Title: ");
		buffer.append(podcast.getTitle());
		buffer.append("\nEpisode: ");
		buffer.append(e.getTitle());
		buffer.append("\nMedia URL:\n");
		buffer.append(e.getUrl());
		buffer.append("\n\n");
		buffer.append("Podcast feed URL:\n");
		buffer.append(podcast.getUrl());
		buffer.append("\n\n");
		buffer.append("You can copy and paste the above podcast url into " + Podcatcher.APP_NAME + " directly on your blackberry via the 'Add Podcasts->Enter urls' menu item.\nFor more information on listening to podcasts on your BlackBerry visit\nhttp://www.podapp.example/\n\n");
		buffer.append("To listen to this episode on your PC click or copy and paste the Media URL above into your browser.");
		DeviceUtil.email(context, null, null, subject, buffer.toString(), null, null, null);
		SU.returnBuffer(buffer);
	}
	/**
	 * Choice value 0 sends the full email text; any other value shares a single line of the form
	 * title, colon, media URL through the system share sheet.
	 */
	public static void emailEpisode(final Context context, final Episode e) {
		String[] choices = new String[] {"Email", "Choose More..."};
		XScreenManager.askChoices(context, "Share via...", choices, new int[] {0, 1}, 0, new XScreenManager.DlgChoiceHandler() {
			@Override
			public void handleChoice(Object name, int value) {
				if (value == 0) {
					emailEpisode2(context, e);
				} else {
					String text = e.getTitle() + ": " + e.getUrl();
					XScreenManager.share(context, text);
				}
			}
		});
	}
	/**
	 * Same email flow as emailEpisode2, but with only the podcast's title and feed URL.
	 */
	public static void emailPodcast(Context context, Podcast podcast) {
		String subject = "Podcast link from " + Podcatcher.APP_NAME + " user";
		net.belrazo.util.StringBuilder buffer = SU.getBuffer();
		buffer.append("The sender of this email would like to share a podcast with you:\n");
		buffer.append(podcast.getTitle());
		buffer.append("\n");
		buffer.append(podcast.getUrl());
		buffer.append("\n");
		buffer.append("You can copy and paste the above url into " + Podcatcher.APP_NAME + " directly on your blackberry via the 'Add Podcasts->Enter urls' menu item.\nFor more information on listening to podcasts on your BlackBerry visit\nhttp://www.podapp.example/");
		DeviceUtil.email(context, null, null, subject, buffer.toString(), null, null, null);
		SU.returnBuffer(buffer);
	}
	/**
	 * The three alerts below differ only in text: expired trial, invalidated organization copy,
	 * and a registration code that is no longer valid.
	 */
	public static void doExpiredAlert(Context context) {
		XScreenManager.doAlert(context, "I'm sorry, this version of " + Podcatcher.APP_NAME + " has expired. Please visit " + Podcatcher.REG_WEBSITE + " to register. You can enter your registration code on the Settings -> Registration Settings screen. Thanks!");
	}
	public static void doCorpInvalidAlert(Context context) {
		XScreenManager.doAlert(context, "I'm sorry, this version of " + Podcatcher.APP_NAME + " is no longer valid. Please contact your organization's " + Podcatcher.APP_NAME + " administrator for more information.");
	}
	public static void doInvalidAlert(Context context) {
		XScreenManager.doAlert(context, "I'm sorry, the registration code you're using has been moved to a new device or is otherwise invalid. This code is no longer valid. Please contact support@podapp.example if this is in error");
	}

	/**
	 * Returns true only if the configured storage directory exists. Any exception, including a
	 * null path, gives false, and the file handle is closed either way.
	 */
	public final boolean isStorageAvailable() {
		PFile file = null;
		boolean isAvail = false;
		try {
			file = getPlatform().getFile(this.getSettings().getStoragePath());
			isAvail = file.exists();
		} catch (Exception e) {
			System.err.println("Error checking for downloading being available");
		} finally {
			Utilities.close(file);
		}
		return isAvail;
	}
	/**
	 * Names the file after today's date as PT_Backup_YYYY_MM_DD with zero-padded month and day.
	 * Calendar months start at 0, so the first month becomes 01. The temp flag picks .tmp instead
	 * of .dat, and the name is resolved inside the storage directory.
	 */
	public String getBackupFilename(boolean temp) {
		Calendar c = Calendar.getInstance();
		StringBuffer filename = new StringBuffer();
		filename.append("PT_Backup_");
		filename.append(c.get(Calendar.YEAR));
		filename.append('_');
		filename.append(Utilities.pad(c.get(Calendar.MONTH)+1, 2, '0'));
		filename.append('_');
		filename.append(Utilities.pad(c.get(Calendar.DATE), 2, '0'));
		filename.append(temp ? ".tmp" : ".dat");

		return getPodcastManager().getStorageFilename(filename.toString());
	}


	/**
	 * Every name in the storage directory goes through BackupFile.parse, and names that do not
	 * match are dropped. If the directory is missing or listing fails, whatever was gathered so
	 * far is still returned, which may be an empty array.
	 */
	public BackupFile[] getAvailableBackupVersions() {
		PFile p = null;
		SimpleSortingVector results = new SimpleSortingVector();
		try {
			String path = getSettings().getStoragePath();
			if (path != null) {
				p = getPlatform().getFile(path);
				Enumeration e = p.list();
				while (e.hasMoreElements()) {
					String file = (String)e.nextElement();
					BackupFile b = BackupFile.parse(file);

					if (b != null) {
						results.add(b);
					}
				}
			}
		} catch (Exception e) {
			//oh well, either we couldn't find the dir
			// or there is an error
		} finally {
			Utilities.close(p);
		}
		// Sorted with BackupFile's comparator, newest first and legacy files, whose time is 0,
		// last.
		results.setSortComparator(BackupFile.getComparator());
		results.reSort();
		BackupFile[] rval = new BackupFile[results.size()];
		results.copyInto(rval);
		// Emptying the vector after copying drops its references; the returned array is separate.
		results.setSize(0);

		return rval;
	}
	/**
	 * Legacy backups are never deleted. With the newest-first order from
	 * getAvailableBackupVersions, 12 dated backups mean indexes 10 and 11, the two oldest, are
	 * removed; 10 or fewer leave nothing to delete.
	 */
	public void deleteOldBackups(BackupFile[] backups) {
		SimpleSortingVector vec = new SimpleSortingVector();
		for (int i=0; i<backups.length; i++) {
			if (!backups[i].isLegacy) vec.add(backups[i]);
		}
		if (vec.size() < MAX_BACKUPS) {
			// no need to delete anything
			return;
		}
		vec.setSortComparator(BackupFile.getComparator());
		for (int i=MAX_BACKUPS; i<vec.size(); i++) {
			BackupFile b = (BackupFile)vec.elementAt(i);
			PFile p = null;
			try {
				// A failure on one file is logged and the loop goes on to the next.
				p = getPlatform().getFile(getPodcastManager().getStorageFilename(b.filename));
				if (p.exists()) {
					p.delete();
				}
			} catch (Exception e) {
				log().log("Error deleting backup file " + b.filename, e);
			} finally {
				Utilities.close(p);
			}
		}
	}
	/**
	 * Gathers non-identifying usage data about this podcatcher install and returns it as a gzipped byte array.
	 * 
	 * <p>Data contains:
	 * <ol>
	 * <li><code>PTUS1|</code></li>
	 * <li>the usage AnonId from the settings</li>
	 * <li><code>|</code></li>
	 * <li>for each podcast subscription:</li> 
	 * <ul>
	 * <li><code>PTSUB:</code></li>
	 * <li>the url of the podcast</li>
	 * <li><code>:BUSTP|</code></li>
	 * </ul>
	 * <li><code>PTUS1E</code></li>
	 * </ol>
	 * @return the gzipped data, or null on error
	 */
	public byte[] gatherUsageData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The writer sits on a gzip stream at level 5, which writes into an in-memory buffer,
			// so the returned bytes are the compressed text.
			GZIPOutputStream gzip = new GZIPOutputStream(baos, 5);
			OutputStreamWriter b = new OutputStreamWriter(gzip);
			Vector podcasts = getPodcastManager().getPodcasts();
			b.write("PTUS1|");
			b.write(getSettings().getUsageAnonId());
			b.write("|");
			// Podcasts are written from last to first.
			for (int i=podcasts.size()-1; i>=0; i--) {
				Podcast p = (Podcast)podcasts.elementAt(i);
				b.write("PTSUB:");
				b.write(p.getUrl());
				b.write(":BUSTP|");
			}
			b.write("PTUS1E");
			// The writer is flushed before the gzip stream so buffered characters reach the
			// compressor before it is closed.
			b.flush();
			gzip.flush();
			b.close();
			// A failure while closing the gzip stream is ignored, so the bytes already in the
			// buffer are still returned.
			try {
				gzip.close();
			} catch (Exception e) {
				
			}
			byte[] data = baos.toByteArray();
			baos.close();
			return data;
		} catch (Exception e) {
			// Any other failure is logged with the exception's class and message, and the method
			// returns null.
			Podcatcher.log.log("Error gathering usage data: ", e.getClass().getName(), "/", e.getMessage());
		}
		return null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	/**
	 * Clients that bind get this object and reach the service through getService; after breakLink
	 * it returns null, so clients must expect that once the service is shut down.
	 */
	public static class LocalBinder extends Binder {
        private PodcatcherService mService;

        public LocalBinder(PodcatcherService pService) {
            mService = pService;
        }

        public PodcatcherService getService() {
            return mService;
        }
        
        public void breakLink() {
        	mService = null;
        }
    }
	/**
	 * Created on first call; unlike the other getters, this one does not synchronize.
	 */
	public RecycleBin getRecycleBin() {
		if (recycleBin == null) recycleBin = RecycleBin.createInstance(this);
		return recycleBin;
	}
	/**
	 * write to temp file first, then write to data
	 */
	public void performBackup() {
		// Both names use today's date, so a second backup on the same day replaces the first.
		String currentFilename = getBackupFilename(false);
		String tempFilename = getBackupFilename(true);
		PFile current = null;
		PFile temp = null;
		try {
			// The data is saved to the .tmp file first. The existing .dat is deleted only after
			// saveBackup returns, so a failed save leaves the previous backup in place.
			temp = getPlatform().getFile(tempFilename);
			PodtrapperSyncItem syncItem = new PodtrapperSyncItem(this.getPlatform().getDataStore());
			syncItem.saveBackup(temp);

			current = getPlatform().getFile(currentFilename);
			current.delete();

			// The temp file is renamed to the final .dat name only after the old copy is removed.
			temp.safeRename(currentFilename);
		} catch (Exception e) {
			log.log("Error saving data backup: ");
			log.log(e);
		} finally {
			Utilities.close(current);
			Utilities.close(temp);
		}
		// Pruning runs even when the backup failed, and uses a fresh listing so the new file is
		// counted.
		deleteOldBackups(getAvailableBackupVersions());
	}
	public static class BackupFile {
		/**
		 * Text shown to the user: the part of the name between prefix and extension.
		 */
		public String userString; // for user
		public String filename;
		/**
		 * Milliseconds since the epoch for dated backups; 0 for legacy ones.
		 */
		public long time;
		public boolean isLegacy;
/*
 * parses a backup file name; any leading directory is stripped off
 * 
 */
		public static BackupFile parse(String filename) {
			// Returns null for null, for a name ending in a slash, and for any name that matches
			// neither pattern or whose date does not parse.
			if (filename == null) return null;
			int slashIdx = filename.lastIndexOf('/');
			if (slashIdx >= filename.length()-1) return null;
			if (slashIdx > 0) filename = filename.substring(slashIdx+1);

			// Legacy form: PT_B_ plus a label plus .dat. For PT_B_old.dat, substring(5) gives
			// old.dat, and dropping the last 4 characters leaves old.
			if (filename.startsWith("PT_B_") && filename.endsWith(".dat")) {
				BackupFile b = new BackupFile();
				b.isLegacy = true;
				b.time = 0;
				b.userString = filename.substring(5);
				if (b.userString.length() > 4) b.userString = b.userString.substring(0, b.userString.length()-4);
				b.filename = filename;
				return b;
			} else if (filename.startsWith("PT_Backup_") && filename.endsWith(".dat")) {
				// Dated form: PT_Backup_1_2_3.dat gives portion 1_2_3 after the 10-character
				// prefix and .dat are removed, then three parts 1, 2 and 3. Anything other than
				// exactly three numeric parts returns null.
				String portion = filename.substring(10);
				if (portion.length() <= 4) return null;
				portion = portion.substring(0, portion.length()-4);
				Vector dateParts = Utilities.splitOnChar(portion, '_');
				if (dateParts.size() !=3) return null;
				int year, month, day;
				try {
					year = Integer.parseInt((String)dateParts.elementAt(0));
					month = Integer.parseInt((String)dateParts.elementAt(1));
					day = Integer.parseInt((String)dateParts.elementAt(2));
					// Only year, month and day are set, so time also carries the current time of
					// day. The month is shifted back to Calendar's zero-based form.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month-1);
					c.set(Calendar.DATE, day);
					BackupFile b = new BackupFile();
					b.userString = portion;
					b.filename = filename;
					b.isLegacy = false;
					b.time = c.getTime().getTime();
					return b;
				} catch (Exception e) {
					
				}
			}
			return null;
		}
		/**
		 * Sorts by time in descending order, so newer backups come first. Equal times, such as two
		 * legacy files, fall back to userString in descending order.
		 */
		public static Comparator getComparator() {
			return new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					BackupFile b1 = (BackupFile) object1;
					BackupFile b2 = (BackupFile) object2;
					if (b1.time < b2.time) return 1;
					if (b2.time < b1.time) return -1;
					return b2.userString.compareTo(b1.userString);
				}
			};
		}
		@Override
		public String toString() {
			return userString;
		}
	}
	@Override
	public void onDestroy() {
		shutdown();
		super.onDestroy();
	}

	/**
	 * Releases the managers and then asks Android to stop the service; onDestroy will call
	 * shutdown again, which the stopped flag makes a no-op.
	 */
	public final void stop() {
		shutdown();
		super.stopSelf();
	}
	public boolean isStopped() {
		return stopped;
	}
	/**
	 * Synchronized and guarded by stopped, so it runs once. It only finishes components whose
	 * fields are non-null, and nothing is created just to be shut down.
	 */
	private synchronized void shutdown() {
		if (!stopped) {
			stopped = true;
			instance = null;
			if (updateManager != null) updateManager.setFinished();
			if (dlQ != null) dlQ.finish();
			if (centralizedListener != null) centralizedListener.shutdown();
			if (playerManagerOS != null) playerManagerOS.quit();
			if (mBinder != null) mBinder.breakLink();
			if (platform != null) platform.getDataStore().exit();
		}
	}
	boolean isFinishedStarting = false;
	/**
	 * Publishes this as the started instance and tells each stored listener, from last added to
	 * first, under startMutex, then drops the list so later listeners go through the immediate
	 * path.
	 */
	public void startupComplete() {
		synchronized (startMutex) {
			instance = this;
			startupTask = null;
			if (listeners != null) {
				for (int i=listeners.length-1; i>=0; i--) {
					((ServiceStartupListener)listeners[i]).serviceInitialized(this);
				}
			}
			listeners = null;
		}
	}
	
	/**
	 * Maps a path to a WeakReference to its MediaFile.
	 */
	private Hashtable loadedFiles = new Hashtable();
	/**
	 * While some caller still holds the MediaFile for a path, repeat calls return that same
	 * object. Once it has been garbage-collected the reference is empty, and a new one replaces it
	 * in the table.
	 */
	public MediaFile getMediaFile(String path) {
		MediaFile currentFile = null;
		WeakReference currentFileRef  = (WeakReference)loadedFiles.get(path);
		if (currentFileRef != null) currentFile = (MediaFile)currentFileRef.get();
		if (currentFile == null) {
			currentFile = new MediaFile(this, path);
			loadedFiles.put(path, new WeakReference(currentFile));
		}
		return currentFile;
	}
	
	/**
	 * Logs the message and exception here, then hands both to DeviceUtil.report.
	 */
	public void report(String string, Throwable e) {
		log.log("Reporting Exception: ", string, e.toString());
		DeviceUtil.report(this, string, e);
	}
	public boolean isSleepTimerRunning() {
		return getPlayerManager().isSleepTimerEnabled();
	}
	public void cancelSleepTimer() {
		getPlayerManager().cancelSleepTimer();
	}
	public void startSleepTimer(int duration) {
		getPlayerManager().setSleepTimer(duration);
	}
	/**
	 * Result looks like Message from NAME VERSION (anonId,signature), with the word user with logs
	 * before the parenthesis when logs is true.
	 */
	public String getEmailDeveloperSubject(boolean logs) {
		StringBuffer b = new StringBuffer();
		b.append("Message from ");
		b.append(Podcatcher.APP_NAME);
		b.append(' ');
		b.append(Podcatcher.APP_VERSION);
		b.append(logs ? " user with logs (" : " (");
		b.append(getPlatform().getDataStore().getAnonId());
		b.append(',');
		String sig = DeviceUtil.getSignature(this);
		b.append(sig);
		b.append(')');
		return b.toString();
	}

	/**
	 * Uses the Android .nomedia convention: the file's presence in the storage directory keeps
	 * media scanners from listing its files. Visible deletes it if present and hidden creates it
	 * if absent. The directory itself is always unhidden, and errors are ignored.
	 */
	public void setMediaPlayerVisible(boolean visibleInMediaPlayer) {
		PFile dir = null;
		PFile noMedia = null;
		try {
			 dir = getPlatform().getFile(getSettings().getStoragePath());
			 noMedia = getPlatform().getFile(getPodcastManager().getStorageFilename(".nomedia"));
			 dir.setHidden(false);
				if (visibleInMediaPlayer) {
					if (noMedia.exists()) noMedia.delete();
				} else {
					if (!noMedia.exists()) noMedia.createNewFile();
				}
		} catch (Exception e) {
			//do nothing
		} finally {
			Utilities.close(dir);
			Utilities.close(noMedia);
		}
	}

	/**
	 * Caches one Font per id. Ids 1 to 7 index an 8-slot array, so slot 0 is unused. Changing
	 * either size setting throws the cache away so later getFont calls load fonts at the new size.
	 */
	public static class FontManager {
		public static final int FONT_CLOCK = 1;
		public static final int WINDOW_TITLE_FONT = 2;
		public static final int ITEM_TITLE_FONT = 3;
		public static final int ITEM_SUBTITLE_FONT = 4;

		public static final int PROG_BAR_FONT = 5;

		public static final int ITEM_COUNT_FONT = 6;
		public static final int FONT_FOOTER = 7;
		/**
		 * the system's default font height. Setting it resets the cached fonts.
		 */
		private int systemDefaultHeight = -1;
		/**
		 * The percentage of the system default font height to use as the default in this app. Can be above 100 to come out bigger, or under 100 to come out smaller
		 */
		private int appDefaultHeightPercent = -1;
		/**
		 * Swapped for a new array rather than cleared in place, so a getFont call holding the old
		 * array finishes with a consistent copy.
		 */
		private Font[] fonts = new Font[8];

		public void setSystemDefaultHeight(int height) {
			systemDefaultHeight = height;
			resetFonts();
		}
		public void setAppDefaultHeightPercent(int height) {
			appDefaultHeightPercent = height;
			resetFonts();
		}
		public void resetFonts() {
			fonts = new Font[8];
		}
		public Font getFont(int fontId) {
			// Works on a local copy of the array reference, so a reset during the call cannot make
			// the null check and the return read different arrays.
			Font[] lFonts = fonts;
			if (lFonts[fontId] == null) {
				lFonts[fontId] = PodcatcherOS.loadFont(fontId, this.getDefaultFontSize());
			}
			return lFonts[fontId];
		}
		/**
		 * With a percentage set the system height is scaled and truncated: height 20 at 150 gives
		 * 30, and at 95 gives 19. While the percentage is still -1 or 0, the system height is used
		 * as is.
		 */
		public int getDefaultFontSize() {
			return (appDefaultHeightPercent > 0 ? appDefaultHeightPercent * systemDefaultHeight / 100 : systemDefaultHeight);
		}
	}
	/**
	 * One FontManager for the whole process, created on first request through the synchronized
	 * recheck in createFontManager.
	 */
	public static FontManager getFontManager() {
		if (fontManager == null) createFontManager();
		return fontManager;
	}
	private static synchronized void createFontManager() {
		if (fontManager == null) {
			fontManager = new FontManager();
		}
	}
	public void scheduleRestart() {
		getPlatform().scheduleRestart();
	}
}
