/*
 * Holds one subscribed feed: its persisted settings in a PodcastBeanV3, its episodes in a
 * SynchronizedQueue, and the work of refreshing it. update() queues a feed Download. When it ends,
 * downloadEnded() runs processUpdateDownload(), which parses the feed with PodcastReaderSAX,
 * merges new episodes into the queue, optionally re-sorts, saves, and then calls
 * downloadAndDeleteIfNecessary() to choose episodes to download or delete. Most settings are
 * packed into bit fields of data.flags1; the rest go in the data.future IntHashtable under the
 * FUTURE_KEY constants. updateItem() mirrors episode counts, title and thumbnail into a lazily
 * created list item, and fireUpdatedEvent() notifies weakly held ContainerListeners.
 */
package net.belrazo.podtrapper.media;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.bb.beans.PodcastBeanV3;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.screens.PodcatcherMainScreen;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.podtrapper.ui.MediaContainerItem;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.podtrapper.xml.PodcastReaderSAX;
import net.belrazo.util.IntSet;
import net.belrazo.util.RetryManager;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.belrazo.util.Utilities;
import net.belrazo.util.WeakListenerUtilities;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.EncodedImageWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Arrays;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.DateTimeUtilities;
import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.SimpleSortingVector;
import net.rim.device.api.util.StringUtilities;

public class Podcast implements DownloadStakeholder, EnhancedItemContainer,
		PlayableListener {

	/**
	 * DAILY is 24*60*60*1000 = 86,400,000 ms and WEEKLY is 604,800,000 ms. Both fit in an int, and
	 * nextUpdateMilis compares the stored interval against them exactly. UPDATE_INTERVAL is one
	 * hour, 3,600,000 ms.
	 */
	public static final int DAILY = 86400000;
	public static final int WEEKLY = DAILY * 7;
	public static final long UPDATE_INTERVAL = 60 * 60 * 1000;
	/**
	 * Duplicate match modes are stored in a one-bit field of flags1, so only 0 and 1 can be
	 * represented.
	 */
	public static final int	DUPLICATE_MATCH_URL = 0;
	public static final int DUPLICATE_MATCH_TITLE = 1;

	/**
	 * Sentinel for the per-podcast download settings held in data.future; getAllowedTransportTypes
	 * replaces it with the matching global setting.
	 */
	public static final int USE_GLOBAL_DOWNLOAD_SETTINGS = -1;
	public static final int DEFAULT_TO_KEEP = 4;
	/**
	 * Keys into data.future. The table is part of the saved bean, so renumbering a key would make
	 * previously stored values be read back as a different setting.
	 */
	private static final int FUTURE_KEY_ACCEPTABLE_DOWNLOADS = 1;
	private static final int FUTURE_KEY_WIFI_DOWNLOADS = 2;
	private static final int FUTURE_KEY_DESKTOP_DOWNLOADS = 3;
	private static final int FUTURE_KEY_OTA_DOWNLOADS = 4;
	private static final int FUTURE_KEY_TAGS = 5;
	private static final int FUTURE_KEY_ONLY_DOWNLOAD_WHEN_CHARGING = 6;
	private static final int FUTURE_KEY_FORCE_MEDIA_TYPE = 7;

	/**
	 * Modes interpreted by DownloadOrderComparator and stored in the three-bit download order
	 * field of flags1.
	 */
	public static final int DOWNLOAD_ORDER_MODE_NEW_NEWEST_FIRST = 0;
	public static final int DOWNLOAD_ORDER_MODE_NEW_OLDEST_FIRST = 1;
	public static final int DOWNLOAD_ORDER_MODE_OLD_OLDEST_FIRST = 2;

	/**
	 * Bit flags combined with OR; getAllowedDownloadTypes defaults to all three, 0x07.
	 */
	public static final int ACCEPTABLE_DOWNLOAD_VIDEO = 0x01;
	public static final int ACCEPTABLE_DOWNLOAD_AUDIO = 0x02;
	public static final int ACCEPTABLE_DOWNLOAD_OTHER = 0x04;

	public static final char TAG_SEPARATOR = ',';

	/**
	 * getThumbnail only loads files smaller than MAX_THUMB_SIZE bytes. Images whose longer side
	 * exceeds MAX_THUMB_DIMENSION pixels are scaled and rewritten as JPEG at THUMB_RESIZE_QUALITY.
	 */
	private static final int MAX_THUMB_SIZE = 300000;
	private static final int MAX_THUMB_DIMENSION = 400;
	private static final int RESIZE_THUMB_SIZE = 100000;
	private static final int THUMB_RESIZE_QUALITY = 60;

	/**
	 * One shared gun for every instance; it casts each listener to ContainerListener, so only
	 * ContainerListeners may be registered through addContainerListener.
	 */
	private static WeakListenerUtilities.WeakListenerEventGun updatedEventGun = new WeakListenerUtilities.WeakListenerEventGun() {
		public void fireEvent(Object listenerObject) {
			((ContainerListener) listenerObject).containerContentChanged();
		}
	};

	/**
	 * position of the flag bits holding the time of day (after user local
	 * midnight) at which this podcast checks for updates
	 */
	private static final long FLAG_POS_UPDATE_TIME = 0x20L;

	/**
	 * number of bits necessary for all representations of all times in a day,
	 * in 5 minute increments
	 */
	private static final int FLAG_BITS_UPDATE_TIME = 9;

	/**
	 * position of flag bit representing which playback priority this
	 * podcast has.
	 */
	private static final long FLAG_POS_PLAYBACK_PRIORITY = 0x01L;

	/**
	 * number of bits necessary for all representations of a playback priority
	 */
	private static final int FLAG_BITS_PLAYBACK_PRIORITY = 5;

	/**
	 * position of flag bit representing which view priority this podcast
	 * has.
	 */
	private static final long FLAG_POS_VIEW_PRIORITY = 0x4000L;

	/**
	 * number of bits necessary for all representations of all view priorities
	 */
	private static final int FLAG_BITS_VIEW_PRIORITY = 5;

	/**
	 * position of flag bit representing whether or not we should
	 * impersonate iTunes when performing updates on this podcast
	 */
	private static final long FLAG_POS_IMPERS_ITUNES = 0x100000000L;

	/**
	 * number of bits necessary for all representations on whether or not we
	 * impersonate iTunes
	 */
	private static final int FLAG_BITS_IMPERS_ITUNES = 1;

	/**
	 * number of episodes gained in an update at which the episodes are
	 * re-sorted by feed order
	 */
	private static final int AUTO_SORT_THRESHOLD = 20;

	/**
	 * bit representing how to determine wether two episodes are
	 * duplicates.
	 */
	private static final long FLAG_POS_DUPLICATE_MATCH = 0x80000L;

	/**
	 * number of bits necessary to represent which mode of duplicate detection
	 * is in use
	 */
	private static final int FLAG_BITS_DUPLICATE_MATCH = 1;

	/**
	 * bit representing whether we delete after a single listen
	 */
	private static final long FLAG_POS_DELETE_AFTER_LISTENING = 0x2000000L;

	/**
	 * number of bits necessary to represent whether we delete after listening
	 */
	private static final int FLAG_BITS_DELETE_AFTER_LISTENING = 1;

	/**
	 * bit representing whether we add to playlist on update
	 */
	private static final long FLAG_POS_AUTO_PLAYLIST = 0x100000L;

	/**
	 * number of bits necessary to represent whether we add to playlist
	 */
	private static final int FLAG_BITS_AUTO_PLAYLIST = 1;

	/**
	 * position of bit representing what day of the week we update on
	 */
	private static final long FLAG_POS_UPDATE_DAY_OF_WEEK = 0x400000L;

	/**
	 * number of bits representing what day of the week we should update on
	 */
	private static final int FLAG_BITS_UPDATE_DAY_OF_WEEK = 3;

	/**
	 * bit representing whether more episodes are downloaded after
	 * deletions.
	 */
	private static final long FLAG_POS_DOWNLOAD_MORE_AFTER_DELETE = 0x200000L;

	/**
	 * number of bits necessary to represent whether more episodes are
	 * downloaded after deletions
	 */
	private static final int FLAG_BITS_DOWNLOAD_MORE_AFTER_DELETE = 1;

	/**
	 * bit representing how episodes are sorted.
	 */
	private static final long FLAG_POS_VIEW_SORT = 0x20000000L;

	/**
	 * number of bits necessary to represent which mode
	 */
	private static final int FLAG_BITS_VIEW_SORT = 1;

	/**
	 * bit representing how the podcast is viewed
	 */
	private static final long FLAG_POS_VIEW_MODE = 0x40000000L;

	/**
	 * number of bits necessary to represent which mode
	 */
	private static final int FLAG_BITS_VIEW_MODE = 2;

	/**
	 * bit representing the order in which episodes are downloaded
	 */
	private static final long FLAG_POS_DOWNLOAD_ORDER_MODE = 0x4000000L;

	/**
	 * Three bits hold values 0 to 7, enough for the three download order modes 0 to 2. Reading
	 * each FLAG_POS value as the lowest bit of its field, the fields tile flags1 without overlap:
	 * playback priority uses bits 0-4, update time 5-13, view priority 14-18, then single bits
	 * 19-21, day of week 22-24, delete-after-listening 25, download order 26-28, sort 29, view
	 * mode 30-31, and iTunes 32. The update time needs 9 bits because a day has 288 five-minute
	 * steps and 2^8 = 256 is too few.
	 */
	private static final int FLAG_BITS_DOWNLOAD_ORDER_MODE = 3;

	/**
	 * All persisted state lives in this bean. load() replaces it with the stored copy, and
	 * getNewPodcast copies selected fields from a template.
	 */
	private PodcastBeanV3 data = new PodcastBeanV3();
	/**
	 * Zero means never saved; save() assigns the next id from settings on first save.
	 */
	private int id = 0;
	private PodcatcherService service;
	/**
	 * The feed download in flight. downloadEnded tells it apart from thumbnailDownload by
	 * reference identity.
	 */
	private Download updateDownload;
	private Download thumbnailDownload;
	private boolean isDeleted = false;
	/**
	 * Not persisted: it starts at construction time and moves forward only when an update finds an
	 * episode not already in the queue.
	 */
	private long lastNewEpisodeTime = System.currentTimeMillis();
	/**
	 * processUpdateDownload tests the count before incrementing it. Failures one to six raise it
	 * to 6, and the seventh consecutive failure sees 6 > 5, stamps lastUpdated and resets it to 0.
	 */
	private int failureCount = 0; // number of consecutive failures on update;
									// if greater than 5, we update anyway

	private WeakReference[] listeners = null;

	/**
	 * Tracks update success and failure; needsUpdate refuses to schedule while shouldRetry() is
	 * false.
	 */
	private RetryManager retryManager = new RetryManager();
	private MediaContainerItem enhancedItem;

	/**
	 * Stays true until startThumbnailDownload either queues a download or finds no download is
	 * needed; resetThumbnail sets it back.
	 */
	private boolean needThumbnail = true;
	/**
	 * Set by update(force, true) and cleared by processUpdateDownload after every feed result,
	 * whether parsing succeeded or failed.
	 */
	private boolean sortAfterUpdate = false;
	/**
	 * Cached count of downloaded, unfinished episodes; -1 means getCounts has not run yet.
	 */
	private int epsLeftToPlay = -1;
	/**
	 * True once updateItem has pushed an image, or null, to the list item. It is cleared after a
	 * thumbnail download ends or on reset, so the image is reloaded.
	 */
	private boolean thumbnailSet = false;
	/**
	 * Queue order is the display and save order; processUpdateDownload puts new episodes at the
	 * front with unshift.
	 */
	private SynchronizedQueue episodes = new SynchronizedQueue();

	/**
	 * Orders EpisodeDownloadSortWrapper entries from most to least deserving of a download;
	 * downloadAndDeleteIfNecessary sorts its candidate array with it.
	 */
	public static class DownloadOrderComparator implements Comparator {

		private int mode = DOWNLOAD_ORDER_MODE_NEW_NEWEST_FIRST;

		public DownloadOrderComparator(int mode) {
			this.mode = mode;
		}

		/**
		 * Compares a three-part key (finished, newness, index) lexicographically, with null
		 * entries sorted after real ones. Finished episodes score 1 and unfinished score -1, so
		 * unfinished always come first. In NEW_NEWEST_FIRST, new episodes precede old ones, then
		 * lower list index comes first. In NEW_OLDEST_FIRST, two new entries swap indexes, so the
		 * higher index comes first: for new entries at 2 and 5, a2=5 and b2=2 give +3, placing
		 * index 5 first. Two old entries stay ascending. In OLD_OLDEST_FIRST, newness is ignored
		 * and the indexes are swapped into the second key, so the list runs by descending index.
		 */
		public int compare(Object o1, Object o2) {
			int rval = 0;
			if (o1 == null && o2 == null) {
				rval = 0;
			} else if (o2 == null) {
				rval = -1;
			} else if (o1 == null) {
				rval = 1;
			} else {
				// [isFinishedListening, isNew, episodeIndex]
				EpisodeDownloadSortWrapper w1 = (EpisodeDownloadSortWrapper) o1;
				EpisodeDownloadSortWrapper w2 = (EpisodeDownloadSortWrapper) o2;
				int a0, a1 = 0;
				int a2 = 0;
				int b0, b1 = 0;
				int b2 = 0;
				a0 = (w1.isFinishedListening ? 1 : -1);
				b0 = (w2.isFinishedListening ? 1 : -1);
				switch (mode) {
				case DOWNLOAD_ORDER_MODE_NEW_NEWEST_FIRST:
					a1 = (w1.isNew ? -1 : 1);
					b1 = (w2.isNew ? -1 : 1);
					a2 = w1.episodeIndex;
					b2 = w2.episodeIndex;
					break;
				case DOWNLOAD_ORDER_MODE_NEW_OLDEST_FIRST:
					a1 = (w1.isNew ? -1 : 1);
					b1 = (w2.isNew ? -1 : 1);
					a2 = (w1.isNew ? w2.episodeIndex : w1.episodeIndex);
					b2 = (w2.isNew ? w1.episodeIndex : w2.episodeIndex);
					break;
				case DOWNLOAD_ORDER_MODE_OLD_OLDEST_FIRST:
					a1 = w2.episodeIndex;
					b1 = w1.episodeIndex;
					a2 = 0;
					b2 = 0;
					break;
				}
				rval = a0 - b0;
				if (rval == 0) {
					rval = a1 - b1;
					if (rval == 0) {
						rval = a2 - b2;
					}
				}
			}
			return rval;
		}

	}

	/**
	 * Snapshot of an episode's state for sorting. downloadAndDeleteIfNecessary treats isDownloaded
	 * as "downloaded or queued" and sets it to true when it marks an entry for download.
	 */
	public static class EpisodeDownloadSortWrapper {

		public boolean isNew;
		public boolean unSeen;
		public boolean isDownloaded;
		public boolean isFinishedListening;
		public int episodeIndex;
		public Episode e;

		public EpisodeDownloadSortWrapper(boolean isNew, boolean unSeen,
				boolean isDownloaded, boolean isFinishedListening,
				int episodeIndex, Episode e) {
			this.isNew = isNew;
			this.unSeen = unSeen;
			this.isDownloaded = isDownloaded;
			this.isFinishedListening = isFinishedListening;
			this.episodeIndex = episodeIndex;
			this.e = e;
		}

		/**
		 * Renders as index/newflag:episode, with newflag 1 for new.
		 */
		public String toString() {
			return SU.concat(episodeIndex, "/", (isNew ? 1 : 0), ":", e
					.toString());
		}

	}

	public PodcatcherService getService() {
		return service;
	}

	/**
	 * Listeners are held weakly. The helper returns a replacement array, so the field is
	 * reassigned on every add and remove.
	 */
	public void addContainerListener(ContainerListener l) {
		listeners = WeakListenerUtilities.addListener(listeners, l);
	}

	public void removeContainerListener(ContainerListener l) {
		listeners = WeakListenerUtilities.removeListener(listeners, l);
	}

	public void fireUpdatedEvent() {
		WeakListenerUtilities.fireEvent(listeners, updatedEventGun);
	}

	/**
	 * Private so that instances come from getNewPodcast. Playback priority 15 is written into
	 * flags1 here, and a template copy in getNewPodcast overwrites it.
	 */
	private Podcast(PodcatcherService service) {
		setPlaybackPriority(15);
		this.service = service;
	}

	/**
	 * With a template, only autoDownload, flags1 (so every bit-field setting), toKeep,
	 * updateInterval and a copy of the playlist ids are taken. The url, name, credentials and the
	 * data.future settings start empty.
	 */
	public static Podcast getNewPodcast(PodcatcherService service,
			Podcast source) {
		Podcast p = null;
		if (source == null) {
			p = new Podcast(service);
		} else {
			p = new Podcast(service);
			p.data.autoDownload = source.data.autoDownload;
			p.data.flags1 = source.data.flags1;
			p.data.toKeep = source.data.toKeep;
			p.data.updateInterval = source.data.updateInterval;
			p.data.playlistDestination = Utilities
					.copyIntVector(source.data.playlistDestination);
		}
		return p;
	}

	/**
	 * Zero when never set; the value is only stored and returned here.
	 */
	public int getForceMediaType() {
		return getIntSettingFromIntHash(FUTURE_KEY_FORCE_MEDIA_TYPE, 0);
	}

	public void setForceMediaType(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_FORCE_MEDIA_TYPE, val);
	}

	/**
	 * -1 means follow the global charging setting; getAllowedTransportTypes treats exactly 1 as
	 * charging-only.
	 */
	public int getDownloadWhileCharging() {
		return getIntSettingFromIntHash(FUTURE_KEY_ONLY_DOWNLOAD_WHEN_CHARGING,
				USE_GLOBAL_DOWNLOAD_SETTINGS);
	}

	public void setDownloadWhileCharging(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_ONLY_DOWNLOAD_WHEN_CHARGING, val);
	}

	public int getAllowedDownloadTypes() {
		return getIntSettingFromIntHash(FUTURE_KEY_ACCEPTABLE_DOWNLOADS,
				ACCEPTABLE_DOWNLOAD_VIDEO | ACCEPTABLE_DOWNLOAD_AUDIO
						| ACCEPTABLE_DOWNLOAD_OTHER);
	}

	public void setAllowedDownloadTypes(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_ACCEPTABLE_DOWNLOADS, val);
	}

	public int getOtaDownloadWhat() {
		return getIntSettingFromIntHash(FUTURE_KEY_OTA_DOWNLOADS,
				USE_GLOBAL_DOWNLOAD_SETTINGS);
	}

	public void setOtaDownloadWhat(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_OTA_DOWNLOADS, val);
	}

	public int getWifiDownloadWhat() {
		return getIntSettingFromIntHash(FUTURE_KEY_WIFI_DOWNLOADS,
				USE_GLOBAL_DOWNLOAD_SETTINGS);
	}

	public void setWifiDownloadWhat(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_WIFI_DOWNLOADS, val);
	}

	public int getDesktopDownloadWhat() {
		return getIntSettingFromIntHash(FUTURE_KEY_DESKTOP_DOWNLOADS,
				USE_GLOBAL_DOWNLOAD_SETTINGS);
	}

	public void setDesktopDownloadWhat(int val) {
		setIntSettingFromIntHash(FUTURE_KEY_DESKTOP_DOWNLOADS, val);
	}

	public int getAllowedTransportTypes() {
		return getAllowedTransportTypes(1);
	}

	/**
	 * Builds a transport mask: 4 when the OTA setting has a bit of what, 2 for Wi-Fi, 1 for
	 * desktop, plus 8 when downloads are limited to charging. Each per-podcast value of -1 is
	 * replaced by the global setting first. Example with what=1: OTA -1 with a global value of 3
	 * (3&1 != 0) adds 4, Wi-Fi 0 adds nothing, desktop 1 adds 1, and a global charging setting of
	 * false adds nothing, so the result is 5.
	 */
	public int getAllowedTransportTypes(int what) {
		int types = 0;
		int t = getOtaDownloadWhat();
		if (t == USE_GLOBAL_DOWNLOAD_SETTINGS) {
			t = service.getSettings().getGlobalOtaDownloadWhat();
		}
		if ((t & what) != 0) {
			types |= 4;
		}
		t = getWifiDownloadWhat();
		if (t == USE_GLOBAL_DOWNLOAD_SETTINGS) {
			t = service.getSettings().getGlobalWifiDownloadWhat();
		}
		if ((t & what) != 0) {
			types |= 2;
		}
		t = getDesktopDownloadWhat();
		if (t == USE_GLOBAL_DOWNLOAD_SETTINGS) {
			t = service.getSettings().getGlobalDesktopDownloadWhat();
		}
		if ((t & what) != 0) {
			types |= 1;
		}
		t = getDownloadWhileCharging();
		if (t == USE_GLOBAL_DOWNLOAD_SETTINGS) {
			t = (service.getSettings().onlyDlWhenCharging() ? 1 : 0);
		}
		if (t == 1) {
			types |= 8;
		}
		return types;
	}

	/**
	 * Anything other than an Integer, including the SU.EMPTY marker stored for null, yields def.
	 */
	private int getIntSettingFromIntHash(int key, int def) {
		Object o = getObjectSettingFromIntHash(key, null);
		return ((o instanceof Integer) ? ((Integer) o).intValue() : def);
	}

	private void setIntSettingFromIntHash(int key, int val) {
		setObjectSettingFromIntHash(key, new Integer(val));
	}

	/**
	 * Creates the table on first write. A null value is recorded as the SU.EMPTY marker instead of
	 * removing the key, and a value equal to the stored one is not put again.
	 */
	private void setObjectSettingFromIntHash(int key, Object val) {
		if (data.future == null) {
			data.future = new IntHashtable();
		}
		if (val == null) {
			data.future.put(key, SU.EMPTY);
		} else if (!val.equals(getObjectSettingFromIntHash(key, null))) {
			// only set the value if this is a change
			data.future.put(key, val);
		}
	}

	/**
	 * Returns def when the table or the key is absent.
	 */
	private Object getObjectSettingFromIntHash(int key, Object def) {
		Object o = def;
		if (data.future != null) {
			Object o1 = data.future.get(key);
			o = (o1 == null ? def : o1);
		}
		return o;
	}

	private void setStringSettingFromIntHash(int key, String val) {
		setObjectSettingFromIntHash(key, val);
	}

	/**
	 * Returns null for a missing key or any stored value that is not a String.
	 */
	private String getStringSettingFromIntHash(int key) {
		Object o = getObjectSettingFromIntHash(key, null);
		return ((o instanceof String) ? (String) o : null);
	}

	public static void addMany(final Context context,
			final PodcatcherService service, final Vector v) {
		UpdatingTask task = new UpdatingTask() {
			public void realRun() {
				try {
					Podcast defaultPodcast = service.getPodcastManager()
							.getDefaultPodcast();
					int added = 0;
					for (int i = 0; i < v.size(); i++) {
						String val = (String) v.elementAt(i);
						if (StringUtilities.startsWithIgnoreCase(val,
								"feed://")) {
							val = SU.concat("http", val.substring("feed".length()));
						} else if (StringUtilities.startsWithIgnoreCase(val,
								"itpc://")) {
							val = SU.concat("http", val.substring("itpc".length()));
						} else if (!StringUtilities.startsWithIgnoreCase(val,
								"http")) {
							val = SU.concat("http://", val);
						}
						updateProgress("Adding podcast " + val, i, v.size());
						Podcast p = Podcast.getNewPodcast(service,
								defaultPodcast);
						p.setUrl(val);
						if (!service.getPodcastManager().hasPodcast(p)) {
							p.resetThumbnail();
							added += 1;
							p.save();
							p.update(false);
						} else {
							PodcatcherMainScreen.resetViewMode();
						}
					}
					if (context != null) {
						if (added > 0) {
							XScreenManager.doAlert(context,
									"Podcast[s] added!");
						} else {
							XScreenManager.doAlert(context,
									"Podcast not added, already subscribed?");
						}
					}
				} catch (OperationInterruptedException e) {
					// ignore
				}
			}

		};
		// More than five URLs run under a foreground progress runner started on the event thread;
		// otherwise the task runs on the calling thread.
		if (v.size() > 5) {
			ContextRunnable cr = new ContextRunnable() {
				public void run(Context c) {
					BetterForegroundRunner runner = new BetterForegroundRunner(
							c, "Adding podcasts", null, null, task);
					runner.start();
				}
			};
			XScreenManager.runInEventThread(context, cr);
		} else {
			task.run();
		}
	}

	/**
	 * Splits the text on whitespace, so several URLs may be pasted at once.
	 */
	public static void addMany(Context context,
			PodcatcherService service, String urls) {
		Vector v = Utilities.splitOnWhitespace(urls);
		addMany(context, service, v);
	}

	/**
	 * Due only when the retry manager allows it, the podcast is not manual (interval 0), and the
	 * next scheduled time has passed.
	 */
	public boolean needsUpdate() {
		long now = System.currentTimeMillis();
		return (retryManager.shouldRetry() && !isManualUpdated() && nextUpdateMilis() < now);
	}

	public long getLastUpdatedMillis() {
		return data.lastUpdated;
	}

	public boolean isManualUpdated() {
		return 0 == getUpdateInterval();
	}

	/**
	 * A manual podcast returns now plus 31,536,000,000 ms (365 days), so needsUpdate stays false.
	 * Daily and weekly podcasts take the next occurrence of the configured time of day, and for
	 * weekly, step one day at a time until the day of week matches. If lastUpdated is before the
	 * slot one interval earlier, that past slot is returned so the update is due at once. Example:
	 * time 06:00, now 10:00, next is tomorrow 06:00 and last is today 06:00; a podcast last
	 * updated yesterday returns today 06:00. Any other interval is lastUpdated + interval.
	 */
	public long nextUpdateMilis() {
		long updateInterval = getUpdateInterval();
		long millis;
		if (isManualUpdated()) {
			millis = System.currentTimeMillis() + 31536000000L;
		} else if (updateInterval == DAILY) {
			Calendar c = DateTimeUtilities.getNextDate((int) getUpdateTime());
			c.setTimeZone(TimeZone.getDefault());
			// calculate the next time we should check for updates
			Date d = c.getTime();
			long next = d.getTime();
			long last = next - updateInterval;
			millis = (data.lastUpdated < last ? last : next);
		} else if (updateInterval == WEEKLY) {
			Calendar c = DateTimeUtilities.getNextDate((int) getUpdateTime());
			c.setTimeZone(TimeZone.getDefault());

			int uDow = getUpdateDayOfWeek();
			// advance day by day until we reach the configured day of week
			while (c.get(Calendar.DAY_OF_WEEK) != uDow) {
				Date cur = c.getTime();
				cur.setTime(cur.getTime() + DAILY);
				c.setTime(cur);
			}
			Date d = c.getTime();
			long next = d.getTime();
			long last = next - updateInterval;
			return (data.lastUpdated < last ? last : next);
		} else {
			millis = data.lastUpdated + updateInterval;
		}
		return millis;
	}

	/**
	 * Feed completion is processed first and then the thumbnail download is started. A finished
	 * thumbnail clears thumbnailSet so the updateItem call below loads the new image.
	 */
	public void downloadEnded(Download d) {
		if (d == updateDownload) {
			processUpdateDownload(d);
			updateDownload = null;
			startThumbnailDownload();
		} else if (d == thumbnailDownload) {
			thumbnailSet = false;
			thumbnailDownload = null;
		}
		updateItem();
	}

	/**
	 * Parses the downloaded feed and merges it into the queue. Success is recorded only when the
	 * reader reports it. Parse exceptions are logged and then judged by isSuccess. A download that
	 * did not finish counts as a failure. Afterward it always cleans up the download, clears
	 * sortAfterUpdate, saves, and runs download/delete selection; on failure that selection gets
	 * empty id sets.
	 */
	private void processUpdateDownload(Download d) {
		boolean success = false;
		boolean doSort = false;
		IntSet newEpisodeIds = new IntSet();
		IntSet sawEpisodeIds = new IntSet();
		int numNew = 0;
		if (d.isFinished()) {
			d.log("Beginning to parse feed");
			PodcastReaderSAX reader = new PodcastReaderSAX(service.getSettings().getMaxFeedSize(), this);
			try {
				reader.parse(service, d.getFileName());
			} catch (Throwable e) {
				d.log(SU.exceptionToString("Error parsing: ", e));
			}
			d.log("Parse complete");
			if (reader.isSuccess()) {
				retryManager.setSuccess();
				success = true;
				Vector v = reader.getEpisodes();
				// Shows help box 10 when the feed held more items than the configured maximum; a
				// maximum of 0 disables the check.
				if (reader.getEpisodesSeen() > service.getSettings().getMaxFeedSize() && service.getSettings().getMaxFeedSize() != 0) {
					HelpBox.displayHelpDialog(service, service, 10);
				}
				Episode newEpisode;
				Episode existingEp;
				int size = v.size();
				// Example: 10 episodes in the queue and a feed returning 35 gives 35 - 10 = 25,
				// which is at least 20, so the queue is re-sorted.
				if (size > 0 && (sortAfterUpdate || size - episodes.size() >= AUTO_SORT_THRESHOLD)) {
					// sort if the user requested it or if we've gained
					// AUTO_SORT_THRESHOLD items; existing episodes get the
					// largest feed order until the feed sets theirs
					doSort = true;
					for (int j = episodes.size() - 1; j >= 0; j--) {
						((Episode) episodes.elementAt(j))
								.setFeedOrder(Integer.MAX_VALUE);
					}
				}
				d.log("Successfully parsed rss feed with ", String
						.valueOf(size), " episodes");
				// Walks the feed backwards and unshifts each unknown episode, so new episodes end
				// up at the front in feed order. A known episode takes the feed's order value and
				// its existing object is kept.
				for (int i = size - 1; i >= 0; i--) {
					newEpisode = (Episode) v.elementAt(i);
					existingEp = (Episode) episodes.getItem(newEpisode);
					if (existingEp != null) {
						existingEp.setFeedOrder(newEpisode.getFeedOrder());
						newEpisode = existingEp;
					}
					newEpisode.setSawLastUpdate();
					if (existingEp == null) {
						lastNewEpisodeTime = System.currentTimeMillis();
						newEpisode.fixDescriptions();
						numNew++;
						episodes.unshift(newEpisode);
						newEpisodeIds.addElement(newEpisode.getId());
					}
					sawEpisodeIds.addElement(newEpisode.getId());
				}
				// The feed title is applied only while the podcast has no name of its own; the
				// thumbnail URL and description are overwritten on every successful parse.
				if (data.name == null || "".equals(data.name)) {
					setName(reader.getTitle());
				}
				setThumbnailUrl(reader.getThumbnailUrl());
				setDescription(reader.getDescription());
			} else {
				retryManager.setFailure();
				d.log("Error parsing podcast rss feed: ", reader
						.getFailureReason());
			}
			reader.close();
		} else {
			retryManager.setFailure();
		}
		d.cleanUp();
		// don't update the lastUpdated time unless the update was successful
		// or we've had more than 5 failures.
		if (success || failureCount > 5) {
			data.lastUpdated = System.currentTimeMillis();
			failureCount = 0;
		} else {
			failureCount++;
		}
		sortAfterUpdate = false;
		if (doSort) {
			// The queue has no in-place sort, so its contents are copied out, emptied, sorted by
			// feed order and pushed back.
			SimpleSortingVector v = new SimpleSortingVector();
			episodes.getAll(v);
			episodes.empty();
			v.setSortComparator(Episode.getComparator(true));
			v.reSort();
			for (int j = 0; j < v.size(); j++) {
				episodes.push(v.elementAt(j));
			}
		}
		save();
		// Listeners hear of the update only when episodes were added or reordered; save() runs
		// regardless.
		if (numNew > 0 || doSort) {
			fireUpdatedEvent();
		}
		downloadAndDeleteIfNecessary(newEpisodeIds, sawEpisodeIds);
		d.log("Finished processing feed");
	}

	/**
	 * Counts downloaded (new, finished, partial) plus downloading episodes against toKeep;
	 * episodes that will not download are excluded.
	 */
	public boolean overToKeep() {
		int[] counts = getCounts();
		return (counts[0] + counts[1] + counts[2] + counts[3] > data.toKeep);
	}

	public void downloadProgress(Download d) {
	}

	/**
	 * Decides which episodes to download and which to delete. It classifies every episode, sorts
	 * the candidates with DownloadOrderComparator, marks the best ones up to the download
	 * allowance, then cancels or deletes from the weakest end until the total fits toKeep. Null id
	 * sets are treated as empty, which makes every episode not new and none unseen.
	 */
	public void downloadAndDeleteIfNecessary(IntSet newEpisodeIds, IntSet sawEpisodeIds) {
		if (newEpisodeIds == null) {
			newEpisodeIds = new IntSet();
		}
		if (sawEpisodeIds == null) {
			sawEpisodeIds = new IntSet();
		}
		Vector eps = episodes.getAll();
		Vector toDeleteFileOnly = new Vector();
		Vector toCompleteDelete = new Vector();
		Vector toNormalDelete = new Vector();
		Vector toDownload = new Vector();
		// allNew holds on a first update, when every queued episode was just added. Then only list
		// indexes below autoDownloadNum count as new: with 30 episodes and autoDownload 3, indexes
		// 0 to 2 are new and 3 to 29 are not.
		boolean allNew = (eps.size() == newEpisodeIds.size());
		int newEpCount = newEpisodeIds.size();
		int numEpisodes = eps.size();
		int numDownloaded = 0;
		int numPendingDownload = 0;
		int numPotential = 0;
		boolean episodeIsNew;
		boolean unSeen;
		boolean downloadMoreAfterDelete = getDownloadMoreAfterDelete();
		int autoDownloadNum = getAutoDownloadNum();
		int numToKeep = getNumToKeep();
		EpisodeDownloadSortWrapper[] potential = new EpisodeDownloadSortWrapper[numEpisodes];

		/*
		 * first, we want to figure out what to download/keep
		 */

		/*
		 * first time through, we're going to determine the status of all the
		 * episodes; we count the files downloaded, we count the number
		 * downloading but not yet downloaded; and we determine the set that
		 * are candidates for downloading
		 */
		for (int i = eps.size() - 1; i >= 0; i--) {
			Episode e = (Episode) eps.elementAt(i);
			if (e != null) {
				if(e.shouldPermanentlyDelete()) {
					toCompleteDelete.addElement(e);
				} else if(e.isPreserved() || !(e.isFinishedListening() || !e.isLastPlayed()) || e.isPlaying()) {
					// kept as is; only resume a stalled download
					if (e.willDownload() && !e.isDownloadComplete() && e.shouldRetry()) {
						service.getDownloadQueue().appendDownload(
								e.getDownload());
					}
					continue;
				}
				if (e.isDeleted()) {
					continue;
				}
				episodeIsNew = !((allNew && i >= autoDownloadNum) || !newEpisodeIds.containsElement(e.getId()));
				// Unseen means a successful parse happened and this episode was missing from the
				// feed. Such episodes that are neither downloaded nor downloading are deleted
				// normally.
				unSeen = (sawEpisodeIds.size() > 0 && !sawEpisodeIds.containsElement(e.getId()));
				if (e.isDownloadComplete()) {
					// downloaded and ready to be listenned to
					potential[i] = new EpisodeDownloadSortWrapper(episodeIsNew, unSeen, true, e.isFinishedListening(), i, e);
					numDownloaded++;
				} else if (e.willDownload()) {
					// downloading
					if (e.shouldRetry()) {
						// started, but stopped for whatever reason...
						service.getDownloadQueue().appendDownload(
								e.getDownload());
					}
					potential[i] = new EpisodeDownloadSortWrapper(episodeIsNew, unSeen, true, e.isFinishedListening(), i, e);
					numPendingDownload++;
				} else {
					if(unSeen) {
						toNormalDelete.addElement(e);
					} else {
						potential[i] = new EpisodeDownloadSortWrapper(episodeIsNew, unSeen, false, e.isFinishedListening(), i, e);
						numPotential++;
					}
				}
			}
		}
		// Downloaded and pending both count toward the keep limit.
		int totalDownloaded = numDownloaded + numPendingDownload;

		/*
		 * now, sort the candidates by relative importance according to the
		 * download order mode; unfinished episodes come before finished ones,
		 * and empty slots go to the end.
		 */

		Arrays.sort(potential, new DownloadOrderComparator(getDownloadOrderMode()));

		/*
		 * download as many new episodes as autoDownload allows; if more are
		 * downloaded after deletes, download up to the number to keep, minus
		 * those already downloaded or downloading.
		 */
		int numToDownload = Math.min(autoDownloadNum, newEpCount);
		if (downloadMoreAfterDelete) {
			numToDownload = Math.max(numToDownload, numToKeep
					- totalDownloaded);
		}
		numToDownload = Math.min(numPotential, numToDownload);
		int numToCancel = Math.max(0, numToDownload + totalDownloaded
				- numToKeep);
		int markedForDownload = 0;
		int markedForDelete = 0;
		/*
		 * next, take the highest priority items, based on above ordering,
		 * up to our download limit and mark them for downloading
		 */
		for (int i = 0; i < numEpisodes && markedForDownload < numToDownload; i++) {
			EpisodeDownloadSortWrapper w = potential[i];
			if (w != null && !w.isDownloaded) {
				toDownload.addElement(w.e);
				w.isDownloaded = true;
				markedForDownload++;
			}
		}
		/*
		 * finally, in reverse order (lowest priority first) drop the least
		 * important episodes if we're over the number we can keep; if we
		 * were otherwise going to download one of these, we just don't
		 * download it.
		 */
		for (int i = numEpisodes - 1; i >= 0 && markedForDelete < numToCancel; i--) {
			EpisodeDownloadSortWrapper w = potential[i];
			if (w != null && w.isDownloaded && !w.e.isPreserved()) {
				markedForDelete++;
				if (!toDownload.removeElement(w.e)) {
					if(w.e.isFinishedListening()) {
						toNormalDelete.addElement(w.e);
					} else {
						toDeleteFileOnly.addElement(w.e);
					}
				}
			}
		}
		/*
		 * download all the items marked above
		 */
		Episode e;
		// Each marked episode is flagged for download and its Download is appended to the queue.
		for (int i = 0; i < toDownload.size(); i++) {
			e = (Episode) toDownload.elementAt(i);
			e.markForDownload(true);
			service.getDownloadQueue().appendDownload(e.getDownload());
		}
		// The three groups are deleted through separate calls with different options; the
		// file-only group passes 3.
		service.getPodcastManager().deleteEpisodes(toCompleteDelete, true, null, false, false);
		service.getPodcastManager().deleteEpisodes(toNormalDelete, false, null, false, true);
		service.getPodcastManager().deleteEpisodes(toDeleteFileOnly, 3, null, false, false);
	}

	/**
	 * Only a complete deletion removes the episode from the queue; in every case the list item is
	 * refreshed and listeners are notified.
	 */
	public void setEpisodeDeleted(Playable e, boolean del, boolean completely) {
		if (completely) {
			episodes.removeItem(e);
		}
		updateItem();
		fireUpdatedEvent();
	}

	/**
	 * Cancels and dequeues any feed download, then tries every episode even after one fails,
	 * because ep.doDelete is evaluated before the && with the running result. Only if all succeed
	 * is the podcast marked deleted, which makes save() a no-op, removed from the store and
	 * reported to the manager. Otherwise the user is alerted and the podcast stays.
	 */
	public boolean doDelete() {
		boolean deleted = true;
		Episode ep;
		if (updateDownload != null) {
			updateDownload.setCancelled();
			service.getDownloadQueue().removeDownload(updateDownload);
		}
		Vector e = episodes.getAll();
		for (int i = e.size() - 1; i >= 0; i--) {
			ep = (Episode) e.elementAt(i);
			deleted = (ep.doDelete(true, false) && deleted);
		}
		if (deleted) {
			isDeleted = true;
			BBDataStoreOS store = service.getPlatform().getDataStore();
			store.deletePodcast(id);
			store.save();
			service.getPodcastManager().podcastDeleted(this);
		} else {
			XScreenManager.doAlert(service,
					"Error deleting one or more of the episodes");
		}
		return deleted;
	}

	/**
	 * Returns, in queue order, episodes that are fully downloaded and not finished.
	 */
	public Vector getReadyEpisodes() {
		Episode e;
		Vector v = episodes.getAll();
		Vector r = new Vector();
		for (int i = 0; i < v.size(); i++) {
			e = (Episode) v.elementAt(i);
			if (e.isDownloadComplete() && !e.isFinishedListening()) {
				r.addElement(e);
			}
		}
		v.removeAllElements();
		return r;
	}

	public Vector getEpisodes() {
		return episodes.getAll();
	}

	/**
	 * Looks for the current thumbnail file first. If it is absent, a thumbnail under the legacy
	 * name is renamed to the current name, so this check can move a file. Any exception reports
	 * false, and both file handles are closed in the finally block.
	 */
	private boolean thumbnailExists() {
		boolean result;
		if (service.getSettings().getThumbnailsDisabled()) {
			result = false;
		} else {
			PFile thumbFile = null;
			PFile legacyThumb = null;
			try {
				thumbFile = service.getPlatform().getFile(
						getThumbnailFilename());
				if (thumbFile.exists()) {
					result = thumbFile.exists();
				} else {
					legacyThumb = service.getPlatform().getFile(
							getLegacyThumbnailFilename());
					if (legacyThumb.exists()) {
						legacyThumb.safeRename(getThumbnailFilename());
						result = true;
					} else {
						result = false;
					}
				}
			} catch (Exception e) {
				result = false;
			} finally {
				Utilities.close(legacyThumb);
				Utilities.close(thumbFile);
			}
		}
		return result;
	}

	/**
	 * Reads the whole file into a buffer, looping because read may return fewer bytes than asked.
	 * An image larger than 400 pixels on its longer side is scaled, compressed to JPEG at quality
	 * 60, written over the truncated file, and returned in that smaller form, so the resize
	 * happens once per file. An exception leaves whatever image was built so far as the result,
	 * possibly the unscaled one or null.
	 */
	public EncodedImageWrapper getThumbnail() {
		EncodedImageWrapper thumbnail;
		if (service.getSettings().getThumbnailsDisabled()) {
			thumbnail = null;
		} else {
			PFile thumbFile = null;
			InputStream is = null;
			OutputStream os = null;
			byte[] img = null;
			int offset = 0;
			int read = -1;
			thumbnail = null;
			int size;
			try {
				thumbFile = service.getPlatform().getFile(
						getThumbnailFilename());
				if (thumbFile.exists() && thumbFile.length() < MAX_THUMB_SIZE) {
					is = thumbFile.openInputStream();
					img = new byte[size = (int) thumbFile.length()];
					while (size - offset > 0 && (read = is.read(img, offset, size - offset)) != -1) {
						offset += read;
					}
					Utilities.close(is);
					if (offset > 0) {
						thumbnail = EncodedImageWrapper.createEncodedImage(img,
								0, size);
						if (Math.max(thumbnail.getHeight(), thumbnail.getWidth()) > MAX_THUMB_DIMENSION) {
							BitmapWrapper newThumb = thumbnail.scaleImage(
									MAX_THUMB_DIMENSION, null, null);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (newThumb.compressToJpeg(THUMB_RESIZE_QUALITY,
									baos)) {
								baos.close();
								thumbFile.truncate(0);
								os = thumbFile.openOutputStream(0);
								byte[] newThumbBytes = baos.toByteArray();
								os.write(newThumbBytes);
								thumbnail = EncodedImageWrapper.createEncodedImage(
									newThumbBytes, 0, newThumbBytes.length);
							}
						}
					}
				}
			} catch (Exception e) {
				img = null;
			} finally {
				img = null;
				Utilities.close(os);
				Utilities.close(is);
				Utilities.close(thumbFile);
			}
		}
		return thumbnail;
	}

	/**
	 * Legacy name: podcast id, a dot, and the extension taken from the thumbnail URL with jpg
	 * passed as the fallback, mapped through the manager's storage path.
	 */
	private String getLegacyThumbnailFilename() {
		String filename = SU.concat(getId(), ".", Utilities.getExtension(getThumbnailUrl(), "jpg"));
		String realName = service.getPodcastManager().getStorageFilename(
				filename);
		return realName;
	}

	/**
	 * Deletes whichever thumbnail file exists and re-arms needThumbnail and thumbnailSet, so the
	 * next update downloads the image again. Nothing changes when no thumbnail exists or
	 * thumbnails are disabled.
	 */
	public void resetThumbnail() {
		if (thumbnailExists()) {
			PFile thumbFile = null;
			PFile legacyThumb = null;
			try {
				thumbFile = service.getPlatform().getFile(
						getThumbnailFilename());
				if (thumbFile.exists()) {
					thumbFile.delete();
				} else {
					legacyThumb = service.getPlatform().getFile(
							getLegacyThumbnailFilename());
					if (legacyThumb.exists()) {
						legacyThumb.delete();
					}
				}
				needThumbnail = true;
				thumbnailSet = false;
			} catch (Exception e) {
				// ignore
			} finally {
				Utilities.close(thumbFile);
				Utilities.close(legacyThumb);
			}
		}
	}

	/**
	 * For id 12 this is PT_T_12.dat before the manager maps it to a storage path; the id must be
	 * assigned, so call after save().
	 */
	private String getThumbnailFilename() {
		String filename = SU.concat("PT_T_", getId(), ".dat");
		String realName = service.getPodcastManager().getStorageFilename(
				filename);
		return realName;
	}

	/**
	 * A podcast with no thumbnail URL keeps needThumbnail true, so each later update tries again.
	 * An existing thumbnailDownload object is reused, and prepending puts the thumbnail ahead of
	 * queued downloads.
	 */
	private void startThumbnailDownload() {
		if (needThumbnail) {
			if (service.getSettings().getThumbnailsDisabled()) {
				needThumbnail = false;
			} else if (thumbnailExists()) {
				needThumbnail = false;
			} else {
				if (thumbnailDownload == null) {
					String u = getThumbnailUrl();
					if (u != null && u.length() > 0) {
						thumbnailDownload = new Download(service, u.trim(),
								getThumbnailFilename(), this);
					}
				}
				if (thumbnailDownload != null) {
					service.getDownloadQueue().prependDownload(
							thumbnailDownload);
					needThumbnail = false;
				}
			}
		}
	}

	public Download getDownload() {
		return updateDownload;
	}

	public void update(boolean force) {
		update(force, false);
	}

	/**
	 * perform an update on this podcast. If force is set, we run the download
	 * even if we're not sure that it is really time. if resort is set, we force
	 * a resort of all episodes after the update
	 */

	public synchronized void update(boolean force, boolean resort) {
		if (this != service.getPodcastManager().getDefaultPodcast()) {
			if(force || needsUpdate()) {
				startThumbnailDownload();
				Download newDl = new Download(service, data.url, true, this);
				if (getImpersonateItunes()) {
					newDl.setUserAgent(Download.ITUNES_USER_AGENT);
				}
				attachCredentials(newDl);
				if (!newDl.equals(updateDownload)) {
					if (updateDownload != null) {
						updateDownload.setCancelled();
					}
					updateDownload = newDl;
				}
				service.getDownloadQueue().prependDownload(updateDownload);
				if (resort) {
					sortAfterUpdate = true;
				}
			}
		}
	}
	
	/**
	 * Both fields must be non-null; they are trimmed and set only if at least one is non-empty.
	 */
	public void attachCredentials(Download d) {
		if (data.userId != null && data.password != null) {
			String u = data.userId.trim();
			String p = data.password.trim();
			if (u.length() > 0 || p.length() > 0) {
				d.setUsername(u);
				d.setPassword(p);
			}
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Assigns an id on first save, then rebuilds episodeIds from the queue. It skips really
	 * deleted episodes and renumbers the rest 0, 1, 2... while saving each. An existing podcast
	 * redraws its list item; a new one is reported to the manager instead.
	 */
	public void save() {
		if (!isDeleted) {
			boolean isNew = false;
			if (id == 0) {
				isNew = true;
				id = service.getSettings().getNextPodcastId();
			}
			data.id = id;
			data.episodeIds = new IntVector();
			Vector eps = episodes.getAll();
			int numEps = eps.size();
			Episode e;
			int order = 0;
			for (int i = 0; i < numEps; i++) {
				e = (Episode) eps.elementAt(i);
				if (!e.isReallyDeleted()) {
					e.setOrder(order++);
					e.save();
					data.episodeIds.addElement(e.getId());
				}
			}
			BBDataStoreOS store = service.getPlatform().getDataStore();
			store.setPodcast(data);
			store.save();
			if (!isNew) {
				if (enhancedItem != null) {
					enhancedItem.redraw();
				}
			} else {
				service.getPodcastManager().setPodcastAltered(this);
			}
		}
	}

	/**
	 * Replaces data with the stored bean and appends its episodes to the queue, so it expects a
	 * freshly constructed podcast. Repeated ids are loaded once. Ids whose episode fails to load
	 * are still counted toward the largest id reported to settings, which also considers the
	 * podcast id. Episodes are sorted before queuing; a missing bean or any exception returns
	 * false.
	 */
	public boolean load(int id) {
		int maxId = id;
		this.id = id;
		boolean result = false;
		BBDataStoreOS store = service.getPlatform().getDataStore();
		PodcastBeanV3 bean = store.getPodcast(this.id);
		if (bean != null) {
			try {
				data = null;
				data = bean;
				if (bean.episodeIds == null) {
					bean.episodeIds = new IntVector();
				}
				Episode e;
				IntSet loaded = new IntSet();
				int i;
				int episodeCount = bean.episodeIds.size();
				SimpleSortingVector v = new SimpleSortingVector();
				int episodeId;
				for (i = 0; i < episodeCount; i++) {
					e = new Episode(this);
					episodeId = bean.episodeIds.elementAt(i);
					if (!loaded.containsElement(episodeId)) {
						if (e.load(episodeId)) {
							v.addElement(e);
						}
						if (episodeId > maxId) {
							maxId = episodeId;
						}
						loaded.addElement(episodeId);
					}
				}
				service.getSettings().notifyOfMaxId(maxId);
				v.setSortComparator(Episode.getComparator());
				v.reSort();
				int count = v.size();
				for (i = 0; i < count; i++) {
					episodes.push(v.elementAt(i));
				}
				v.removeAllElements();
				result = true;
			} catch (Exception e) {
				// IGNORE
			}
		}
		return result;
	}

	/**
	 * get the time of day when an update will happen give as milliseconds from
	 * midnight
	 */
	private long getUpdateTime() {
		// The field counts five-minute steps after midnight: a stored 78 gives 78 * 300,000 =
		// 23,400,000 ms, which is 06:30.
		int rval = Utilities.getBitsInLong(data.flags1, FLAG_POS_UPDATE_TIME,
				FLAG_BITS_UPDATE_TIME);
		return rval * 5 * 60 * 1000L;
	}

	/**
	 * Truncates to a five-minute step: 06:32, which is 23,520,000 ms, stores 78 and reads back as
	 * 06:30.
	 */
	public void setUpdateTime(long millisAfterMidnight) {
		int val = (int) (millisAfterMidnight / (5 * 60 * 1000));
		data.flags1 = Utilities.setBitsInLong(data.flags1, val,
				FLAG_POS_UPDATE_TIME, FLAG_BITS_UPDATE_TIME);
	}

	public void setViewPriority(int priority) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, priority,
				FLAG_POS_VIEW_PRIORITY, FLAG_BITS_VIEW_PRIORITY);
	}

	/**
	 * A stored 0 reads as 15, matching the constructor default used for playback priority; the
	 * five-bit field holds 0 to 31.
	 */
	public int getViewPriority() {
		int rval = Utilities.getBitsInLong(data.flags1, FLAG_POS_VIEW_PRIORITY,
				FLAG_BITS_VIEW_PRIORITY);
		return (rval == 0 ? 15 : rval);
	}

	public void setPlaybackPriority(int priority) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, priority,
				FLAG_POS_PLAYBACK_PRIORITY, FLAG_BITS_PLAYBACK_PRIORITY);
	}

	public int getPlaybackPriority() {
		int rval = Utilities.getBitsInLong(data.flags1,
				FLAG_POS_PLAYBACK_PRIORITY, FLAG_BITS_PLAYBACK_PRIORITY);
		return (rval == 0 ? 15 : rval);
	}

	/**
	 * The flag sits at bit 32, above the int range, which is why the position is a long constant.
	 */
	public boolean getImpersonateItunes() {
		return (Utilities.getBitsInLong(data.flags1, FLAG_POS_IMPERS_ITUNES,
				FLAG_BITS_IMPERS_ITUNES) == 1);
	}

	public void setImpersonateItunes(boolean val) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, (val ? 1 : 0),
				FLAG_POS_IMPERS_ITUNES, FLAG_BITS_IMPERS_ITUNES);
	}

	public boolean getDownloadMoreAfterDelete() {
		return (Utilities.getBitsInLong(data.flags1,
				FLAG_POS_DOWNLOAD_MORE_AFTER_DELETE,
				FLAG_BITS_DOWNLOAD_MORE_AFTER_DELETE) == 1);
	}

	public void setDownloadMoreAfterDelete(boolean val) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, (val ? 1 : 0),
				FLAG_POS_DOWNLOAD_MORE_AFTER_DELETE,
				FLAG_BITS_DOWNLOAD_MORE_AFTER_DELETE);
	}

	public boolean getDeleteAfterListening() {
		return (Utilities.getBitsInLong(data.flags1,
				FLAG_POS_DELETE_AFTER_LISTENING,
				FLAG_BITS_DELETE_AFTER_LISTENING) == 1);
	}

	public void setDeleteAfterListening(boolean val) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, (val ? 1 : 0),
				FLAG_POS_DELETE_AFTER_LISTENING,
				FLAG_BITS_DELETE_AFTER_LISTENING);
	}

	public int getDuplicateMatchMode() {
		return (Utilities.getBitsInLong(data.flags1, FLAG_POS_DUPLICATE_MATCH,
				FLAG_BITS_DUPLICATE_MATCH));
	}

	public void setDuplicateMatchMode(int mode) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, mode,
				FLAG_POS_DUPLICATE_MATCH, FLAG_BITS_DUPLICATE_MATCH);
	}

	public Vector getAutoAddToPlaylists() {
		Vector v = new Vector();
		// With no stored list, the single auto-playlist flag decides, and only the default
		// playlist can result. A list holding that result is created in its place.
		if (data.playlistDestination == null) {
			data.playlistDestination = new IntVector();
			if (getAutoAddToPlaylist()) {
				Playlist p = service.getPodcastManager().getDefaultPlaylist();
				if (p != null) {
					v.addElement(p);
					data.playlistDestination.addElement(p.getId());
				}
			}
		} else {
			// Stored ids are read last to first while setAutoAddToPlaylists stores them reversed,
			// so setting [A, B] stores [B, A] and reads back [A, B]. Ids with no playlist are
			// skipped.
			for (int i = data.playlistDestination.size() - 1; i >= 0; i--) {
				Playlist p = service.getPodcastManager().getPlaylist(
						data.playlistDestination.elementAt(i));
				if (p != null) {
					v.addElement(p);
				}
			}
		}
		return v;
	}

	/**
	 * Clears the stored list in place, or creates it, then records ids last to first.
	 */
	public void setAutoAddToPlaylists(Vector v) {
		if (data.playlistDestination != null) {
			data.playlistDestination.removeAllElements();
		} else {
			data.playlistDestination = new IntVector();
		}
		for (int i = v.size() - 1; i >= 0; i--) {
			data.playlistDestination.addElement(((Playlist) v.elementAt(i))
					.getId());
		}
	}

	private boolean getAutoAddToPlaylist() {
		int rval = Utilities.getBitsInLong(data.flags1,
				FLAG_POS_AUTO_PLAYLIST, FLAG_BITS_AUTO_PLAYLIST);
		return (rval == 1);
	}

	public int getUpdateDayOfWeek() {
		int rval = Utilities.getBitsInLong(data.flags1,
				FLAG_POS_UPDATE_DAY_OF_WEEK, FLAG_BITS_UPDATE_DAY_OF_WEEK);
		// A stored 0 reads as 1, Calendar.SUNDAY; the three-bit field cannot hold values above 7,
		// Calendar.SATURDAY.
		return (rval == 0 ? 1 : rval);
	}

	public void setUpdateDayOfWeek(int day) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, day,
				FLAG_POS_UPDATE_DAY_OF_WEEK, FLAG_BITS_UPDATE_DAY_OF_WEEK);
	}

	public int getDownloadOrderMode() {
		int rval = Utilities.getBitsInLong(data.flags1,
				FLAG_POS_DOWNLOAD_ORDER_MODE, FLAG_BITS_DOWNLOAD_ORDER_MODE);
		return (int) rval;
	}

	public void setDownloadOrderMode(int mode) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, mode,
				FLAG_POS_DOWNLOAD_ORDER_MODE,
				FLAG_BITS_DOWNLOAD_ORDER_MODE);
	}

	public int getViewMode() {
		int rval = Utilities.getBitsInLong(data.flags1, FLAG_POS_VIEW_MODE,
				FLAG_BITS_VIEW_MODE);
		return (int) rval;
	}

	public void setViewMode(int mode) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, mode,
				FLAG_POS_VIEW_MODE, FLAG_BITS_VIEW_MODE);
	}

	public int getSortMode() {
		int rval = Utilities.getBitsInLong(data.flags1, FLAG_POS_VIEW_SORT,
				FLAG_BITS_VIEW_SORT);
		return (int) rval;
	}

	public void setSortMode(int mode) {
		data.flags1 = Utilities.setBitsInLong(data.flags1, mode,
				FLAG_POS_VIEW_SORT, FLAG_BITS_VIEW_SORT);
	}

	public String getUrl() {
		return data.url;
	}

	public void setUrl(String value) {
		data.url = value;
	}

	public void setNumToKeep(int toKeep) {
		data.toKeep = toKeep;
	}

	public int getNumToKeep() {
		return data.toKeep;
	}

	/**
	 * Podcasts are equal if they share an id or a url.
	 */
	public boolean equals(Object o) {
		// An id or url match is enough, so two unsaved podcasts with id 0 compare equal, and
		// addMany relies on this through hasPodcast.
		boolean result;
		if (o instanceof Podcast) {
			Podcast p = (Podcast) o;
			result = (p.id == id || StringUtilities.strEqual(p.data.url,
					data.url));
		} else {
			result = false;
		}
		return result;
	}

	public void downloadStarted(Download download) {
	}

	public String getThumbnailUrl() {
		return data.thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		data.thumbnailUrl = thumbnailUrl;
	}

	public String getDescription() {
		return data.description;
	}

	public void setDescription(String description) {
		data.description = description;
	}

	public void setName(String name) {
		// Only an actual change refreshes the list item and marks the podcast altered.
		if (!StringUtilities.strEqual(name, data.name)) {
			data.name = name;
			updateItem();
			service.getPodcastManager().setPodcastAltered(this);
		}
	}

	/**
	 * Created on first request; the advanced-display and thumbnail options are read once at
	 * creation.
	 */
	public EnhancedItemBase getEnhancedListElement() {
		if (enhancedItem == null) {
			enhancedItem = new MediaContainerItem(service.getSettings()
					.getAdvancedDisplay(), !service.getSettings()
					.getThumbnailsDisabled(), this);
			updateItem();
		}
		return enhancedItem;
	}

	/**
	 * Adds into counts without zeroing them, so callers pass a zeroed array of at least five
	 * slots. Slots are 0 downloaded and unplayed, 1 finished, 2 partly played, 3 downloading, 4
	 * not downloading; deleted episodes are skipped. Also refreshes the epsLeftToPlay cache.
	 */
	public void getCounts(int[] counts) {
		Vector eps = episodes.getAll();
		for (int i = eps.size() - 1; i >= 0; i--) {
			Episode e = (Episode) eps.elementAt(i);
			if(!e.isDeleted()) {
				if (e.isDownloadComplete()) {
					if (e.getListenedPercent() == 0) {
						counts[0]++; // new and not listenned to
					} else if (e.isFinishedListening()) {
						counts[1]++; // finished listenned to
					} else {
						counts[2]++; // partially listenned to
					}
				} else if (e.willDownload()) {
					counts[3]++;// willDownload
				} else {
					counts[4]++;// will not Download
				}
			}
		}
		epsLeftToPlay = counts[2] + counts[0];
	}

	public int[] getCounts() {
		int[] counts = new int[5];
		getCounts(counts);
		return counts;
	}

	/**
	 * Counts only on first use; afterwards the value is refreshed only by later getCounts calls.
	 */
	public int getNumEpisodesLeftToPlay() {
		if(epsLeftToPlay == -1) {
			getCounts();
		}
		return epsLeftToPlay;
	}
	
	public int getEpisodeCount() {
		return episodes.size();
	}

	/**
	 * Fires the podcast list event when episodes left to play is now 0, or has just moved away
	 * from 0 (0 to 3 fires, 3 to 0 fires, 3 to 2 does not). The thumbnail is loaded only once per
	 * thumbnailSet cycle and only while storage is available. The playing and last-played marks
	 * follow the settings' last played episode.
	 */
	public void updateItem() {
		if (enhancedItem != null) {
			enhancedItem.setTitle(getDisplayTitle());
			int prevLeftToPlay = epsLeftToPlay;
			int[] counts = getCounts();
			if((prevLeftToPlay != epsLeftToPlay && prevLeftToPlay == 0) || epsLeftToPlay == 0) {
				service.getPodcastManager().firePodcastListUpdatedEvent();				
			}
			enhancedItem.setNumNew(counts[0]);
			enhancedItem.setNumFinished(counts[1]);
			enhancedItem.setNumPartial(counts[2]);
			enhancedItem.setNumDownloading(counts[3]);
			enhancedItem.setNumWontDownload(counts[4]);
			if (!thumbnailSet && service.isStorageAvailable()) {
				if (thumbnailExists()) {
					EncodedImageWrapper img = getThumbnail();
					enhancedItem.setThumbImage(img);
				} else {
					enhancedItem.setThumbImage(null);
				}
				thumbnailSet = true;
			}
			Playable e = service.getSettings().getLastPlayed();
			if (e instanceof Episode && ((Episode) e).getPodcast().equals(this)) {
				if (e.isPlaying()) {
					enhancedItem.setPlaying(true);
					enhancedItem.setLastPlayed(true);
				} else {
					enhancedItem.setPlaying(false);
					enhancedItem.setLastPlayed(true);
				}
			} else {
				enhancedItem.setPlaying(false);
				enhancedItem.setLastPlayed(false);
			}
			enhancedItem.redraw();
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Return a comparator that should be used for sorting the list of podcasts,
	 * by view priority and then by title.
	 * 
	 * @return Comparator
	 */
	public static Comparator getComparator() {
		return new Comparator() {
			// Sorts by ascending view priority, then title ignoring case; a non-Podcast argument
			// counts as priority 0 with a null title.
			public int compare(Object o1, Object o2) {
				int i1 = 0;
				int i2 = 0;
				String s1 = null;
				String s2 = null;
				if (o1 instanceof Podcast) {
					Podcast p1 = (Podcast) o1;
					i1 = p1.getViewPriority();
					s1 = p1.getDisplayTitle();
				}
				if (o2 instanceof Podcast) {
					Podcast p2 = (Podcast) o2;
					i2 = p2.getViewPriority();
					s2 = p2.getDisplayTitle();
				}
				return (i1 < i2 ? -1
						: (i1 > i2 ? 1 : StringUtilities.compareToIgnoreCase(s1,
								s2)));
			}
		};
	}

	public long getLastNewEpisodeTime() {
		return lastNewEpisodeTime;
	}

	public void downloadManagerChangedState() {
	}

	public void setUsername(String username) {
		data.userId = username;
	}

	public void setPassword(String password) {
		data.password = password;
	}

	public String getUsername() {
		return data.userId;
	}

	public String getPassword() {
		return data.password;
	}

	public String getTitle() {
		return getDisplayTitle();
	}

	public String getDisplayTitle() {
		// Falls back to the feed URL while the name is null or empty.
		return ((data.name == null || "".equals(data.name)) ? data.url : data.name);
	}

	/**
	 * @return the autoDownload
	 */
	public int getAutoDownloadNum() {
		return data.autoDownload;
	}

	/**
	 * @param num
	 *            the autoDownload to set
	 */
	public void setAutoDownloadNum(int num) {
		data.autoDownload = num;
	}

	/**
	 * @return the updateInterval
	 */
	public long getUpdateInterval() {
		return data.updateInterval;
	}

	/**
	 * @param interval
	 *            the updateInterval to set
	 */
	public void setUpdateInterval(long interval) {
		data.updateInterval = interval;
	}

	/**
	 * Without deleted episodes, counts the non-deleted episodes ahead of the match, and returns 0
	 * when none matches. With deleted episodes, returns the order stored at the last save.
	 */
	public int getIndex(Episode episode, boolean includeDeleted) {
		int count;
		if (!includeDeleted) {
			Vector eps = episodes.getAll();
			int size = eps.size();
			Episode iep;
			for (int i = count = 0; i < size; i++) {
				iep = (Episode) eps.elementAt(i);
				if (iep.equals(episode)) {
					return count;
				} else if (!iep.isDeleted()) {
					count += 1;
				}
			}
			count = 0; // not found
		} else {
			count = episode.getOrder();
		}
		return count;
	}

	/**
	 * Never aborts a download, whatever the content type.
	 */
	public boolean abortDownload(Download d, String contentType, HttpRequest req) {
		return false;
	}

	public String getHumanDescription() {
		return SU.concat("Update of ", getDisplayTitle());
	}

	public void everythingChanged(Playable e) {
		updateItem();
		fireUpdatedEvent();
	}

	public void positionChanged(Playable e) {
	}

	/**
	 * Normalizes through parseTags before joining with commas; a result with no tags is stored as
	 * the null marker.
	 */
	public void setTags(String tags) {
		String s = Utilities.join(parseTags(tags), Podcast.TAG_SEPARATOR);
		setObjectSettingFromIntHash(FUTURE_KEY_TAGS, (s.length() == 0 ? null
				: s));
	}

	public String getTags() {
		return getStringSettingFromIntHash(FUTURE_KEY_TAGS);
	}

	/**
	 * Splits on commas, trims each tag and drops empty ones, so " a, ,b " gives [a, b]; null gives
	 * an empty array.
	 */
	public static String[] parseTags(String tags) {
		String[] rTags;
		if (tags != null) {
			Vector v = Utilities.splitOnChar(tags, Podcast.TAG_SEPARATOR);
			for (int i = v.size() - 1; i >= 0; i--) {
				String tag = (String) v.elementAt(i);
				tag = tag.trim();
				if (tag.length() > 0) {
					v.setElementAt(tag, i);
				} else {
					v.removeElementAt(i);
				}
			}
			rTags = new String[v.size()];
			v.copyInto(rTags);
		} else {
			rTags = new String[0];
		}
		return rTags;
	}

}
