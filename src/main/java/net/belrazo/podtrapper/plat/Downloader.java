package net.belrazo.podtrapper.plat;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.xui.BitmapWrapper;

public abstract class Downloader {
	public static final int MAX_REDIRECTS = 15;
	
	public static final int PRIORITY_OTA     = 10;
	public static final int PRIORITY_WIFI    = 90;
	public static final int PRIORITY_DESKTOP = 100;
	
	public static String OTA_COST_CLASS     = "OTA";
	public static String WIFI_COST_CLASS    = "Wifi";
	public static String DESKTOP_COST_CLASS = "Desktop";

	private static String DOWNLOAD_PAUSED_WHILE_PLAYING_REASON = "Downloading paused while playing";
	private static String DOWNLOADING_DISALBED_IN_SETTINGS_REASON = "Downloading disabled in settings";
	private static String MEDIA_CARD_UNAVAILABLE_REASON = "Media card unavailable (Mass storage mode enabled?)";
	private static String BG_DATA_DISALBED_REASON = "Background Data Disabled";
	private static String NOT_CHARGING_REASON = "Not charging";
	private static String OUT_OF_COVERAGE_REASON = "Out of coverage";
	private static String NOT_ALLOWED_REASON = "Coverage unavailable or disabled";
	

	/**
	 * Reflects only the user setting; the other blocking conditions are checked in
	 * getOverallDisallowedReason.
	 */
	protected static final boolean isDownloadingEnabled(PodcatcherService svc) {
		return svc.getSettings().getDownloadsEnabled();
	}
	
	/** Get the high-level reason that downloading might be disabled for all address types.
	 * 
	 * @param svc the service to look through
	 * @return a reason string or null if we can download
	 */
	public static final String getOverallDisallowedReason(PodcatcherService svc) {
		// The order of the checks decides which reason is reported when several apply. The first
		// non-null reason wins.
		String reason = null;
		
		// the service is paused for some reason
		reason = svc.getDownloadQueue().getPauseReason();
		if (reason != null) {
			return reason;
		}
		
		// the centralized event listener is paused for some reason.
		reason = svc.getCentralizedListener().getDisallowReason();
		if (reason != null) {
			return reason;
		}
		
		// if we should be pausing downloads while listening and something is playing
		if (svc.getSettings().getPauseDownloadWhileListening() && svc.getPlayerManager().isPlaying()) {
			return DOWNLOAD_PAUSED_WHILE_PLAYING_REASON;
		}
		
		// if download in general is disabled
		if (!isDownloadingEnabled(svc)) {
			return DOWNLOADING_DISALBED_IN_SETTINGS_REASON;
		}
		
		// Showing the help dialog is a side effect of every call made while storage is missing.
		if (!svc.isStorageAvailable()) {
			HelpBox.displayHelpDialog(svc.getServiceContext(), svc, 2, true);
			return MEDIA_CARD_UNAVAILABLE_REASON;
		}
		
		// Always null here, because every earlier non-null reason has already returned.
		return reason;
	}
	
	/** Determines if a download can proceed based on its own limitations, the settings from the prefs page
	 * and the status of the wireless network.
	 * @param d the download thing to examine
	 * @return a reason string or null if we can download
	 */	
	public String getDisallowedReason(Download d) {
		// Service-wide blocks take precedence over the download's own transport restrictions.
		String reason = getOverallDisallowedReason(d.getService());
		
		if (reason != null) {
			return reason;
		}

		
		// Bit flags from Platform.TRANSPORT_CLASS_*. The charging and background bits add
		// conditions, not transports.
		int allowedTypes = d.getAllowedTransportTypes();
		
		// if we should only download while charging and we're not plugged in
		boolean onlyWhileCharging = (allowedTypes & Platform.TRANSPORT_CLASS_WHILE_CHARGING) != 0;
		if (onlyWhileCharging && !d.getService().getCentralizedListener().isPluggedIn()) {
			return NOT_CHARGING_REASON;
		}
		
		// if we should only download while background data is enabled and it isn't enabled
		boolean onlyBackground = (allowedTypes & Platform.TRANSPORT_CLASS_BACKGROUND) != 0;
		if (onlyBackground && !d.getService().getCentralizedListener().isBgDataEnabled()) {
			return BG_DATA_DISALBED_REASON;
		}
		
		
		// Coverage is checked only after every other reason has passed.
		if (!isAvailable()) {
			return OUT_OF_COVERAGE_REASON;
		}
		if (!isAllowed(d)) {
			return NOT_ALLOWED_REASON;
		}
		
		// Null means the download may proceed on this downloader.
		return null;
	}
	public abstract String     getCostName();
	public abstract String     getFullName();
	public abstract BitmapWrapper getIcon();
	
	public abstract boolean    isAllowed(Download d);
	public abstract boolean    isAvailable();

	public abstract int        getPriority();
	
	public abstract void       setSuccess();
	public abstract boolean    chunksHelp();
	
	/** Create an HttpRequest for the given url and credentials.
	 */
	public abstract HttpRequest getRequest(String url, String username, String password);
}
