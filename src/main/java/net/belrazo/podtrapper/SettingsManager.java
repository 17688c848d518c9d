/*
 * Reads and writes the app's user preferences in the platform data store, naming each preference
 * by a small integer key. Each public getter hands a default to a private typed helper that reads
 * the store. Each setter writes through a helper that saves the store right away, so every change
 * is persisted on its own. A few settings fall back on an older setting when their own key is
 * unset, and the downloader and help-dialog settings pack several switches into one long bit mask.
 * The last played item, the folder shortcuts and the continuous output mode are kept in fields
 * after the first read; mapKey pairs some integer keys with string keys.
 */
package net.belrazo.podtrapper;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Folder;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreen;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.rim.device.api.crypto.RandomSource;
import net.rim.device.api.util.SimpleSortingVector;

/**
 * Holds no settings values itself apart from a few caches; every call fetches the data store
 * through the service again, so it always works on whatever store the platform currently returns.
 */
public class SettingsManager {
	
	/**
	 * Each integer key names one stored value, so every constant here must stay distinct. The
	 * numbers are not in order, so pick an unused number for a new key; a reused number would make
	 * two settings read and write the same slot.
	 */
	private static final int INT_KEY_LAST_PLAYED = 2;
	private static final int INT_KEY_VOLUME = 3;
	private static final int INT_KEY_NEXT_ID = 4;
	private static final int INT_KEY_WIFI_ENABLED = 6;
	private static final int INT_KEY_OTA_ENABLED = 7;
	private static final int INT_KEY_SHOW_IN_BBMP = 23;
	private static final int INT_KEY_RUN_ON_START = 11;
	private static final int INT_KEY_VIEW_ORDER = 12;
	private static final int INT_KEY_DEFAULT_VIEW = 13;
	private static final int INT_KEY_DOWNLOADS_ENABLED = 5;
	private static final int INT_KEY_AUDIO_PATH = 17; 
	private static final int INT_KEY_DESKTOP_ENABLED = 8;
	private static final int INT_KEY_CHUNKING_ENABLED = 19;
	private static final int INT_KEY_CHUNK_SIZES = 18;
	private static final int INT_KEY_EMAIL_ADDR = 22;
	private static final int INT_KEY_ONLY_DL_CHARGING = 10;
	private static final int INT_KEY_AUTO_DOWNLOAD_NUM = 9;
	private static final int INT_KEY_AUTO_MORE = 14;
	private static final int INT_KEY_AUTO_STOP = 75;
	private static final int INT_KEY_AUTO_RESUME = 81;
	private static final int INT_KEY_AUTO_STOP_TIME = 82;
	private static final int INT_KEY_PLAYBACK_SPEED = 83;
	private static final int INT_KEY_ALLOW_ROAMING = 76;
	private static final int INT_KEY_ALLOW_VERSION_CHECK = 16;
	private static final int INT_KEY_ALLOW_USAGE = 49;
	private static final int INT_KEY_CATEGORIES_RETRIEVED = 20;
	private static final int INT_KEY_CATEGORIES_FINISHED = 21;
	private static final int INT_KEY_VERSION_CHECK_TIME = 15;
	private static final int INT_KEY_FREE_SPACE = 28;
	private static final int INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS = 24;
	private static final int INT_KEY_TO_DELETE = 46;
	private static final int INT_KEY_ANON_ID = 48;
	private static final int INT_KEY_GOOGLE_READER_ID = 47;
	private static final int INT_KEY_FF_LITTLE = 54;
	private static final int INT_KEY_FF_LOTS = 55;
	private static final int INT_KEY_RW_LITTLE = 52;
	private static final int INT_KEY_RW_LOTS = 53;
	private static final int INT_KEY_FF_END = 59;
	private static final int INT_KEY_MIN_FONT_SIZE = 51;
	private static final int INT_KEY_EXIT_NO_ASK = 50;
	private static final int INT_KEY_PLAYPAUSE_BRING_TO_FRONT = 33;

	/**
	 * Bit values inside the downloader enablement mask. A set bit means that transport is
	 * disabled, so a stored mask of 0 (the default) enables all five. For example, a mask of 10 is
	 * TCP (2) plus WAP2 (8), so those two are off and BIS, MDS and USB are on.
	 */
	private static final long DOWNLOAD_ENABLEMENT_BIS = 1;
	private static final long DOWNLOAD_ENABLEMENT_TCP = 2;
	private static final long DOWNLOAD_ENABLEMENT_MDS = 4;
	private static final long DOWNLOAD_ENABLEMENT_WAP2 = 8;
	private static final long DOWNLOAD_ENABLEMENT_USB = 32;

	
	private static final int INT_KEY_HELP_DIALOGS = 27;
	
	private static final int INT_KEY_NEW_STORAGE_PATH = 26;
	private static final int INT_KEY_DELETE_ON_FINISH = 25;
	
	private static final int INT_KEY_THUMBNAILS_DISABLED = 29;
	private static final int INT_KEY_PLAYLIST = 30;
	private static final int INT_KEY_PLAYLIST_AUTOSORT = 31;
	private static final int INT_KEY_PLAYLIST_SORT_SETTINGS = 32;
	private static final int INT_KEY_DELETE_CONFIRMATION = 34;
	
	private static final int INT_KEY_MAX_FEED_SIZE = 35;
	private static final int INT_KEY_KB_SPK_LOCK = 36;
	private static final int INT_KEY_KB_CV1_LOCK = 37;
	private static final int INT_KEY_KB_CV2_LOCK = 38;
	private static final int INT_KEY_KB_SPK_FG = 39;
	private static final int INT_KEY_KB_CV1_FG = 40;
	private static final int INT_KEY_KB_CV2_FG = 41;
	private static final int INT_KEY_KB_SPK_BG = 42;
	private static final int INT_KEY_KB_CV1_BG = 43;
	private static final int INT_KEY_KB_CV2_BG = 44;
	
	private static final int INT_KEY_ACTIVE_PLAYLIST_ID = 45;
	
	private static final int INT_KEY_MAIN_VIEW_MODE = 62;
	private static final int INT_KEY_INSTALLED_VERSION = 61;
	private static final int INT_KEY_CONTINUOUS_OUTPUT = 60;
	private static final int INT_KEY_PAUSE_DL_LISTENING = 56;
	
	private static final int INT_KEY_UNPAUSE_SEEK = 63;
	private static final int INT_KEY_PAUSE_VID_ON_HIDE = 58;
	private static final int INT_KEY_ADVANCED_DISPLAY = 57;
	
	private static final int INT_KEY_BATTERY_LOW_LEVEL = 64;
	private static final int INT_KEY_BUFFER_PLAYBACK = 67;
	private static final int INT_KEY_APP_VERSION = 66;
	private static final int INT_KEY_DISPLAY_PERMISSIONS_DIALOG = 65;
	
	
	private static final int INT_KEY_UPDATE_CHECK_BETA = 72;
	private static final int INT_KEY_DESKTOP_DOWNLOAD_WHAT = 68;
	private static final int INT_KEY_WIFI_DOWNLOAD_WHAT = 69;
	private static final int INT_KEY_OTA_DOWNLOAD_WHAT = 70;
	private static final int INT_KEY_FOLDER_SHORTCUT_LIST = 71;
	private static final int INT_KEY_NEW_DELETE_CONFIRMATION = 73;
	private static final int INT_KEY_RECYCLE_BIN_STRING = 74;
	private static final int INT_KEY_STORAGE_PATH = 1;
	

	private static final int INT_KEY_ANDROID_CAMERA_BUTTON_PLAY_PAUSE = 79;
	private static final int INT_KEY_ANDROID_POWER_PLAY_PAUSE = 80;

	private static final int INT_KEY_CAR_MODE = 78;
	
	private static final int INT_KEY_IGNORE_AUDIO_FOCUS = 84;
	private static final int INT_KEY_SLEEP_TIMER_SINGLE_FILE = 85;
	private static final int INT_KEY_BLUETOOTH_CONTROL_COMPENSATION = 77;
	
	/**
	 * The download-what getters below default to 3, which numerically equals these two values ORed
	 * together, or to 0.
	 */
	public static final int DOWNLOAD_WHAT_UPDATES = 1;
	public static final int DOWNLOAD_WHAT_EPISODES = 2;
	
	// Legacy string keys, used by mapKey to translate the integer keys
	private static String KEY_STORAGE_PATH = getSettingsPrefix() + "/a";
	/**
	 * Each string key is the prefix from getSettingsPrefix followed by a letter, so this one is
	 * "/s/b". Calling that static method while static fields are initialised works because it only
	 * returns a literal.
	 */
	private static String KEY_LAST_PLAYED = getSettingsPrefix() + "/b";
	private static String KEY_VOLUME = getSettingsPrefix() + "/c";
	private static String KEY_NEXT_ID = getSettingsPrefix() + "/d";
	private static String KEY_DOWNLOADS_ENABLED = getSettingsPrefix() + "/e";
	private static String KEY_WIFI_ENABLED = getSettingsPrefix() + "/f";
	private static String KEY_OTA_ENABLED = getSettingsPrefix() + "/g";
	private static String KEY_DESKTOP_ENABLED = getSettingsPrefix() + "/h";
	private static String KEY_AUTO_DOWNLOAD_NUM = getSettingsPrefix() + "/i";
	private static String KEY_ONLY_DL_CHARGING = getSettingsPrefix() + "/j";
	private static String KEY_RUN_ON_START = getSettingsPrefix() + "/k";
	private static String KEY_VIEW_ORDER = getSettingsPrefix() + "/l";
	private static String KEY_DEFAULT_VIEW = getSettingsPrefix() + "/m";
	private static String KEY_AUTO_MORE = getSettingsPrefix() + "/n";
	private static String KEY_VERSION_CHECK_TIME = getSettingsPrefix() + "/o";
	private static String KEY_ALLOW_VERSION_CHECK = getSettingsPrefix() + "/p";
	private static String KEY_AUDIO_PATH = getSettingsPrefix() + "/q";
	private static String KEY_CHUNK_SIZES = getSettingsPrefix() + "/r";
	private static String KEY_CHUNKING_ENABLED = getSettingsPrefix() + "/s";
	private static String KEY_CATEGORIES_RETRIEVED = getSettingsPrefix() + "/t";
	private static String KEY_CATEGORIES_FINISHED = getSettingsPrefix() + "/u";
	private static String KEY_EMAIL_ADDR = getSettingsPrefix() + "/v";
	private static String KEY_SHOW_IN_BBMP = getSettingsPrefix() + "/w";
	private static String KEY_DOWNLOADER_ENABLEMENT_FLAGS = getSettingsPrefix() + "/x";
	private static String KEY_DELETE_ON_FINISH = getSettingsPrefix() + "/y";
	private static String KEY_NEW_STORAGE_PATH = getSettingsPrefix() + "/z";
	private static String KEY_HELP_DIALOGS = getSettingsPrefix() + "/A";
	private static String KEY_FREE_SPACE = getSettingsPrefix() + "/B";
	private static String KEY_THUMBNAILS_DISABLED = getSettingsPrefix() + "/C";
	private static String KEY_PLAYLIST = getSettingsPrefix() + "/D";
	private static String KEY_PLAYLIST_AUTOSORT = getSettingsPrefix() + "/E";
	private static String KEY_PLAYLIST_SORT_SETTINGS = getSettingsPrefix() + "/F";
	private static String KEY_PLAYPAUSE_BRING_TO_FRONT = getSettingsPrefix() + "/G";
	private static String KEY_DELETE_CONFIRMATION = getSettingsPrefix() + "/H";
	private static String KEY_MAX_FEED_SIZE = getSettingsPrefix() + "/I";
	
	/**
	 * Directory name appended to the external storage path when getStoragePath has to create a
	 * default location.
	 */
	private static String DEFAULT_PODCAST_DIR = "podtrapper";
	private PodcatcherService service;
	int nextPodcastId = 0;
	/**
	 * Sorted cache of folder shortcuts; null until the first getFolderShortcuts call builds it
	 * from the stored string.
	 */
	private SimpleSortingVector shortcuts = null;
	
	/**
	 * The old playlist and the folder shortcut list are both stored as one string whose entries
	 * are joined and split on this character.
	 */
	private static final char PLAYLIST_SEPERATOR = '|';
	
	/**
	 * Does not touch the store, so nothing is read until the first getter or setter runs.
	 */
	public SettingsManager(PodcatcherService service) {
		this.service = service;
	}
	
	public boolean getSleepTimerSingleFile() {
		return getSettingBoolean(INT_KEY_SLEEP_TIMER_SINGLE_FILE, false);
	}
	
	public void setSleepTimerSingleFile(boolean val) {
		setSettingBoolean(INT_KEY_SLEEP_TIMER_SINGLE_FILE, val);
	}

	public boolean getIgnoreAudioFocus() {
		return getSettingBoolean(INT_KEY_IGNORE_AUDIO_FOCUS, false);
	}
	
	public void setIgnoreAudioFocus(boolean val) {
		setSettingBoolean(INT_KEY_IGNORE_AUDIO_FOCUS, val);
	}
	

	/**
	 * Speed is a percentage, so the default of 100 means normal speed.
	 */
	public int getPlaybackSpeed() {
		return getSettingInt(INT_KEY_PLAYBACK_SPEED, 100);
	}
	
	public void setPlaybackSpeed(int percent) {
		setSettingInt(INT_KEY_PLAYBACK_SPEED, percent);
	}
	
	public boolean getAutoResume() {
		return getSettingBoolean(INT_KEY_AUTO_RESUME, true);
	}
	
	public void setAutoResume(boolean val) {
		setSettingBoolean(INT_KEY_AUTO_RESUME, val);
	}
	
	public int getAutoStopTime() {
		// While no stop time is stored, the default comes from the older auto-stop switch: true
		// gives 5*60*60*1000 = 18,000,000 ms (five hours), false gives Integer.MAX_VALUE. Once a
		// time has been stored, the old switch no longer affects the result.
		return getSettingInt(INT_KEY_AUTO_STOP_TIME, getAutoStop() ? 5*60*60*1000 : Integer.MAX_VALUE);
	}
	
	public void setAutoStopTime(int millis) {
		setSettingInt(INT_KEY_AUTO_STOP_TIME, millis);
	}
	
	public boolean getAndroidPowerPlayPause() {
		return getSettingBoolean(INT_KEY_ANDROID_POWER_PLAY_PAUSE, false);
	}
	
	public void setAndroidPowerPlayPause(boolean val) {
		setSettingBoolean(INT_KEY_ANDROID_POWER_PLAY_PAUSE, val);
	}
	
	public boolean getAndroidCameraPlayPause() {
		return getSettingBoolean(INT_KEY_ANDROID_CAMERA_BUTTON_PLAY_PAUSE, false);
	}
	public void setAndroidCameraPlayPause(boolean val) {
		setSettingBoolean(INT_KEY_ANDROID_CAMERA_BUTTON_PLAY_PAUSE, val);
	}
	

	public boolean getCarMode() {
		return getSettingBoolean(INT_KEY_CAR_MODE, false);
	}
	
	public void setCarMode(boolean val) {
		setSettingBoolean(INT_KEY_CAR_MODE, val);
	}
	
	public boolean getBluetoothCompensation() {
		return getSettingBoolean(INT_KEY_BLUETOOTH_CONTROL_COMPENSATION, false);
	}
	
	public void setBluetoothCompensation(boolean val) {
		setSettingBoolean(INT_KEY_BLUETOOTH_CONTROL_COMPENSATION, val);
	}

	public boolean getAllowRoaming() {
		return getSettingBoolean(INT_KEY_ALLOW_ROAMING, false);
	}
	
	public void setAllowRoaming(boolean val) {
		setSettingBoolean(INT_KEY_ALLOW_ROAMING, val);
	}

	/**
	 * Read here only to choose the default for getAutoStopTime.
	 */
	private boolean getAutoStop() {
		return getSettingBoolean(INT_KEY_AUTO_STOP, true);
	}
	
	private void setAutoStop(boolean val) {
		setSettingBoolean(INT_KEY_AUTO_STOP, val);
	}
	
	public boolean getUpdateCheckBeta() {
		return getSettingBoolean(INT_KEY_UPDATE_CHECK_BETA, false);
	}
	
	public void setUpdateCheckBeta(boolean val) {
		setSettingBoolean(INT_KEY_UPDATE_CHECK_BETA, val);
	}

	public String getAppVersion() {
		// Returns "0.0.0" until a version has been stored.
		return getSettingString(INT_KEY_APP_VERSION, "0.0.0");
	}

	public void setAppVersion(String version) {
		setSettingString(INT_KEY_APP_VERSION, version);
	}

	public boolean getBufferPlayback() {
		return getSettingBoolean(INT_KEY_BUFFER_PLAYBACK, false);
	}
	
	public void setBufferPlayback(boolean val) {
		setSettingBoolean(INT_KEY_BUFFER_PLAYBACK, val);
	}

	
	public int getBatteryLowLevel() {
		return getSettingInt(INT_KEY_BATTERY_LOW_LEVEL, 5);
	}
	
	public void setBatteryLowLevel(int lev) {
		setSettingInt(INT_KEY_BATTERY_LOW_LEVEL, lev);
	}
	
	public int getUnpauseSeek() {
		return getSettingInt(INT_KEY_UNPAUSE_SEEK, 0);
	}
	
	public void setUnpauseSeek(int seek) {
		setSettingInt(INT_KEY_UNPAUSE_SEEK, seek);
	}	
	
	public int getMainViewMode() {
		// The default is two view flags ORed together, so callers should test the result bit by
		// bit.
		return getSettingInt(INT_KEY_MAIN_VIEW_MODE, PodcatcherMainScreen.VIEW_ALL | PodcatcherMainScreen.VIEW_IN_GROUPS);
	}
	
	public void setMainViewMode(int mode) {
		setSettingInt(INT_KEY_MAIN_VIEW_MODE, mode);
	}

	public int getDataVersion() {
		return getSettingInt(INT_KEY_INSTALLED_VERSION, 0);
	}
	
	public void setDataVersion(int version) {
		setSettingInt(INT_KEY_INSTALLED_VERSION, version);
	}
	
	// -34879823 marks the cache as not yet loaded
	private static int continuousOutputModeCache = -34879823;
	/**
	 * The first call reads the store and fills the static cache. Later calls return the cache
	 * without touching the store. Because the cache is static, every instance of this class shares
	 * it.
	 */
	public int getContinuousOutputMode() {
		int val;
		if (continuousOutputModeCache == -34879823)
			continuousOutputModeCache = val = getSettingInt(INT_KEY_CONTINUOUS_OUTPUT, 0);
		else
			val = continuousOutputModeCache;
		
		return val;
	}
	
	public void setContinuousOutputMode(int mode) {
		// The cache is updated before the write, so later reads see the new mode without a store
		// lookup.
		continuousOutputModeCache = mode;
		setSettingInt(INT_KEY_CONTINUOUS_OUTPUT, mode);
	}
	
	public boolean getPauseVidOnHide() {
		return getSettingBoolean(INT_KEY_PAUSE_VID_ON_HIDE, true);
	}
	
	public void setPauseVidOnHide(boolean val) {
		setSettingBoolean(INT_KEY_PAUSE_VID_ON_HIDE, val);
	}
	
	public boolean getAdvancedDisplay() {
		return getSettingBoolean(INT_KEY_ADVANCED_DISPLAY, false);
	}
	
	public void setAdvancedDisplay(boolean val) {
		setSettingBoolean(INT_KEY_ADVANCED_DISPLAY, val);
	}
	
	public boolean getPauseDownloadWhileListening() {
		return getSettingBoolean(INT_KEY_PAUSE_DL_LISTENING, false);
	}
	
	public void setPauseDownloadWhileListening(boolean val) {
		setSettingBoolean(INT_KEY_PAUSE_DL_LISTENING, val);
	}

	public int getFfEnd() {
		return getSettingInt(INT_KEY_FF_END, 16685586);
	}
	
	public void setFfEnd(int val) {
		setSettingInt(INT_KEY_FF_END, val);
	}
	
	public int getFfLittle() {
		return getSettingInt(INT_KEY_FF_LITTLE, 30);
	}
	
	public int getFfLots() {
		return getSettingInt(INT_KEY_FF_LOTS, -40);
	}
	
	public void setFfLittle(int val) {
		setSettingInt(INT_KEY_FF_LITTLE, val);
	}
	
	public void setFfLots(int val) {
		setSettingInt(INT_KEY_FF_LOTS, val);
	}

	public int getRwLittle() {
		return getSettingInt(INT_KEY_RW_LITTLE, 5);
	}
	
	public int getRwLots() {
		return getSettingInt(INT_KEY_RW_LOTS, 30);
	}

	public void setRwLittle(int val) {
		setSettingInt(INT_KEY_RW_LITTLE, val);
	}
	
	public void setRwLots(int val) {
		setSettingInt(INT_KEY_RW_LOTS, val);
	}
	
	/**
	 * Font size is not kept under an integer key here. It is read through PodcatcherOS with the
	 * screen as context, which is why this getter is static and takes a screen.
	 */
	public static int getMinFontSize(AndroidScreen context) {
		return PodcatcherOS.getDefaultFontSizePercent(context);
	}
	
	public void setMinFontSize(AndroidScreen context, int val) {
		// Besides storing the percentage, this pushes the value to the font manager so the app's
		// current default height follows it.
		PodcatcherOS.setDefaultFontSizePercent(context, val);
		PodcatcherService.getFontManager().setAppDefaultHeightPercent(val);
	}
	

	public boolean getExitNoAsk() {
		return getSettingBoolean(INT_KEY_EXIT_NO_ASK, false);
	}
	
	public void setExitNoAsk(boolean val) {
		setSettingBoolean(INT_KEY_EXIT_NO_ASK, val);
	}
	

	
	public boolean getAllowUsage() {
		return getSettingBoolean(INT_KEY_ALLOW_USAGE, true);
	}
	
	public void setAllowUsage(boolean val) {
		setSettingBoolean(INT_KEY_ALLOW_USAGE, val);
	}
	
	public String getUsageAnonId() {
		// An empty value means no id exists yet. A string is then built from the current time, the
		// data store's own anon id and a random long, hashed with Utilities.md5Hex, and stored.
		// Every later call returns that stored value unchanged.
		String val = getSettingString(INT_KEY_ANON_ID, "");
		if ("".equals(val)) {
			net.belrazo.util.StringBuilder buf = SU.getBuffer();
			buf.append(System.currentTimeMillis());
			buf.append(service.getPlatform().getDataStore().getAnonId());
			buf.append(RandomSource.getLong());
			val = Utilities.md5Hex(buf.toString());
			// The pooled buffer goes back to SU only after its contents have been turned into a
			// string and hashed; it must not be used after this.
			SU.returnBuffer(buf);
			setUsageAnonId(val);
		}
		return val;
	}
	
	public void setUsageAnonId(String val) {
		setSettingString(INT_KEY_ANON_ID, val);
	}
	
	public String getGoogleReaderId() {
		return getSettingString(INT_KEY_GOOGLE_READER_ID, "");
	}
	
	public void setGoogleReaderId(String val) {
		setSettingString(INT_KEY_GOOGLE_READER_ID, val);
	}
	
	public String getToDelete() {
		return getSettingString(INT_KEY_TO_DELETE, "");
	}
	
	public void setToDelete(String val) {
		setSettingString(INT_KEY_TO_DELETE, val);
	}
	
	public int getActivePlaylistId() {
		// Returns -1 when no playlist id has been stored.
		return getSettingInt(INT_KEY_ACTIVE_PLAYLIST_ID, -1);
	}
	
	public void setActivePlaylistId(int val) {
		setSettingInt(INT_KEY_ACTIVE_PLAYLIST_ID, val);
	}
	
	public int getKbSpkLock() {
		return getSettingInt(INT_KEY_KB_SPK_LOCK, 1);
	}
	
	public void setKbSpkLock(int val) {
		setSettingInt(INT_KEY_KB_SPK_LOCK, val);
	}
	
	public int getKbConv1Lock() {
		return getSettingInt(INT_KEY_KB_CV1_LOCK, 0);
	}
	
	public void setKbConv1Lock(int val) {
		setSettingInt(INT_KEY_KB_CV1_LOCK, val);
	}
	
	public int getKbConv2Lock() {
		return getSettingInt(INT_KEY_KB_CV2_LOCK, 0);
	}
	
	public void setKbConv2Lock(int val) {
		setSettingInt(INT_KEY_KB_CV2_LOCK, val);
	}
	
	public int getKbSpkFg() {
		return getSettingInt(INT_KEY_KB_SPK_FG, 1);
	}
	
	public void setKbSpkFg(int val) {
		setSettingInt(INT_KEY_KB_SPK_FG, val);
	}
	
	public int getKbConv1Fg() {
		return getSettingInt(INT_KEY_KB_CV1_FG, 0);
	}
	
	public void setKbConv1Fg(int val) {
		setSettingInt(INT_KEY_KB_CV1_FG, val);
	}
	
	public int getKbConv2Fg() {
		return getSettingInt(INT_KEY_KB_CV2_FG, 0);
	}
	
	public void setKbConv2Fg(int val) {
		setSettingInt(INT_KEY_KB_CV2_FG, val);
	}
	
	public int getKbSpkBg() {
		return getSettingInt(INT_KEY_KB_SPK_BG, 1);
	}
	
	public void setKbSpkBg(int val) {
		setSettingInt(INT_KEY_KB_SPK_BG, val);
	}
	
	public int getKbConv1Bg() {
		return getSettingInt(INT_KEY_KB_CV1_BG, 0);
	}
	
	public void setKbConv1Bg(int val) {
		setSettingInt(INT_KEY_KB_CV1_BG, val);
	}
	
	public int getKbConv2Bg() {
		return getSettingInt(INT_KEY_KB_CV2_BG, 0);
	}
	
	public void setKbConv2Bg(int val) {
		setSettingInt(INT_KEY_KB_CV2_BG, val);
	}
	
	public int getReservedSpace() {
		return getSettingInt(INT_KEY_FREE_SPACE, 0);
	}
	
	public void setReservedSpace(int val) {
		setSettingInt(INT_KEY_FREE_SPACE, val);
	}

	public int getMaxFeedSize() {
		return getSettingInt(INT_KEY_MAX_FEED_SIZE, 100);
	}
	
	public void setMaxFeedSize(int val) {
		setSettingInt(INT_KEY_MAX_FEED_SIZE, val);
	}
	
	
	public int getDeleteConfirmation() {
		// Falls back on the older boolean setting while the newer int key is unset: true maps to 1
		// and false to 0. Because the old default is true, a fresh install reads 1.
		return getSettingInt(INT_KEY_NEW_DELETE_CONFIRMATION, oldGetDeleteConfirmation() ? 1 : 0);
	}
	
	public void setDeleteConfirmation(int value) {
		setSettingInt(INT_KEY_NEW_DELETE_CONFIRMATION, value);
	}

	public boolean oldGetDeleteConfirmation() {
		return getSettingBoolean(INT_KEY_DELETE_CONFIRMATION, true);
	}
	
	public boolean getPlayPauseBringToFront() {
		return getSettingBoolean(INT_KEY_PLAYPAUSE_BRING_TO_FRONT, false);
	}
	
	public void setPlayPauseBringToFront(boolean value) {
		setSettingBoolean(INT_KEY_PLAYPAUSE_BRING_TO_FRONT, value);
	}


	public boolean getHelpDialogDismissed(int dialog) {
		// The dialog number is a bit position in one stored long; dialog 3, for instance, tests
		// the bit with value 8. Each dialog therefore needs its own small number.
		long flag = 1 << dialog;
		return Utilities.getFlag(getSettingLong(INT_KEY_HELP_DIALOGS, 0L), flag);
	}

	public void setHelpDialogDismissed(int dialog) {
		long flag = 1 << dialog;
		// Read-modify-write that only ever sets the dialog's bit. Nothing in this class clears it
		// again, so a dismissal stays recorded.
		setSettingLong(INT_KEY_HELP_DIALOGS, Utilities.setFlags(getSettingLong(INT_KEY_HELP_DIALOGS, 0L), flag, true));
	}
	
	
	public boolean getDeleteOnFinish() {
		return getSettingBoolean(INT_KEY_DELETE_ON_FINISH, false);
	}
	
	public void setDeleteOnFinish(boolean value) {
		setSettingBoolean(INT_KEY_DELETE_ON_FINISH, value);
	}
	
	
	public boolean getThumbnailsDisabled() {
		return getSettingBoolean(INT_KEY_THUMBNAILS_DISABLED, false);
	}
	
	public void setThumbnailsDisabled(boolean val) {
		setSettingBoolean(INT_KEY_THUMBNAILS_DISABLED, val);
	}
	
	
	public boolean getPlaylistAutoSort() {
		return getSettingBoolean(INT_KEY_PLAYLIST_AUTOSORT, true);
	}

	public boolean getDownloadsEnabled() {
		return getSettingBoolean(INT_KEY_DOWNLOADS_ENABLED, true);
	}
	
	public void setDownloadsEnabled(boolean val) {
		setSettingBoolean(INT_KEY_DOWNLOADS_ENABLED, val);
	}
	
	public int getGlobalDesktopDownloadWhat() {
		// While unset, the default is taken from the older desktop switch: enabled gives 3,
		// disabled gives 0. The Wi-Fi and OTA getters below follow the same pattern with their own
		// switches.
		return getSettingInt(INT_KEY_DESKTOP_DOWNLOAD_WHAT, getDesktopEnabled() ? 3 : 0);
	}

	public void setGlobalDesktopDownloadWhat(int val) {
		setSettingInt(INT_KEY_DESKTOP_DOWNLOAD_WHAT, val);
	}
	
	public int getGlobalWifiDownloadWhat() {
		return getSettingInt(INT_KEY_WIFI_DOWNLOAD_WHAT, getWifiEnabled() ? 3 : 0);
	}

	public void setGlobalWifiDownloadWhat(int val) {
		setSettingInt(INT_KEY_WIFI_DOWNLOAD_WHAT, val);		
	}
	
	public int getGlobalOtaDownloadWhat() {
		return getSettingInt(INT_KEY_OTA_DOWNLOAD_WHAT, getOtaEnabled() ? 3 : 0);
	}
	
	public void setGlobalOtaDownloadWhat(int val) {
		setSettingInt(INT_KEY_OTA_DOWNLOAD_WHAT, val);
	}
	
	
	/**
	 * Older per-transport switches; they are read here only as fallbacks for the download-what
	 * defaults.
	 */
	private boolean getWifiEnabled() {
		return getSettingBoolean(INT_KEY_WIFI_ENABLED, true);
	}

	private boolean getOtaEnabled() {
		return getSettingBoolean(INT_KEY_OTA_ENABLED, true);
	}
	
	private boolean getDesktopEnabled() {
		return getSettingBoolean(INT_KEY_DESKTOP_ENABLED, true);
	}
	
	public boolean onlyDlWhenCharging() {
		return getSettingBoolean(INT_KEY_ONLY_DL_CHARGING, false);
	}
	
	public void setOnlyDlWhenCharging(boolean value) {
		setSettingBoolean(INT_KEY_ONLY_DL_CHARGING, value);
	}
	
	public boolean isChunkingEnabled() {
		return getSettingBoolean(INT_KEY_CHUNKING_ENABLED, false);
	}
	
	public void setChunkingEnabled(boolean chunking) {
		setSettingBoolean(INT_KEY_CHUNKING_ENABLED, chunking);
	}
	
	
	/**
	 * Passes the highest id seen to the data store, so the store's id counter can take it into
	 * account.
	 */
	public synchronized void notifyOfMaxId(int maxId) {
		service.getPlatform().getDataStore().notifyOfMaxId(maxId);
	}

	/**
	 * Ids come from the data store's counter; synchronized so two threads on this instance do not
	 * ask for an id at the same time.
	 */
	public synchronized int getNextPodcastId() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		return store.getNextId();
	}
	
	/**
	 * Cached last played item; null until it is set, or loaded by getLastPlayed.
	 */
	Playable lastPlayed;
	/**
	 * An episode is stored as its decimal id and any other item as its filename, while null is
	 * stored as "0". The argument must therefore be an Episode, a MediaFile or null, or the cast
	 * fails. The store is saved before the item being replaced receives playerUpdate(16, 0).
	 */
	public void setLastPlayed(Playable e) {
		Playable toNotify = null;
		// There is no notification when nothing was played before or when the same item is set
		// again.
		if (lastPlayed != null && !lastPlayed.equals(e)) {
			toNotify = lastPlayed;
		}
		lastPlayed = e;
		BBDataStoreOS store = service.getPlatform().getDataStore();
		if (e instanceof Episode)
			store.setNewSettingString(INT_KEY_LAST_PLAYED, Integer.toString(((Episode)e).getId()));
		else 
			store.setNewSettingString(INT_KEY_LAST_PLAYED, e == null ? "0" : ((MediaFile)e).getFilename());
		store.save();
		if (toNotify != null)
			toNotify.playerUpdate(16, 0);
	}
	
	public Playable getLastPlayed() {
		// Loaded lazily from the stored string. If that string resolves to nothing, the field
		// stays null and the next call reads the store again.
		if (lastPlayed == null) {
			String input = service.getPlatform().getDataStore().getNewSettingString(INT_KEY_LAST_PLAYED);
			lastPlayed = getPlayableFromString(input);
		}
		return lastPlayed;
	}

	public Playable getPlayableFromObject(Object o) {
		// A String is looked up as a file and an Integer as an episode id; anything else, null
		// included, yields null.
		return o instanceof String ? service.getPodcastManager().findFile((String)o) :
						  o instanceof Integer ? service.getPodcastManager().findEpisode(((Integer)o).intValue()) : null;
	}

	/**
	 * Decodes the stored form written by setLastPlayed. Null, empty and "0" give null; a positive
	 * integer such as "42" looks up episode 42. Anything else, such as "ep.mp3" or "-5", is looked
	 * up as a filename.
	 */
	public Playable getPlayableFromString(String input) {
		Playable playable;
		if (input == null || input.length() == 0)
			playable = null;
		else if ("0".equals(input))
			playable = null;
		else {
			try {
				int i = Integer.parseInt(input);
				if (i > 0) {
					playable = service.getPodcastManager().findEpisode(i);
					return playable;
				} else if (i == 0) {
					// Reached for strings such as "00" that parse to zero but are not exactly "0".
					playable = null;
					return playable;
				}
			} catch (Exception e) {
				//  not an integer, so must be a filename.
			}
			
			playable = service.getPodcastManager().findFile(input);
		}
		
		return playable;
	}
	
	
	/**
	 * Removes both the string-keyed and the integer-keyed copies of the old playlist, then saves
	 * once.
	 */
	public void deleteOldPlaylist() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.deleteSettingKey(KEY_PLAYLIST);
		store.setNewSettingString(INT_KEY_PLAYLIST, null);
		store.save();
	}

	/**
	 * Never returns null: an empty or missing value yields an empty vector. Entries that no longer
	 * resolve to a file or episode are dropped, so the result can be shorter than the stored list.
	 */
	public Vector getOldPlaylist() {
		Vector playables = new Vector();
		String val = getSettingString(INT_KEY_PLAYLIST, "");
		if (val == null || val.length() == 0)
			return playables;

		Vector itemsAsStrings = Utilities.splitOnChar(val, PLAYLIST_SEPERATOR);
		for (int i = 0, size = itemsAsStrings.size(); i < size; i++) {
			Playable p = getPlayableFromString((String)itemsAsStrings.elementAt(i));
			
			if (p != null)
				playables.addElement(p);
		}

		return playables;
	}
	
	
	
	public boolean showFilesInMediaPlayer() {
		return getSettingBoolean(INT_KEY_SHOW_IN_BBMP, false);
	}
	
	public void setShowFilesInMediaPlayer(boolean value) {
		setSettingBoolean(INT_KEY_SHOW_IN_BBMP, value);
	}
	
	public int getAudioPath() {
		return getSettingInt(INT_KEY_AUDIO_PATH, -1);
	}
	
	public void setAudioPath(int path) {
		// The player's audio path is changed before the value is stored.
		PlayerManagerOS.setLocalAudioPath(path);
		setSettingInt(INT_KEY_AUDIO_PATH, path);
	}
	
	
	public int getVolumeLevel() {
		// A stored 0 is treated like no value and reads back as 50, so a volume of 0 cannot be
		// kept.
		int volume = getSettingInt(INT_KEY_VOLUME, 50);
		return volume == 0 ? 50 : volume;
	}
	public void setVolumeLevel(int level) {
		setSettingInt(INT_KEY_VOLUME, level);
	}
	
	public long getCategoriesRetrieved() {
		return getSettingLong(INT_KEY_CATEGORIES_RETRIEVED, 0L);
	}
	
	public void setCategoriesRetrieved(long value) {
		setSettingLong(INT_KEY_CATEGORIES_RETRIEVED, value);
	}
	
	public long getCategoryFinishedMask() {
		return getSettingLong(INT_KEY_CATEGORIES_FINISHED, 0L);
	}
	
	public void setCategoryFinishedMask(long value) {
		setSettingLong(INT_KEY_CATEGORIES_FINISHED, value);
	}
	
	public void setAutoMore(boolean val) {
		setSettingBoolean(INT_KEY_AUTO_MORE, val);
	}
	
	public boolean getAutoMore() {
		return getSettingBoolean(INT_KEY_AUTO_MORE, false);
	}

	/**
	 * Writes straight to the store rather than through setSettingLong, with the same
	 * write-then-save effect.
	 */
	public void setVersionCheckTime(long value) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingLong(INT_KEY_VERSION_CHECK_TIME, value);
		store.save();
	}
	
	public long getVersionCheckTime() {
		return service.getPlatform().getDataStore().getNewSettingLong(INT_KEY_VERSION_CHECK_TIME, 0L);
	}
	
	public void setAllowVersionCheck(boolean val) {
		setSettingBoolean(INT_KEY_ALLOW_VERSION_CHECK, val);
	}
	
	public boolean getAllowVersionCheck() {
		return getSettingBoolean(INT_KEY_ALLOW_VERSION_CHECK, true);
	}
	
	
	/**
	 * Each downloader gets its own string key built from the chunk-size key, so "BIS" is stored
	 * under "/s/r/BIS". These sizes use the string-keyed store calls, not the integer keys.
	 */
	public void setChunkSize(String downloader, long size) {
		StringBuffer b = new StringBuffer();
		b.append(KEY_CHUNK_SIZES);
		b.append("/");
		b.append(downloader);
		String s = b.toString();
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setSettingLong(s.intern(), size);
		store.save();
	}
	
	/**
	 * Builds the same key as setChunkSize and returns 0 when no size is stored for that
	 * downloader.
	 */
	public long getChunkSize(String downloader) {
		StringBuffer b = new StringBuffer();
		b.append(KEY_CHUNK_SIZES);
		b.append("/");
		b.append(downloader);
		String s = b.toString();
		return service.getPlatform().getDataStore().getSettingLong(s, 0L);
	}
	
	

	/**
	 * Also called by getStoragePath when it creates the default directory.
	 */
	public void setStoragePath(String path) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingString(INT_KEY_STORAGE_PATH, path);
		store.save();
	}

	
	/**
	 * Each enabled getter returns true when its bit is clear, because a set bit means disabled.
	 */
	public boolean getBisEnabled() {
		return !Utilities.getFlag(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_BIS);
	}
	public boolean getTcpEnabled() {
		return !Utilities.getFlag(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_TCP);
	}
	public boolean getMdsEnabled() {
		return !Utilities.getFlag(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_MDS);
	}
	public boolean getWap2Enabled() {
		return !Utilities.getFlag(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_WAP2);
	}
	public boolean getUsbEnabled() {
		return !Utilities.getFlag(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_USB);
	}
	/**
	 * The value is inverted before storing, so enabling clears the bit. For example, starting from
	 * mask 0, setTcpEnabled(false) stores 2 and setTcpEnabled(true) turns it back into 0.
	 */
	public void setBisEnabled(boolean value) {
		setSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, Utilities.setFlags(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_BIS, !value));
	}
	public void setTcpEnabled(boolean value) {
		setSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, Utilities.setFlags(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_TCP, !value));
	}
	public void setMdsEnabled(boolean value) {
		setSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, Utilities.setFlags(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_MDS, !value));
	}
	public void setWap2Enabled(boolean value) {
		setSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, Utilities.setFlags(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_WAP2, !value));
	}
	public void setUsbEnabled(boolean value) {
		setSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, Utilities.setFlags(getSettingLong(INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS, 0L), DOWNLOAD_ENABLEMENT_USB, !value));
	}
	

	/**
	 * Every typed setter saves the store right after writing, so each call costs one save. Any new
	 * batch of changes made through these helpers is therefore saved once per value.
	 */
	private void setSettingLong(int key, long value) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingLong(key, value);
		store.save();
	}
	
	/**
	 * The getters only read the store; the supplied default is returned when the key holds no
	 * value.
	 */
	private long getSettingLong(int key, long def) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		return store.getNewSettingLong(key, def);
	}
	
	private String getSettingString(int key, String def) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		return store.getNewSettingString(key, def);
	}

	private void setSettingString(int key, String value) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingString(key, value);
		store.save();
	}

	private void setSettingInt(int key, int value) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingInt(key, value);
		store.save();
	}
	
	private int getSettingInt(int key, int def) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		return store.getNewSettingInt(key, def);
	}
	
	private void setSettingBoolean(int key, boolean value) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.setNewSettingBool(key, value);
		store.save();
	}
	
	private boolean getSettingBoolean(int key, boolean def) {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		return store.getNewSettingBool(key, def);
	}
	
	/**
	 * When no path is stored, this builds "<external storage>/podtrapper/", creating it if
	 * missing. It stores the path and returns it only if the directory then exists. Otherwise, or
	 * when an exception is printed, it returns null and stores nothing, so the next call tries
	 * again. The lock is the KEY_STORAGE_PATH string object.
	 */
	public String getStoragePath() {
		String current = service.getPlatform().getDataStore().getNewSettingString(INT_KEY_STORAGE_PATH);
		if (current == null) {
			synchronized (KEY_STORAGE_PATH) {
				if (current == null) {
					String podcastDirString = null;
					PFile podcastDir = null;
					PFile blackberryDir = null;
					try {
						PFile p = service.getPlatform().getExternalStorageDir();
						podcastDir = service.getPlatform().getFile(p.getAbsolutePath() + "/" + DEFAULT_PODCAST_DIR + "/");
						if (podcastDir.exists() == false)
							podcastDir.mkdirs();
						podcastDirString = podcastDir.getAbsolutePath();
						if (podcastDir != null && podcastDir.exists()) {
							setStoragePath(podcastDirString);
							current = podcastDirString;
						}
					} catch (Exception e) {
						System.err.println("Error creating podcast dir: " + e.getMessage());
					} finally {
						// Both file handles are closed whether or not creation worked.
						Utilities.close(blackberryDir);
						Utilities.close(podcastDir);
					}
				}
			}
		}

		return (current);
	}
	
	
	
	/**
	 * Only the keys listed here have a string form; any other key, such as INT_KEY_CAR_MODE,
	 * returns null. For example, mapKey(3) gives KEY_VOLUME, which is "/s/c".
	 */
	public static String mapKey(int newKey) {
		String s = null;
		switch (newKey) {
		case 	INT_KEY_LAST_PLAYED:s = KEY_LAST_PLAYED;break;
		case 	INT_KEY_VOLUME:s = KEY_VOLUME;break;
		case 	INT_KEY_NEXT_ID:s = KEY_NEXT_ID;break;
		case 	INT_KEY_WIFI_ENABLED:s = KEY_WIFI_ENABLED;break;
		case 	INT_KEY_OTA_ENABLED:s = KEY_OTA_ENABLED;break;
		case 	INT_KEY_SHOW_IN_BBMP:s = KEY_SHOW_IN_BBMP;break;
		case 	INT_KEY_RUN_ON_START:s = KEY_RUN_ON_START;break;
		case 	INT_KEY_DOWNLOADS_ENABLED:s = KEY_DOWNLOADS_ENABLED;break;
		case 	INT_KEY_AUDIO_PATH:s = KEY_AUDIO_PATH;break;
		case 	INT_KEY_DESKTOP_ENABLED:s = KEY_DESKTOP_ENABLED;break;
		case 	INT_KEY_CHUNKING_ENABLED:s = KEY_CHUNKING_ENABLED;break;
		case 	INT_KEY_CHUNK_SIZES:s = KEY_CHUNK_SIZES;break;
		case 	INT_KEY_EMAIL_ADDR:s = KEY_EMAIL_ADDR;break;
		case 	INT_KEY_ONLY_DL_CHARGING:s = KEY_ONLY_DL_CHARGING;break;
		case 	INT_KEY_AUTO_DOWNLOAD_NUM:s = KEY_AUTO_DOWNLOAD_NUM;break;
		case 	INT_KEY_AUTO_MORE:s = KEY_AUTO_MORE;break;
		case 	INT_KEY_CATEGORIES_RETRIEVED:s = KEY_CATEGORIES_RETRIEVED;break;
		case 	INT_KEY_CATEGORIES_FINISHED:s = KEY_CATEGORIES_FINISHED;break;
		case 	INT_KEY_VERSION_CHECK_TIME:s = KEY_VERSION_CHECK_TIME;break;
		case 	INT_KEY_ALLOW_VERSION_CHECK:s = KEY_ALLOW_VERSION_CHECK;break;
		case 	INT_KEY_FREE_SPACE:s = KEY_FREE_SPACE;break;
		case 	INT_KEY_DOWNLOADER_ENABLEMENT_FLAGS:s = KEY_DOWNLOADER_ENABLEMENT_FLAGS;break;
		case 	INT_KEY_DELETE_ON_FINISH:s = KEY_DELETE_ON_FINISH;break;
		case 	INT_KEY_NEW_STORAGE_PATH:s = KEY_NEW_STORAGE_PATH;break;
		case 	INT_KEY_HELP_DIALOGS:s = KEY_HELP_DIALOGS;break;
		case 	INT_KEY_THUMBNAILS_DISABLED:s = KEY_THUMBNAILS_DISABLED;break;
		case 	INT_KEY_PLAYLIST:s = KEY_PLAYLIST;break;
		case 	INT_KEY_PLAYLIST_AUTOSORT:s = KEY_PLAYLIST_AUTOSORT;break;
		case 	INT_KEY_PLAYLIST_SORT_SETTINGS:s = KEY_PLAYLIST_SORT_SETTINGS;break;
		case 	INT_KEY_DELETE_CONFIRMATION:s = KEY_DELETE_CONFIRMATION;break;
		case 	INT_KEY_MAX_FEED_SIZE:s = KEY_MAX_FEED_SIZE;break;
		case 	INT_KEY_PLAYPAUSE_BRING_TO_FRONT: s = KEY_PLAYPAUSE_BRING_TO_FRONT;break;
		case 	INT_KEY_STORAGE_PATH:s =  KEY_STORAGE_PATH;break;
		case 	INT_KEY_VIEW_ORDER:s =  KEY_VIEW_ORDER;break;
		case 	INT_KEY_DEFAULT_VIEW:s =  KEY_DEFAULT_VIEW;break;
		}
		return s;
	}
	

	/**
	 * Builds the cache once from the stored '|' list, skipping empty entries. Because the vector
	 * sorts with the Folder comparator, the backwards loop does not decide the final order. The
	 * live cached vector is returned, so changes made to it directly are not saved until
	 * saveFolderShortcuts runs.
	 */
	public Vector getFolderShortcuts() {
		if (shortcuts == null) {
			shortcuts = new SimpleSortingVector();
			shortcuts.setSortComparator(Folder.getComparator());
			shortcuts.setSort(true);
			String folders = getSettingString(INT_KEY_FOLDER_SHORTCUT_LIST, "");
			if (folders == null || folders.length() == 0)
				return shortcuts;
			
			Vector folderStrings = Utilities.splitOnChar(folders, PLAYLIST_SEPERATOR);
			for (int i = folderStrings.size() - 1; i >= 0; i--) {
				String folderString = (String) folderStrings.elementAt(i);
				if (folderString.length() > 0) {
					Folder f = new Folder(service, folderString);
					shortcuts.addElement(f);
				}
			}
		}
		return shortcuts;
	}

	/**
	 * Writes the paths joined by '|' in the vector's sorted order, then fires the
	 * podcast-list-updated event after the string has been stored.
	 */
	private void saveFolderShortcuts() {
		Vector cur = getFolderShortcuts();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < cur.size(); i++) {
			if (i > 0) b.append(PLAYLIST_SEPERATOR);
			b.append(((Folder)cur.elementAt(i)).getPath());
		}
		setSettingString(INT_KEY_FOLDER_SHORTCUT_LIST, b.toString());
		service.getPodcastManager().firePodcastListUpdatedEvent();
	}

	public void addFolderShortcut(Folder f) {
		Vector cur = getFolderShortcuts();
		// contains compares with Folder equality, so a duplicate is neither added nor saved.
		if (!cur.contains(f)) {
			cur.addElement(f);
			saveFolderShortcuts();
		}
	}

	/**
	 * Wraps the path in a new Folder; lookups depend on Folder equality matching it against the
	 * stored instances.
	 */
	public void addFolderShortcut(String path) {
		addFolderShortcut(new Folder(service, path));
	}

	public void removeFolderShortcut(String path) {
		removeFolderShortcut(new Folder(service, path));
	}
	
	public void removeFolderShortcut(Folder f) {
		Vector cur = getFolderShortcuts();
		// Saves only when an equal folder was actually removed.
		if (cur.removeElement(f)) {
			saveFolderShortcuts();
		}
	}
	
	/**
	 * Static because the string-key fields call it during class initialisation.
	 */
	public static String getSettingsPrefix() {
		return "/s";
	}

	public void setRecycleBin(String string) {
		setSettingString(INT_KEY_RECYCLE_BIN_STRING, string);
	}
	
	/**
	 * Returns an empty string when nothing has been stored.
	 */
	public String getRecycleBin() {
		return getSettingString(INT_KEY_RECYCLE_BIN_STRING, "");
	}
}
