/*
 * Builds the general settings form once the service connects, then writes every field back to the
 * shared settings in save(). onServiceConnected creates each field from its stored value and adds
 * most of them to the screen; save() reads them all, gathers restart notices into one message and
 * then calls the download queue. Buttons and menu items export the feeds, restore from a chosen
 * backup, or reset everything: that deletes every podcast, wipes the data store and exits the app.
 * save() reads the fields directly, so onServiceConnected must have run first.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MenuItemButton;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.foreground.ForegroundRunner;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.util.DeviceUtil;
import net.belrazo.xui.XScreenManager;

public class GeneralSettingsScreen extends SettingsScreen {
	EnumField updateCheck;
	YesNoField runOnStart;
	YesNoField playPauseBringToFront;
	YesNoField advancedDisplay;
	YesNoField pauseVidOnHide;
	YesNoField allowUsage;
	EnumField minFont;
	YesNoField carMode;
	YesNoField disableThumbnails;
	
	/**
	 * Taken from the service on connect; save() writes every value through it.
	 */
	SettingsManager settings;
	
	private PodcatcherService service;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle("General Settings");
        connectToService();
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		settings = service.getSettings();		
		
		// Run-on-start is read from and written to PodcatcherOS rather than SettingsManager.
		runOnStart = new YesNoField(this, "Run when phone starts: ", PodcatcherOS.getRunOnStart(this));
		addField(runOnStart);
		
		playPauseBringToFront = new YesNoField(this, "Play/Pause Icon Switches to PT: ", settings.getPlayPauseBringToFront());
		addField(playPauseBringToFront);
		
		// Created so save() can read it, but not shown
		pauseVidOnHide = new YesNoField(this, "Pause videos when not displayed: ", settings.getPauseVidOnHide());
		
		// The field is always built but shown only if car mode is already on or the device has a
		// touch screen. When it is hidden, save() writes back its initial value,
		// settings.getCarMode(), which leaves the setting unchanged.
		carMode = new YesNoField(this, "Car Mode: ", settings.getCarMode());
		if (settings.getCarMode() || DeviceUtil.isTouchScreen())
			addField(carMode);
		
		disableThumbnails = new YesNoField(this, "Disable thumbnails: ", settings.getThumbnailsDisabled());
		addField(disableThumbnails);

		allowUsage = new YesNoField(this, "Allow anonymous stats: ", settings.getAllowUsage());
		addField(allowUsage);

		
		// Choice values match their positions, so the stored beta flag maps to 1 or 0 here, and
		// save() maps the value 1 back to true.
		EnumFieldObject updateSites[] = { new EnumFieldObject("Release Version", 0),
				new EnumFieldObject("Beta Version", 1) };
		
		updateCheck = EnumField.build(this, "Notify of new PodTrapper: ", updateSites,
				settings.getUpdateCheckBeta() ? 1 : 0);
		addField(updateCheck);
		
		advancedDisplay = new YesNoField(this, "Advanced Info Display: ", settings.getAdvancedDisplay());
		addField(advancedDisplay);
		
		EnumFieldObject sizes[] = {
				new EnumFieldObject("50%", 50),
				new EnumFieldObject("60%", 60),
				new EnumFieldObject("70%", 70),
				new EnumFieldObject("80%", 80),
				new EnumFieldObject("90%", 90),
				new EnumFieldObject("100%", 100),
				new EnumFieldObject("110%", 110),
				new EnumFieldObject("120%", 120),
				new EnumFieldObject("130%", 130),
				new EnumFieldObject("150%", 150),
				new EnumFieldObject("200%", 200),
				new EnumFieldObject("250%", 250),
				new EnumFieldObject("300%", 300),
				new EnumFieldObject("400%", 400)
		};
		// The stored size, e.g. 100, is passed as the initial choice; save() compares the chosen
		// value against it to decide whether a restart notice is needed.
		minFont = EnumField.build(this, "Font Size: ", sizes, SettingsManager.getMinFontSize(this));
		addField(minFont);
		
		// Export and restore appear both as buttons here and in the menu.
		addField(new MenuItemButton(this, exportFeeds));
		addField(new MenuItemButton(this, restoreFromBackup));
	}
	
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(exportFeeds);
		menu.add(restoreFromBackup);
		menu.add(reset);
		menu.add(new HelpMenuItem(this, "generalsettings"));
	}
	
	/**
	 * Returns null when nothing needs a restart. Otherwise it returns the notices joined by
	 * appendMsg, e.g. both the thumbnail and the font message when both changed.
	 */
	public String save() {
		String msg = null;
		
		PodcatcherOS.setRunOnStart(this, runOnStart.getBoolValue());
		
		settings.setPlayPauseBringToFront(playPauseBringToFront.getBoolValue());
		settings.setAdvancedDisplay(advancedDisplay.getBoolValue());
		settings.setPauseVidOnHide(pauseVidOnHide.getBoolValue());
		settings.setCarMode(carMode.getBoolValue());
		// This comparison must run before setThumbnailsDisabled, because after the setter the
		// stored value always equals the field.
		if (disableThumbnails.getBoolValue() != settings.getThumbnailsDisabled())
			msg = appendMsg(msg, "Thumbnail changes will apply after " + Podcatcher.APP_NAME + " is restarted");
		settings.setThumbnailsDisabled(disableThumbnails.getBoolValue());
		if (minFont != null) {
			int fontSize = minFont.getValue();
			// The size is written only when it changed, e.g. from 100 to 120, and the change adds
			// the restart notice.
			if (fontSize != SettingsManager.getMinFontSize(this)) {
				msg = appendMsg(msg, "Font size will change after " + Podcatcher.APP_NAME + " is restarted");
				settings.setMinFontSize(this, fontSize);
			}
		}
		
		settings.setAllowUsage(allowUsage.getBoolValue());
		
		settings.setUpdateCheckBeta(updateCheck.getValue() == 1? true : false);

		// Called only after every setter has run, so anything checkCurrentDownload reads from
		// settings is already up to date.
		service.getDownloadQueue().checkCurrentDownload(true);
		
		return msg;
	}
	
	private MyMenuItem restoreFromBackup = new MyMenuItem("Restore from Backup", (short) 500, 10) {
		public void myRun() {
			restore();
		}
	};
	
	/**
	 * Turns the podcast list into OPML bytes and passes them to the email helper as an XML
	 * attachment named PodTrapperExport.xml.
	 */
	private MyMenuItem exportFeeds = new MyMenuItem("Export Feeds", (short) 100, 1) {
		public void myRun() {
			byte[] opml = service.getPodcastManager().generateOpml();
			DeviceUtil.email(GeneralSettingsScreen.this, null, null, "PodTrapper Feed Export", "", "PodTrapperExport.xml", "text/xml", opml);
		}
	};
	
	/**
	 * After confirmation the purge runs through ForegroundRunner. The download queue is told to
	 * finish and polled before anything is deleted.
	 */
	private MyMenuItem reset = new MyMenuItem("Reset saved data", (short) 600, 1) {
		public void myRun() {			
			XScreenManager.askYesNo(GeneralSettingsScreen.this, "This will delete information about all podcasts and settings, are you sure?", false,
					new Runnable() {
						public void run() {
							ForegroundRunner.go(GeneralSettingsScreen.this, "Purging data", null, new Runnable() {
								public void run() {
									service.getDownloadQueue().finish();
									
									int i;
									
									// Wait up to about 10 seconds for the download queue to stop
									for (i = 0; i < 100; i++) {
										if (service.getDownloadQueue().isSafeToClose())
											break;
										try {
											Thread.sleep(100);
										} catch (Exception e) { }
									}
									
									BBDataStoreOS store = service.getPlatform().getDataStore();
									
									Vector v = service.getPodcastManager().getPodcasts();
									// Walks from the end so that, if doDelete removes the podcast
									// from this same vector, the remaining indices stay valid.
									for (i = v.size() - 1; i >= 0; i--)
										((Podcast)v.elementAt(i)).doDelete();
									
									// The store is reset only after the podcasts are deleted, then
									// saved. The alert's runner then exits the app.
									store.reset();
									store.save(true, true);
									
									XScreenManager.doModalAlert(GeneralSettingsScreen.this, 
											"Settings deleted, the application will now close, please restart it to begin again.",
											PodcatcherOS.getHardExitRunner());
								}
							});
						}
					});
		}		
	};
	
	/**
	 * With no backups, only an alert is shown. Otherwise the BackupFile array itself is the choice
	 * list, so the handler casts the chosen object back to BackupFile and asks a second
	 * confirmation before doRestore.
	 */
	private void restore() {
		PodcatcherService.BackupFile[] versions = service.getAvailableBackupVersions();
		if (versions.length == 0) {
			XScreenManager.doAlert(this, "There are no existing backups to restore from");
		} else {
			XScreenManager.askChoices(this, "Which version's data would you like to restore from?", versions, null, 0, 
					new XScreenManager.DlgChoiceHandler() {
						public void handleChoice(Object choiceStr, int choiceIndex) {
							final PodcatcherService.BackupFile  versionToUse = (PodcatcherService.BackupFile)choiceStr;
							
							XScreenManager.askYesNo(GeneralSettingsScreen.this, 
									"This will restore all settings from a previous version, which may be older data than your current settings. Are you sure? (" + 
									Podcatcher.APP_NAME + " will exit after restoring, please restart it)",
									false,
									new Runnable() {
										public void run() {
											PodcatcherOS.doRestore(GeneralSettingsScreen.this, service, versionToUse);
										}
									});
						}
					});
		}
	}
	
	/**
	 * Explicit intent for this screen, used by the General Settings button in MainSettingsScreen.
	 */
	static public Intent createIntent(Context c) {
		return new Intent().setClass(c, GeneralSettingsScreen.class);
	}
}
