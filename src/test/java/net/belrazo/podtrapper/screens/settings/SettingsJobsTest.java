/*
 * Checks three settings jobs. Values chosen on five settings screens must be saved when each
 * screen is left and read back after the service restarts. The boot broadcast must start the
 * service only when run-on-start is Yes. Reset saved data, from either of two screens, must delete
 * downloaded files, podcasts, bookmarks and changed settings and exit once. Each screen is reached
 * from the main settings screen with Ui.button, and Ui.back returns to it.
 */
package net.belrazo.podtrapper.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.screens.EpisodeScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsJobsTest extends ProgramTest {
	@Test
	public void valuesChangedOnEachScreenAreSavedOnCloseAndReadBackAfterARestart() throws Exception {
		PodcatcherService s = Host.startService();
		ActivityController<MainSettingsScreen> main = Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		// Ui.button returns the controller of the screen that the button opened, and c is reused
		// for each of the five screens.
		ActivityController<? extends Activity> c = Ui.button(main, "General Settings");
		Ui.choose(c.get(), "Run when phone starts: ", "Yes");
		Ui.choose(c.get(), "Allow anonymous stats: ", "No");
		Ui.choose(c.get(), "Font Size: ", "120%");
		Ui.back(c, main);
		// Leaving General Settings after the font change raises this notice, which must be
		// answered before the next button is pressed.
		Ui.answer("Font size will change after PodTrapper is restarted", "Ok");
		c = Ui.button(main, "Playback Settings");
		Ui.choose(c.get(), "Auto Resume when Interrupted: ", "No");
		Ui.back(c, main);
		c = Ui.button(main, "Download Settings");
		Ui.choose(c.get(), "Min Battery Level: ", "30%");
		Ui.back(c, main);
		c = Ui.button(main, "Keyboard Settings");
		Ui.choose(c.get(), "Rewind a Little: ", "10s");
		Ui.back(c, main);
		c = Ui.button(main, "Storage Settings");
		Ui.choose(c.get(), "Max episodes to read from feed:", "250");
		Ui.back(c, main);
		// The main screen is closed, and the service then stopped and restarted, so that the
		// values are read back from storage and not from memory.
		Ui.close(main);

		Host.stopService();
		SettingsManager settings = Host.startService().getSettings();
		assertFalse(settings.getAllowUsage());
		assertFalse(settings.getAutoResume());
		assertEquals(30, settings.getBatteryLowLevel());
		assertEquals(10, settings.getRwLittle());
		assertEquals(250, settings.getMaxFeedSize());
		// Font size and run-on-start are not read through SettingsManager but from the
		// "OsLevelPrefs" preferences as ints: 120 for 120% and 1 for Yes.
		SharedPreferences os = RuntimeEnvironment.getApplication().getSharedPreferences("OsLevelPrefs", 0);
		assertEquals(120, os.getInt("fontSize", 100));
		assertEquals(1, os.getInt("runOnStart", 0));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenRunOnStartIsSet() {
		PodcatcherService s = Host.startService();
		Application app = RuntimeEnvironment.getApplication();
		// Yes runs first and No second, on the same service, so the second pass also shows that
		// the setting can be turned off.
		for (String answer : new String[] { "Yes", "No" }) {
			ActivityController<GeneralSettingsScreen> g = Ui.open(GeneralSettingsScreen.class, GeneralSettingsScreen.createIntent(s));
			Ui.choose(g.get(), "Run when phone starts: ", answer);
			Ui.close(g);
			// Earlier recorded starts are cleared, so getNextStartedService returns only a start
			// caused by the boot broadcast, or null if there was none.
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Host.idle(100);
			Intent started = shadowOf(app).getNextStartedService();
			if (answer.equals("Yes")) {
				assertEquals(PodcatcherService.class.getName(), started.getComponent().getClassName());
			} else {
				assertNull(started);
			}
		}
	}

	@Test
	public void resetSavedDataOnEitherScreenDeletesEveryPodcastsFilesEmptiesTheStoreAndExits() throws Exception {
		PodcatcherService s = Host.startServiceWithFreeSpace();
		// Pass 0 resets from General Settings and pass 1 from Storage Settings, each on freshly
		// downloaded data.
		for (int screen = 0; screen < 2; screen++) {
			List<File> files = new ArrayList<>();
			Episode e = null;
			for (int k = 1; k <= 3; k++) {
				// There are three feeds with one episode each, and e ends as feed 3's Ep1, which
				// is the episode that gets the bookmark.
				e = Media.episode(Media.subscribe(s, Media.feed("/feed" + k + ".xml", Media.serveMedia("/ep" + k + ".mp3")), 1), "Ep1");
				Host.waitFor("Ep1 of feed " + k + " downloaded", e::isDownloadComplete);
				files.add(new File(e.getFilename()));
			}
			Ui.menu(Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(s, e)).get(), "Add Bookmark (M)");
			Ui.answer("Add Bookmark", "Ok");
			// 45 differs from the value of 5 that is expected after the reset, so the check below
			// shows settings were reset too.
			s.getSettings().setRwLittle(45);
			ActivityController<? extends SettingsScreen> c = screen == 0
					? Ui.open(GeneralSettingsScreen.class, GeneralSettingsScreen.createIntent(s))
					: Ui.open(StorageSettingsScreen.class, StorageSettingsScreen.createIntent(s));
			Ui.menu(c.get(), "Reset saved data");
			Ui.answer("This will delete information about all podcasts and settings, are you sure?", "Yes");
			// The closing notice must cause exactly one exit.
			assertEquals(1, Ui.exitsDuring(() -> Ui.answer("Settings deleted, the application will now close", "Ok")));
			Ui.close(c);
			Host.stopService();
			// s is reassigned, so the second pass adds its podcasts to the restarted service.
			s = Host.startService();
			assertEquals(0, s.getPodcastManager().getPodcasts().size());
			assertEquals(0, s.getPodcastManager().getBookmarks().size());
			assertEquals(5, s.getSettings().getRwLittle());
			for (File f : files) {
				assertFalse(f + " left", f.exists());
			}
		}
	}
}
