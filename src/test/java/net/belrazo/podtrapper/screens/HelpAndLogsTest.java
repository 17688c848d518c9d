/*
 * Exercises help and logs. The help screen opens the web page of the screen that asked for it, and
 * About shows version and registration text. A startup tip stays away after its checkboxes are
 * ticked and the service restarts. "Email developer" attaches a gzipped log with a fixed header.
 * An episode's download log opens in a text screen.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.screens.settings.GeneralSettingsScreen;
import net.belrazo.podtrapper.ui.HelpBox;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class HelpAndLogsTest extends ProgramTest {
	@Test
	public void helpOpensTheAskingScreensPageAndAboutShowsTheVersion() throws Exception {
		PodcatcherService s = Host.startService();
		ActivityController<GeneralSettingsScreen> g = Ui.open(GeneralSettingsScreen.class, GeneralSettingsScreen.createIntent(s));
		Ui.menu(g.get(), "Help / Support");
		Activity help = Ui.next(g.get()).get();
		assertEquals("PodTrapper Help", Ui.title(help));
		Ui.click(help, "Screen Help");
		Intent page = Ui.started(help);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Opened from general settings, "Screen Help" targets that screen's page under the help
		// site, while "User Manual" always targets "main".
		assertEquals(Uri.parse(Podcatcher.HELP_SITE + "generalsettings"), page.getData());
		Ui.click(help, "User Manual");
		assertEquals(Uri.parse(Podcatcher.HELP_SITE + "main"), Ui.started(help).getData());

		ActivityController<PodcatcherMainScreenOS> main = Ui.open(PodcatcherMainScreenOS.class, new Intent(s, PodcatcherMainScreenOS.class));
		Ui.menu(main.get(), "About");
		Activity about = Ui.next(main.get()).get();
		assertEquals("About PodTrapper", Ui.title(about));
		assertTrue(Ui.text(about).contains("Version 3.0.20\nRegister at " + Podcatcher.REG_WEBSITE));
	}

	@Test
	public void tipOffersMoreInfoAndStaysAwayOnceToldNotToShow() throws Exception {
		// A fresh process: no tip left pending by an earlier test in this JVM.
		Field pending = HelpBox.class.getDeclaredField("inProgress");
		// setAccessible lets the field be written whatever its declared access; the static value
		// would otherwise carry over between tests in the same JVM.
		pending.setAccessible(true);
		pending.set(null, false);
		PodcatcherService s = Host.startService();
		ActivityController<PodcatcherMainScreenOS> main = Ui.open(PodcatcherMainScreenOS.class, new Intent(s, PodcatcherMainScreenOS.class));
		View tip = Ui.dialog("currently set to download via the cell network");
		// Every checkbox in the tip is ticked, including its "do not show again" choice, before
		// the tip is left through More Info.
		for (CheckBox box : Ui.views(tip, CheckBox.class)) {
			box.setChecked(true);
		}
		Ui.click(tip, "More Info");
		Activity info = Ui.next(main.get()).get();
		assertEquals("Help", Ui.title(info));
		assertTrue(Ui.text(info).contains("can be configured to download over many different mechanisms"));

		// The activity is closed and the service restarted, so the next main screen runs a fresh
		// startup with the stored choice.
		Ui.close(main);
		Host.stopService();
		s = Host.startService();
		Ui.open(PodcatcherMainScreenOS.class, new Intent(s, PodcatcherMainScreenOS.class));
		// Waiting for the trial dialog ensures startup dialogs are up before the check that the
		// tip is absent.
		Ui.dialog("This trial version");
		assertNull(Ui.showing("download via the cell network"));
	}

	@Test
	public void emailDeveloperSendsTheLogsGzipped() throws Exception {
		PodcatcherService s = Host.startService();
		Activity help = Ui.open(HelpScreen.class, HelpScreen.createIntent(s, "main")).get();
		Ui.click(help, "Email developer");
		// Two dialogs come before the chooser: attaching logs is accepted, and the note about
		// describing the issue is dismissed.
		Ui.answer("Would you like to attach diagnostic logs to your email?", "Yes");
		Ui.answer("Please enter details of the issue in the content of the email.", "Ok");
		Intent send = Ui.sentThroughChooser(help);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/x-gzip", send.getType());
		assertEquals(Podcatcher.APP_EMAIL, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Message from PodTrapper 3.0.20 user with logs ("));
		// The attachment is read as a file through its Uri's path.
		File log = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("log.txt.gz", log.getName());
		// The attachment is decompressed in full and decoded as UTF-8. Its text has to begin with
		// the version header and contain the service log section.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(log))) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text.startsWith("PodTrapper Version: 3.0.20\nJDE Target: "));
			assertTrue(text.contains("\n\nService Log:\n\n"));
		}
	}

	@Test
	public void episodesDownloadLogOpensInTheTextScreen() throws Exception {
		PodcatcherService s = Host.startService();
		Episode e = Media.downloadedEpisode(s);
		Activity screen = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(s, e)).get();
		Ui.menu(screen, "View download log");
		Activity log = Ui.next(screen).get();
		assertEquals("Download log", Ui.title(log));
		// The log names the full URL the episode was fetched from.
		assertTrue(Ui.text(log).contains("Beginning download of " + Host.server + "/ep1.mp3"));
	}
}
