/*
 * Tests the trial and registration flow through the settings screens and the service. The licence
 * check refuses, so start waits until the service reports itself unregistered. One test enters a
 * wrong key and sees it refused but stored. The other moves the stored install time back 31 days
 * and restarts. It then checks the expiry dialog and that a feed download is refused before any
 * request reaches the local server. Before that test stops the service, it restores the install
 * time so the player can quit.
 */
package net.belrazo.podtrapper.plat.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RegistrationTest extends ProgramTest {
	/** Starts the service and waits until the licence check (the stand-in refuses) has decided. */
	private static PodcatcherService start() {
		PodcatcherService s = Host.startService();
		Host.waitFor("licence check refused", () -> !s.isRegistered());
		return s;
	}

	@Test
	public void screenShowsTheTrialDaysLeftAndAWrongKeyIsRefused() throws Exception {
		PodcatcherService s = start();
		ActivityController<MainSettingsScreen> main = Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		// The trial warning appears as the main settings screen opens and must be dismissed before
		// its buttons are used.
		Ui.answer("This trial version of PodTrapper will expire in 30 days", "Ok");
		ActivityController<? extends Activity> reg = Ui.button(main, "Registration Settings");
		Ui.answer("will expire in 30 days", "Ok");
		Ui.type(reg.get(), "Registration key:", "ABCDEF123456");
		// Going back to the main screen triggers the key check, and the invalid-key dialog
		// follows.
		Ui.back(reg, main);
		Ui.answer("Invalid registration key, mistyped some characters?", "Ok");
		assertFalse(s.isRegistered());
		// The key is stored even though it was refused.
		assertEquals("ABCDEF123456", s.getPlatform().getDataStore().getRegistrationKey());
	}

	@Test
	public void afterThirtyDaysTheTrialExpiresAndDownloadsAreRefused() throws Exception {
		PodcatcherService first = start();
		BBDataStoreOS store = first.getPlatform().getDataStore();
		Host.stopService();
		// The first player must have quit before the registration data is changed and saved for
		// the next start.
		Host.waitFor("player quit", first.getPlayerManager()::isSafeToClose);
		// 31L keeps the product in long. 31 * 24 * 60 * 60 * 1000 = 2678400000, which would
		// overflow int's 2147483647, and which places the install date past the 30-day trial.
		store.registration.put(BBDataStore.REGISTRATION_INSTALL_TIME_KEY, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		store.saveRegistration();

		PodcatcherService s = start();
		assertTrue(s.isExpired());
		Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		Ui.answer("this version of PodTrapper has expired", "Ok");
		AtomicInteger asked = new AtomicInteger();
		// The feed handler counts requests and answers 404. A final count of 0 shows the refusal
		// came before any connection.
		String feed = Host.serve("/feed.xml", x -> {
			asked.incrementAndGet();
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		Podcast.addMany(null, s, feed);
		// The refusal is found only through the download queue's log text.
		Host.waitFor("feed download refused", () -> {
			StringWriter log = new StringWriter();
			s.getDownloadQueue().collectLogs(log);
			return log.toString().contains("Registration/Trial Expired");
		});
		assertEquals(0, asked.get());
		// Back inside the trial before the service stops: an expired player drops even its quit, and its
		// thread would stay behind for the tests after this one.
		store = s.getPlatform().getDataStore();
		store.registration.put(BBDataStore.REGISTRATION_INSTALL_TIME_KEY, System.currentTimeMillis());
		// Makes the service re-evaluate registration so that the restored install time takes
		// effect before the stop.
		store.invalidateRegState();
		Host.stopService();
		Host.waitFor("player quit", s.getPlayerManager()::isSafeToClose);
	}
}
