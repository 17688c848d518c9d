/*
 * Settings screen where the user enters a Google Reader id and can start a subscription sync. The
 * edit field and the settings are only built once the service connects, so save and the Sync Now
 * item depend on that having happened. Sync Now saves the parsed id, builds the subscriptions URL
 * from it and puts a Download at the front of the service's download queue. GoogleSyncer receives
 * the finished download, parses it with GoogleReaderSAX, adds the podcast feeds it found and
 * alerts the user with the outcome.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Vector;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.xml.GoogleReaderSAX;
import net.belrazo.util.SU;
import net.belrazo.xui.XScreenManager;

public class SyncSettingsScreen extends SettingsScreen {
	
	/**
	 * Null until onServiceConnected runs; holds the raw text the user typed, which save parses.
	 */
	PtEditField googleId;
	SettingsManager settings;
	
	private PodcatcherService service;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setTitle("Synchronization Settings");
		connectToService();
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		// Kept for the Sync Now item, which creates the download and reaches the download queue
		// through it.
		this.service = service;
		super.onServiceConnected(service);
		settings = service.getSettings();

		// Prefilled with the stored id, so reopening the screen shows the last saved value.
		googleId = new PtEditField(this, "Google Reader Id: ", settings.getGoogleReaderId());
		addField(googleId);
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(updateItem);
		menu.add(new HelpMenuItem(this, "syncsettings"));
	}
	
	/**
	 * Saves first so the id just typed is stored, then reads the id back from settings. If saving
	 * fails, the alert is shown but the item carries on with whatever id settings already held;
	 * when that id is not valid, nothing is queued and no further message appears.
	 */
	private MyMenuItem updateItem = new MyMenuItem("Sync Now", (short) 100, 1) {
		@Override 
		public void myRun() {
			try {
				SyncSettingsScreen.this.save();
			} catch (Exception e) {
				XScreenManager.doAlert(SyncSettingsScreen.this, "Error saving: " + e.toString());
			}

			String id = SyncSettingsScreen.this.settings.getGoogleReaderId();
			if (stringIsValidGoogleReaderId(id)) {
				Download d = new Download(SyncSettingsScreen.this.service, generateGoogleReaderUrl(id), true, new GoogleSyncer(SyncSettingsScreen.this.service));
				SyncSettingsScreen.this.service.getDownloadQueue().prependDownload(d, true);
				XScreenManager.doAlert(SyncSettingsScreen.this, "Update sent to download manager, you'll be notified when it finishes");
			}
		}
	};

	@Override
	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
	}

	@Override
	public String save() throws IOException {
		String id = "";
		try {
			id = parseGoogleReaderId(googleId.getText().toString());
		} catch (Exception e) { }
		
		if (stringIsValidGoogleReaderId(id)) {
			settings.setGoogleReaderId(id);
		} else {
			String msg = "Could not find google reader id in " +
			googleId.getText().toString() + ". See the help menu item for help.";
			throw new IOException(msg);
		}
		return null;
	}
	
	/**
	 * Lowercases and trims the input first. A 20-character input is returned whole, before any
	 * marker search. Otherwise it takes the 20 characters after the URL-encoded marker user%2f (7
	 * characters), or failing that after user/ (5 characters). For
	 * "…/user%2f01234567890123456789/state", the marker's index plus 7 is where the id starts.
	 * substring throws when fewer than 20 characters follow the marker, and no match returns the
	 * empty string.
	 */
	private static String parseGoogleReaderId(String input) throws Exception {
		String s = input.toLowerCase().trim();
		String result = ""; // returned when parse fails.
		
		int userIdx = s.indexOf("user%2f"); // url
		int userIdx2 = s.indexOf("user/"); // misc
		
		if (s.length() == 20) {
			result = s;
		} else if (userIdx != -1) {
			result = s.substring(userIdx + 7, userIdx + 27);
		} else if (userIdx2 != -1) {
			result = s.substring(userIdx2 + 5, userIdx2 + 25);
		}
		return result;
	}
	
	/**
	 * Valid means non-null, exactly 20 characters, and each character a digit per
	 * Character.isDigit.
	 */
	private static boolean stringIsValidGoogleReaderId(String id) {
		if (id != null && id.length() == 20) {
			for (int i = 0; i < 20; i++) {
				if (!Character.isDigit(id.charAt(i))) return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The pooled buffer is turned into a String before SU.returnBuffer hands it back, so the
	 * result does not rely on the buffer afterward.
	 */
	private static String generateGoogleReaderUrl(String userId) {
		net.belrazo.util.StringBuilder buf = SU.getBuffer();
		buf.append("http://www.google.com/reader/atom/user/");
		buf.append(userId);
		buf.append("/pref/com.google/subscriptions");
		String rVal = buf.toString();
		SU.returnBuffer(buf);
		return rVal;
	}
	
	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, SyncSettingsScreen.class);
	}
	
	/**
	 * Download callback for the sync request; only downloadEnded and the transport and description
	 * queries do any work.
	 */
	public static class GoogleSyncer implements DownloadStakeholder {
		
		private PodcatcherService service;
		
		public GoogleSyncer(PodcatcherService service) {
			this.service = service;
		}
	
		/**
		 * Parses the downloaded file, then alerts in one of three ways: podcasts found (and passed
		 * to Podcast.addMany), feeds seen but none were podcasts, or no feeds at all. The
		 * downloaded file is cleaned up after every branch.
		 */
		public void downloadEnded(Download download) {
			GoogleReaderSAX sax = new GoogleReaderSAX(service);
			sax.parse(download.getFileName());
			int totalSeen = sax.getTotalFeeds();
			Vector podcastUrls = sax.getPodcastUrls();
			int podcasts = podcastUrls.size();
			
			if (podcasts > 0) {
				Podcast.addMany(null, service, podcastUrls);
				// buf.toString() is taken inside the alert call, before the buffer is handed back.
				net.belrazo.util.StringBuilder buf = SU.getBuffer();
				buf.append("Google reader: Of ");
				buf.append(totalSeen);
				buf.append(" feeds ");
				buf.append(podcasts);
				buf.append(" were podcasts and added if not already present.");
				XScreenManager.doAlert(service, buf.toString());
				SU.returnBuffer(buf);
			} else if (totalSeen > 0) {
				XScreenManager.doAlert(service, "The Google reader update was successful, but no feeds were marked as podcasts. See the help menu item in Synchronization Settings for help.");
			} else {
				XScreenManager.doAlert(service, "No feeds were seen when processing Google reader response. See the help menu in Synchronization Settings for help.");
			}
			
			download.cleanUp();
		}
	
		public void downloadManagerChangedState() { }
	
		public void downloadProgress(Download download) { }
	
		public void downloadStarted(Download download) { }
	
		/**
		 * Returning false means this stakeholder never aborts, whatever the content type.
		 */
		public boolean abortDownload(Download d, String contentType, HttpRequest req) {
			return false;
		}
	
		/**
		 * Delegates to the podcast manager's least restrictive transport set.
		 */
		public int getAllowedTransportTypes() {
			return service.getPodcastManager().getLeastRestrictiveDownloadTransports();
		}
	
		public String getHumanDescription() {
			return "Google Reader Sync";
		}
	
	}

};
