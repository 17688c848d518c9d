/*
 * Shows short help tips as choice dialogs, with at most one in progress at a time. The
 * displayHelpDialog overloads all funnel into the six-argument version. That version claims the
 * static inProgress flag under mutex, fills in built-in text by message id, and skips ids the
 * settings record as dismissed. go then posts a ChoiceDialog to the event thread. The flag is
 * released when a choice is made, when there is no title to show, or when the id was dismissed.
 * "More Info" opens a text screen with the verbose text, and the dialog's checked option stores
 * the id as dismissed.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.GenericTextDisplayScreen;
import net.belrazo.podtrapper.ui.dialogs.ChoiceDialog;
import net.belrazo.xui.XScreenManager;

public class HelpBox {
	/**
	 * Ids run from 0 to 11; each selects its built-in text in the switch and is also the key
	 * passed to get/setHelpDialogDismissed.
	 */
	public static final int MSG_CELLULAR_DOWNLOADING = 0;
	public static final int MSG_STORM_COMPAT_MODE = 1;
	public static final int MSG_MASS_STORAGE_MODE = 2;
	public static final int MSG_OVER_TO_KEEP = 3;
	public static final int MSG_USAGE = 4;
	public static final int MSG_NEW_PODCAST_SETTINGS = 5;
	public static final int MSG_IT_POLICY = 6;
	public static final int MSG_CELLULAR_DOWNLOADING_ON_BY_DEFAULT = 7;
	public static final int MSG_BUFFER_TOGGLE_MESSAGE = 8;
	public static final int MSG_BUFFER_PLAYBACK_ON = 9;
	public static final int MSG_OVER_FEED_LIMIT = 10;
	public static final int MSG_AUTO_STOP = 11;
	
	
	/**
	 * Guards inProgress; shared by every caller on every thread.
	 */
	static final Object mutex = new Object();
	// only one help dialog is shown at a time
	static boolean inProgress = false;
	
	/**
	 * Runs on the calling thread and uses the built-in text for id.
	 */
	public static boolean displayHelpDialog( final Context context, final PodcatcherService podcatcher, final int id) {
		return displayHelpDialog(context, podcatcher, id, false, null, null);
	}
	
	/**
	 * Caller-supplied text replaces the built-in text for id; the id still decides whether the tip
	 * was dismissed.
	 */
	public static boolean displayHelpDialog( final Context context, final PodcatcherService psc, final int id, 
			final String title, final String verbose) {
		return displayHelpDialog(context, psc, id, false, title, verbose);
	}
	
	public static boolean displayHelpDialog( final Context context, final PodcatcherService psc, final int id, final boolean newThread) {
		return displayHelpDialog(context, psc, id, newThread, null, null);
	}
	
	/**
	 * Returns true when a dialog was requested or another tip was already in progress, and false
	 * only when the id is marked dismissed.
	 */
	public static boolean displayHelpDialog( final Context context, final PodcatcherService psc, final int id, final boolean newThread, 
			String title, String verbose) {	
		// Check and set happen in one synchronized block, so two concurrent callers cannot both
		// get past it; the loser returns true and shows nothing.
		synchronized (mutex) {
			if ( inProgress) {
				return true;
			}
			inProgress = true;
		}
		
		// Built-in text is used only when both are null; if the caller gives either one, the other
		// stays as passed. An id with no case leaves title null, so go shows nothing and just
		// releases the flag. Example: MSG_CELLULAR_DOWNLOADING sets only a title, so the dialog
		// gets a single Dismiss button.
		if (title == null && verbose == null) {
		    switch (id) {
		    case MSG_CELLULAR_DOWNLOADING:
		        title = "Tip: Downloading over the cell network is disabled by default, you can enable it in the settings screen (Menu->Settings->Download Settings)";
		        break;
		    case MSG_STORM_COMPAT_MODE:
		        title = "Tip: I think you're using a Storm, disabiling compatibility mode greatly improves the experience. Would you like more info?";
		        verbose = "You can disable compatibility mode like this:" + "\n"+ "\n" + "   1. Blackberry Home Screen -> Options -> Advanced Options -> Applications"+ "\n"+ "\n" + 
		        "   2. Find and highlight " + Podcatcher.APP_NAME + " in the list (but don't click it)"+ "\n"+ "\n" + 
		        "   3. Menu -> Disable Compatibility Mode" + "\n"+ "\n" + 
		        "You may need to restart your BlackBerry by pulling the battery for this setting to take effect.";
		        break;
		    case MSG_MASS_STORAGE_MODE:
		        title = "Tip: " + Podcatcher.APP_NAME + " can't download or play when Mass Storage Mode is enabled. Would you like to see more information?";
		        verbose = "Blackberry's have a mode called 'Mass Storage Mode' where when you connect your blackberry to your computer the media card inside your blackberry shows up as a drive. Unfortunately when this happens nothing on the blackberry can see the media card (including " + Podcatcher.APP_NAME + "). It's an easy fix:"+ "\n"+ "\n" + 
		        "From the Blackberry Home Screen:" + "\n"+ "\n" + 
		        "Settings -> Media Card -> Auto Enable Mass Storage Mode When Connected" + "\n"+ "\n" + 
		        "Set that to either 'No' or 'Prompt', and that way you can have your BB connected to your computer and " + Podcatcher.APP_NAME + " can still see the media card.";
                break;
		    case MSG_OVER_TO_KEEP:
		        title = "Note: This podcast has more episodes downloaded than allowed so it was marked to preserve. Would you like more info?";
		        verbose = "To prevent overrunning your media card " + Podcatcher.APP_NAME + " attempts to manage how many episodes are kept for each podcast. By default " + Podcatcher.APP_NAME + " will keep at most 4 episodes, but this number can be adjusted in the 'Edit Podcast' menu item from the main screen. Each time " + Podcatcher.APP_NAME + " updates a podcast it looks at the number of downloaded episodes, and if there are more than this number it begins deleting the oldest podcasts until it falls back under the number to keep. Because the episode you marked for download would push this podcast over its limit " + Podcatcher.APP_NAME + " has toggled the preserve flag so nothing gets automatically deleted. You can manually delete this episode or toggle the preserved flag again if you'd like it to be removed later.";
		        break;
		    case MSG_USAGE:
		        title = "Just a note: " + Podcatcher.APP_NAME + " is currently configured to send anonymous subscription information back to Acme Apps to improve the browser. Would you like more info?";
                verbose = "To try to make the online browser better " + Podcatcher.APP_NAME + " now sends information on your subscriptions back to acmeapps.example. The hope is to implement top podcast lists and other ways to explore podcasts you may not have known about. The only information sent back are the URLs of the podcasts you subscribe to, no other data or any personally identifying data is stored with this data. If you would prefer not to allow this you can disable it in the Settings -> General Settings screen.";
                break;
		    case MSG_NEW_PODCAST_SETTINGS:
                title = "Note, this screen only affects newly added podcasts. To edit settings for existing podcasts use the 'Podcast Settings' menu item from the main screen.";
                break;
		    case MSG_CELLULAR_DOWNLOADING_ON_BY_DEFAULT:
                title = "Note: " + Podcatcher.APP_NAME + " is currently set to download via the cell network which can result in charges. Would you like more information?";
                verbose = "" + Podcatcher.APP_NAME + " can be configured to download over many different mechanisms, including the cellular network, wifi and even through your desktop. By default all of these mechanisms are turned on. If you need to turn some off to avoid data charges, this can be accomplished on the settings screen. (Menu->Settings->Download Settings)";
                break;
		    case MSG_BUFFER_TOGGLE_MESSAGE:
		        title = "You seem to be experiencing a lot of errors playing media, toggling 'Buffer Playback' may help. Would you like more info?";
                verbose = "PodTrapper attempts to detect the proper setting for 'Buffer playback' based on your phone and OS, but sometimes it chooses poorly. You can toggle this setting via the 'Playback Settings' screen via the 'Settings' menu item when on PodTrapper's main screen.";
		        break;
		    case MSG_BUFFER_PLAYBACK_ON:
                title = "The setting 'Buffer Playback' is on, if you experience problems this may be a cause. Would you like more info?";
		        verbose = "'Buffer Playback' can help stabilize playback for some devices and media, but for others it can prevent playback altogether. If you experience problems playing media it's a good thing to toggle (located in the 'Playback Settings' screen) and see if that helps.";
                break;
		    case MSG_OVER_FEED_LIMIT:
                title = "At least one of your podcasts has more episodes than PodTrapper is configured to see. Would you like more info?";
		        verbose = "To limit the amount of memory each podcast can consume PodTrapper has the setting 'Storage Settings -> Max episodes to read from feed'. At least one of your podcasts has more episodes in its feed than the current value for this setting. As a result you may not be seeing all the episodes possible for this feed. If you'd like to see them make sure to increase this setting. Afterward you may want to 'Update and Sort' to get everything back in the proper order.";
                break;
		    case MSG_AUTO_STOP:
                title = "Auto-Stop has prevented playback from resuming. Would you like more info?";
		        verbose = "Auto-Stop is a feature that prevents playback from resuming from outside PodTrapper (via the media keys, for example) after a certain period of time. This helps prevent accidentally starting playback inadverently, in your pocket or in a meeting. It can be toggled in Playback Settings.";
                break;
		    }
		}
	
		// Final copies are needed because title and verbose were reassigned above and the
		// anonymous Thread can capture only final locals.
		final String zTitle = title;
		final String zVerbose = verbose;
		boolean ret;
		
		// go never runs on this path, so the flag must be released here or every later tip would
		// be blocked.
		if (psc.getSettings().getHelpDialogDismissed(id)) {
			synchronized (mutex) {
				inProgress = false;
			}
			ret = false;
		} else {
			// With newThread, go runs on a fresh thread; either way go only posts work to the
			// event thread, and any exception from it is swallowed.
			if ( newThread ) {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							go(context, psc, id, zTitle, zVerbose);
						} catch ( Exception e) {
							;
						}
					}
				};
				t.start();
			} else { 
				try {
					go(context, psc, id, zTitle, zVerbose);
				} catch ( Exception e) {
					;
				}
			}
			// True means the dialog was handed off, not that it has been shown or answered yet.
			ret = true;
		}
		return ret;
	}
	
	/**
	 * With a title, builds and posts the dialog; without one, only clears inProgress so later tips
	 * can appear.
	 */
	private static void go( final Context inContext, final PodcatcherService podcatcher, final int id, final String title, final String verbose) {
		if (title != null) {
			ContextRunnable runnable = new ContextRunnable() {
				public void run(final Context context) {
					String choices[] = null;
					int choiceInts[] = null;
					// The choice values mean 1 for "More Info" and 0 for "Dismiss"; onChoiceMade
					// tests for 1.
					if (verbose != null) {
						choices = new String[] { "More Info", "Dismiss" };
						choiceInts = new int[]  { 1, 0 };
					} else {
						choices = new String[] { "Dismiss" };
						choiceInts = new int[] { 0 };
					}
					// The dialog is created inside the runnable, so both construction and show
					// happen on the event thread whichever thread called go.
					ChoiceDialog d = new ChoiceDialog(context, title, choices, choiceInts, true) {
						@Override
						protected void onChoiceMade(String choiceName,
								int choiceValue, boolean optionChecked) {
							// Released before anything else, so the next tip can appear even while
							// the "More Info" screen is open.
							synchronized (mutex) {
								inProgress = false;
							}
							// Once the id is stored as dismissed, later calls with this id return
							// false without showing anything.
							if (optionChecked) {
								podcatcher.getSettings().setHelpDialogDismissed(id);
							}
							if (choiceValue == 1) {
								context.startActivity(GenericTextDisplayScreen.createIntent(context, "Help", verbose));
							}
						}
					};
					d.show();
				}
			};
			XScreenManager.runInEventThread(inContext, runnable);
		} else {
			synchronized (mutex) {
				inProgress = false;
			}
		}
	}
}
