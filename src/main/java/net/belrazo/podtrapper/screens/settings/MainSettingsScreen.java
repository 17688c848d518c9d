/*
 * Acts as the settings hub: once the service connects, it fills the screen with buttons that open
 * the other settings screens through their createIntent methods. Further buttons edit the default
 * podcast, run the sleep timer, open bookmarks and, depending on CorpSettings, email logs. The
 * sleep timer button asks the service whether a timer is running, then offers either to cancel it
 * or to start one for a chosen duration. A menu item starts a manual update check.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.app.LogGatherer;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.BookmarkScreen;
import net.belrazo.podtrapper.screens.EditPodcastScreen;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.xui.XScreenManager;

public class MainSettingsScreen extends SettingsScreen {
	
	private PodcatcherService service;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectToService();
	}
	
	@Override
	protected void onServiceConnected(PodcatcherService service) {
		// Kept so the button handlers and the menu item can reach the service after connection.
		this.service = service;
		super.onServiceConnected(service);
		
		addField(createButton("General Settings", GeneralSettingsScreen.createIntent(this)));
		addField(createButton("Playback Settings", PlaybackSettingsScreen.createIntent(this)));
		addField(createButton("Download Settings", DownloadSettingsScreen.createIntent(this)));
		
		// Opens the podcast editor on the service's default podcast.
		addField(new PtButton(this, "New Podcast Settings") {
			protected void onClick(PtButton button) {
				startActivity(EditPodcastScreen.createIntent(MainSettingsScreen.this,
						service.getPodcastManager().getDefaultPodcast()));
			}
		});
		
		addField(createButton("Keyboard Settings", KeyboardSettingsScreen.createIntent(this)));
		addField(createButton("Storage Settings", StorageSettingsScreen.createIntent(this)));
		
		addField(createButton("Registration Settings", RegistrationSettingsScreen.createIntent(this)));
		
		// The label reflects the timer state when the screen is built; doSleepTimer checks the
		// state again at click time.
		addField(new PtButton(this, service.isSleepTimerRunning()? "Cancel Sleep Timer" : "Start Sleep Timer") {
			protected void onClick(PtButton button) {
				doSleepTimer();
			}
		});
		
		addField(createButton("View Bookmarks", BookmarkScreen.createIntent(this)));
		
		// Email Logs appears only when displayEmailDeveloperItem() returns false.
		if (!CorpSettings.displayEmailDeveloperItem()) {
			addField(new PtButton(this, "Email Logs") {
				protected void onClick(PtButton button) {
					// Log gathering runs under BetterForegroundRunner, which start() launches with
					// the title Gathering Logs.
					LogGatherer lg = new LogGatherer(MainSettingsScreen.this, service, LogGatherer.ACTION_EMAIL_GENERIC);
					BetterForegroundRunner bgr = new BetterForegroundRunner(MainSettingsScreen.this, "Gathering Logs", null, null, lg);
					
					bgr.start();
				}
			});
		}
		
		setTitle("Settings");
	}
	
	private MyMenuItem checkForUpdates = new MyMenuItem("Check for updates", (short) 100, 1) {
		public void myRun() {
			service.getUpdateManager().startVersionCheck(true);
			XScreenManager.doAlert(MainSettingsScreen.this, "Version check started, you'll be notified if there's a new version.");
		}
	};
	
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(checkForUpdates);
	}
	
	/**
	 * The intent is captured once, so every click on this button starts that same activity.
	 */
	private PtButton createButton(String label, final Intent intent) {
		return new PtButton(this, label) {
			protected void onClick(PtButton button) {
				startActivity(intent);
			}
		};
	}
	
	private void doSleepTimer() {
		if (service.isSleepTimerRunning()) {
			XScreenManager.askYesNo(this, "Cancel sleep timer?", true, 
					new Runnable() {
						public void run() {
							service.cancelSleepTimer();
						}
					});
		} else {
			String[] choices = {
					"15 Minutes",
					"30 Minutes",
					"45 Minutes",
					"1 Hour",
					"1.5 Hours",
					"2 Hours",
					"Cancel"
			};
			
			// Durations in milliseconds, -1 means cancel
			int values[] = { 1000*60*15, 1000*60*30, 1000*60*45, 1000*60*60, 1000*60*90, 1000*60*120, -1 };
			
			// Each label is paired with a duration in values, e.g. 1 Hour is 1000*60*60 =
			// 3,600,000 ms and 1.5 Hours is 5,400,000 ms. The handler starts the timer only when
			// its value is not the -1 paired with Cancel.
			XScreenManager.askChoices(this, "How long of a sleep timer?", choices, values, 60,
					new XScreenManager.DlgChoiceHandler() {
						public void handleChoice(Object choice, int val) {
							if (val != -1) {							
								service.startSleepTimer(val);
							}
						}
					});
		}
	}
	
	public static Intent createIntent(Context c) {
		return new Intent().setClass(c, MainSettingsScreen.class);
	}
	
	/**
	 * This screen holds no editable fields, so there is nothing to write and no message to return.
	 */
	@Override
	public String save() {
		return null;
	}
	
}
