/*
 * Lets the user copy one set of podcast settings onto chosen podcasts, with one checkbox for each
 * setting group and one for each podcast. A caller builds the launching intent with createIntent,
 * which packs the values as extras. Once the service connects, onServiceConnected unpacks them
 * into fields and builds the form. The Apply Settings button runs apply(), which updates and saves
 * every checked podcast in a background task with progress. save() only reports whether apply was
 * started.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.ref.PlaylistRef;
import net.belrazo.podtrapper.ui.ObjectCheckboxField;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtCheckboxField;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.podtrapper.ui.widgets.PtSeparatorField;
import net.belrazo.xui.XScreenManager;

public class ApplyPodcastSettingsScreen extends SettingsScreen {
	
	/**
	 * Set by apply() and read by save() to warn when the screen is left without applying.
	 */
	private boolean applied = false;
	
	/**
	 * One checkbox per setting group. All start checked, so by default every value is applied.
	 */
	PtCheckboxField applyToKeep;
	PtCheckboxField applyAutoDl;
	PtCheckboxField applyDlOrder;
	PtCheckboxField applyAllowedTypes;
	PtCheckboxField applyWifiDownloads;
	PtCheckboxField applyDesktopDownloads;
	PtCheckboxField applyOtaDownloads;
	PtCheckboxField applyPlaybackPri;
	PtCheckboxField applyViewOrder;
	PtCheckboxField applyAutoAdd;
	PtCheckboxField applyUpdateFreq;
	PtCheckboxField applyDownloadMore;
	PtCheckboxField applyDeleteWhenFinished;
	PtCheckboxField applyDlWhileCharging;
	PtCheckboxField applyTags;
	
	/**
	 * Holds one ObjectCheckboxField per podcast, in the podcast manager's order, each carrying its
	 * Podcast.
	 */
	private Vector podcastCheckboxes;
	
	/**
	 * The values to apply, unpacked from the intent extras in onServiceConnected.
	 */
	private int toKeepValue;
	private int playbackPriorityValue;
	private int viewPriorityValue;
	private int newToDownloadValue;
	private long updateIntervalValue;
	private Vector autoAddToPlaylistValue;
	private long updateTimeValue;
	private boolean downloadMoreAfterDelete;
	private boolean deleteWhenFinished;
	private int downloadOrderMode;
	private int allowedTypes;
	private int wifiDownloads;
	private int desktopDownloads;
	private int otaDownloads;
	private int whileCharging;
	private String tagsValue;
	
	/**
	 * Each key written here is read back by onServiceConnected under the same name, so the two
	 * lists must stay in step.
	 */
	public static Intent createIntent(
			Context context,
			int toKeepValue,
			int playbackPriorityValue,
			int viewPriorityValue,
			int newToDownloadValue,
			long updateIntervalValue,
			Vector autoAddToPlaylistValue,
			long updateTimeValue,
			boolean downloadMoreAfterDelete,
			boolean deleteWhenFinished,
			int downloadOrderMode,
			int allowedTypes,
			int wifiDownloads,
			int desktopDownloads,
			int otaDownloads,
			int whileCharging,
			String tags) {
		Intent i = new Intent().setClass(context, ApplyPodcastSettingsScreen.class);
		i.putExtra("toKeepValue", toKeepValue);
		i.putExtra("playbackPriorityValue", playbackPriorityValue);
		i.putExtra("viewPriorityValue", viewPriorityValue);
		i.putExtra("newToDownloadValue", newToDownloadValue);
		i.putExtra("updateIntervalValue", updateIntervalValue);
		// Playlists are wrapped as PlaylistRef and looked up again through the service on the
		// other side. A null vector gives a length-0 array, so the loop adds nothing.
		PlaylistRef autoAddToPlaylistValueAr[] = new PlaylistRef[autoAddToPlaylistValue==null?0:autoAddToPlaylistValue.size()];
		for(int j=0; j<autoAddToPlaylistValueAr.length; j++) {
			autoAddToPlaylistValueAr[j] = new PlaylistRef((Playlist)autoAddToPlaylistValue.elementAt(j));
		}
		i.putExtra("autoAddToPlaylistValue", autoAddToPlaylistValueAr);
		i.putExtra("updateTimeValue", updateTimeValue);
		i.putExtra("downloadMoreAfterDelete",downloadMoreAfterDelete);
		i.putExtra("deleteWhenFinished",deleteWhenFinished);
		i.putExtra("downloadOrderMode", downloadOrderMode);
		i.putExtra("allowedTypes", allowedTypes);
		i.putExtra("wifiDownloads", wifiDownloads);
		i.putExtra("desktopDownloads", desktopDownloads);
		i.putExtra("otaDownloads", otaDownloads);
		i.putExtra("whileCharging", whileCharging);
		// Null tags travel as "", which onServiceConnected also uses as its fallback.
		i.putExtra("tagsValue", tags==null?"":tags);
		
		return i;
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Built here, before the service connects, so they already exist when onServiceConnected
		// adds them to the form.
		applyToKeep = new PtCheckboxField(this, "Downloaded episodes to keep", true);
		applyAutoDl = new PtCheckboxField(this, "Max to auto-download", true);
		applyDlOrder = new PtCheckboxField(this, "Download order", true);
		applyAllowedTypes = new PtCheckboxField(this, "Download Types", true);
		applyPlaybackPri = new PtCheckboxField(this, "Playback priority", true);
		applyViewOrder = new PtCheckboxField(this, "View order", true);
		applyAutoAdd = new PtCheckboxField(this, "Auto add to playlist", true);
		applyUpdateFreq = new PtCheckboxField(this, "Update time settings", true);
		applyDownloadMore = new PtCheckboxField(this, "Download more after delete", true);
		applyDeleteWhenFinished = new PtCheckboxField(this, "Delete after listening", true);
		applyWifiDownloads = new PtCheckboxField(this, "Allow downloads over wifi", true);
		applyOtaDownloads = new PtCheckboxField(this, "Allow downloads over cell network", true);
		applyDesktopDownloads = new PtCheckboxField(this, "Allow downloads over desktop", true);
		applyDlWhileCharging = new PtCheckboxField(this, "Allow downloads while charging", true);
		applyTags = new PtCheckboxField(this, "Tags", true);
		setTitle("Apply Settings to Podcasts");
		connectToService();
	}

	/**
	 * Kept so the background task in apply() can reach the podcast manager.
	 */
	private PodcatcherService service;

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		
		// Missing extras fall back to 0 or false. For example, an intent not built by createIntent
		// leaves every numeric value at 0.
		Intent i = this.getIntent();
		toKeepValue = i.getIntExtra("toKeepValue", 0);
		playbackPriorityValue = i.getIntExtra("playbackPriorityValue", 0);
		viewPriorityValue = i.getIntExtra("viewPriorityValue", 0);
		newToDownloadValue = i.getIntExtra("newToDownloadValue", 0);
		updateIntervalValue = i.getLongExtra("updateIntervalValue", 0);
		autoAddToPlaylistValue = new Vector();
		Object playlistsObj = i.getParcelableArrayExtra("autoAddToPlaylistValue");
		// The instanceof test also rejects a null result when the extra is absent, leaving the
		// playlist list empty.
		if(playlistsObj instanceof Parcelable[]) {
			Parcelable playlists[] = (Parcelable[])playlistsObj;
			for(int j=0; j<playlists.length; j++) {
				// Each ref is resolved back to a Playlist through the service.
				autoAddToPlaylistValue.addElement(((PlaylistRef)playlists[j]).getPlaylist(service));
			}
		}
		updateTimeValue = i.getLongExtra("updateTimeValue", 0);
		downloadMoreAfterDelete = i.getBooleanExtra("downloadMoreAfterDelete", false);
		deleteWhenFinished = i.getBooleanExtra("deleteWhenFinished", false);
		downloadOrderMode = i.getIntExtra("downloadOrderMode", 0);
		allowedTypes = i.getIntExtra("allowedTypes", 0);
		wifiDownloads = i.getIntExtra("wifiDownloads", 0);
		desktopDownloads = i.getIntExtra("desktopDownloads", 0);
		otaDownloads = i.getIntExtra("otaDownloads", 0);
		whileCharging = i.getIntExtra("whileCharging", 0);
		tagsValue = i.getStringExtra("tagsValue");
		if(tagsValue == null) tagsValue = "";
		
		// The apply button appears at both the top and the bottom. getButton returns a new
		// instance on each call.
		addField(getButton());
		addField(new PtLabelField(this, "Apply these settings: "));
		
		addField(applyToKeep);
		addField(applyAutoDl);
		addField(applyDlOrder);
		addField(applyTags);
		addField(applyAllowedTypes);
		addField(applyWifiDownloads);
		addField(applyDesktopDownloads);
		addField(applyOtaDownloads);
		addField(applyDlWhileCharging);
		addField(applyPlaybackPri);
		addField(applyViewOrder);
		addField(applyDownloadMore);
		addField(applyDeleteWhenFinished);
		addField(applyAutoAdd);
		addField(applyUpdateFreq);
		addField(new PtSeparatorField(this));
		addField(new PtLabelField(this, "To these podcasts: "));
		podcastCheckboxes = new Vector();
		Vector podcasts = service.getPodcastManager().getPodcasts();
		for(int j=0; j<podcasts.size(); j++) {
			Podcast p = (Podcast)podcasts.elementAt(j);
			// Every podcast starts checked.
			ObjectCheckboxField chkbox = new ObjectCheckboxField(this, p.getDisplayTitle(), p, true);
			addField(chkbox);
			podcastCheckboxes.addElement(chkbox);
		}
		addField(getButton());
	}
	
	/**
	 * Builds an apply button whose click runs apply() and shows an alert only when a message comes
	 * back.
	 */
	public PtButton getButton() {
		return new PtButton(this, "Apply Settings") {
			protected void onClick(PtButton button) {
				String msg = apply();
				if(msg != null) {
					XScreenManager.doAlert(ApplyPodcastSettingsScreen.this, msg);
				}
			}
		};
	}

	@Override
	public String save() {
		// A non-null result carries the warning text. After apply() has been called, null is
		// returned.
		if(!applied) {
			return "Settings not applied (use button on apply screen to apply them)";
		} else {
			return null;
		}
	}
	
	public String apply() {
		// Set before the task starts, so save() stops warning as soon as the button is pressed,
		// even if the task is later interrupted.
		applied = true;
		UpdatingTask task = new UpdatingTask() {
			public void realRun() {
				Podcast lastPodcast = null;
				// Loops over all podcasts, checked or not, so progress counts the whole list.
				for(int i=0; i<podcastCheckboxes.size(); i++) {
					try {
						// Progress is reported as i of size; for example, 2 of 5 before the third
						// podcast. An interruption ends the task early: podcasts already handled
						// keep their saved changes, and no "applied" alert appears.
						updateProgress("Updating podcasts", i, podcastCheckboxes.size());
					} catch (OperationInterruptedException e) {
						return;
					}
					ObjectCheckboxField chkbox = (ObjectCheckboxField)podcastCheckboxes.elementAt(i);
					if(chkbox.getChecked()) {
						Podcast p = (Podcast)(chkbox.getObject());
						// Each group is written only when its checkbox is checked. Otherwise the
						// podcast keeps its current value.
						if(applyToKeep.getChecked()) {
							p.setNumToKeep(toKeepValue);
						}
						if(applyAutoDl.getChecked()) {
							p.setAutoDownloadNum(newToDownloadValue);
						}
						if(applyDlOrder.getChecked()) {
							p.setDownloadOrderMode(downloadOrderMode);
						}
						if(applyAllowedTypes.getChecked()) {
							p.setAllowedDownloadTypes(allowedTypes);
						}
						if(applyWifiDownloads.getChecked()) {
							p.setWifiDownloadWhat(wifiDownloads);
						}
						if(applyDesktopDownloads.getChecked()) {
							p.setDesktopDownloadWhat(desktopDownloads);
						}
						if(applyOtaDownloads.getChecked()) {
							p.setOtaDownloadWhat(otaDownloads);
						}
						if(applyPlaybackPri.getChecked() ) {
							p.setPlaybackPriority(playbackPriorityValue);
						}
						if(applyViewOrder.getChecked()) {
							p.setViewPriority(viewPriorityValue);
						}
						if(applyAutoAdd.getChecked()) {
							// The same vector instance is handed to every selected podcast.
							p.setAutoAddToPlaylists(autoAddToPlaylistValue);
						}
						// The update-time checkbox controls both the interval and the time
						// together.
						if(applyUpdateFreq.getChecked()) {
							p.setUpdateInterval(updateIntervalValue);
							p.setUpdateTime(updateTimeValue);
						}
						if(applyDownloadMore.getChecked()) {
							p.setDownloadMoreAfterDelete(downloadMoreAfterDelete);
						}
						if(applyDeleteWhenFinished.getChecked()) {
							p.setDeleteAfterListening(deleteWhenFinished);
						}
						if(applyTags.getChecked()) {
							p.setTags(tagsValue);
						}
						if(applyDlWhileCharging.getChecked()) {
							p.setDownloadWhileCharging(whileCharging);
						}
						lastPodcast = p;
						// Each podcast is saved as soon as it is updated, not in one batch at the
						// end.
						p.save();
					}
					// Once any podcast has changed, the most recently changed one is marked
					// altered on every later iteration. For example, with A checked and B
					// unchecked, A is marked on both passes.
					if(lastPodcast != null) {
						service.getPodcastManager().setPodcastAltered(lastPodcast);
					}
				}
				// Reached only when the loop finishes without interruption.
				XScreenManager.doAlert(ApplyPodcastSettingsScreen.this, "Settings applied!");
			}
		};
				
		// Runs the task under this title; apply() returns null right after start().
		BetterForegroundRunner bfr = new BetterForegroundRunner(this, "Updating podcasts", null, null, task);
		bfr.start();
		
		return null;
	}
}
