/*
 * Drives the version check against a local HTTP server and checks how the program shuts down. A
 * newer version, answered Yes, must stop the service, close the settings screen and open the
 * update page. It must also leave the download queue and player safe to close, write a backup and
 * mark the widget as not running. The main screen's Exit must stop the service the same way.
 * Further tests check what the settings screen's manual check reports for each kind of server
 * answer, and that the alarm the update loop schedules starts the service again.
 */
package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.belrazo.podtrapper.R;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.widgets.PodTrapperWidgetProviderSmall;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class UpdateAndExitTest extends ProgramTest {
	/** The server lives on after the test: later tests' version checks get no answer from it. */
	@After
	public void stopAnswering() {
		// The path stays registered on the shared server, so it is replaced with a handler that
		// answers 404 and sends no body.
		Host.serve("/version.pl", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
	}

	@Test
	public void newerVersionYesAndExitYesShutDownInOrderAndTheFormerOpensTheUpdatePage() throws Exception {
		String update = Host.serve("/update.html", "text/html", "new".getBytes());
		// The answer gives a version and the URL of the update page just served; this test expects
		// 3.0.21 to count as newer than the running program.
		Host.serve("/version.pl", "text/plain", ("PTVC1 3.0.21 " + update).getBytes());
		PodcatcherService s = Host.startService();
		Media.downloadedEpisode(s);
		File backup = new File(s.getSettings().getStoragePath(), "PT_Backup_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".dat");
		// Waits for the startup backup and then deletes it, so a backup found after shutdown can
		// only have been written by the shutdown.
		Host.waitFor("start's backup", backup::exists);
		backup.delete();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(s));
		int widget = widgets.createWidget(PodTrapperWidgetProviderSmall.class, R.layout.podtrapper_widget);

		ActivityController<MainSettingsScreen> main = Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		Ui.answer("A new version of PodTrapper is available!", "Yes");
		Host.waitFor("service stopped", s::isStopped);
		Host.waitFor("screen closed", main.get()::isFinishing);
		Intent page = Ui.started(main.get());
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse(update), page.getData());
		assertTrue(s.getDownloadQueue().isSafeToClose());
		assertTrue(s.getPlayerManager().isSafeToClose());
		assertTrue(backup.length() > 0);
		// The widget is created before the service stops, so its text shows what stopping pushed
		// to it.
		assertEquals("PodTrapper is not running.", ((TextView) widgets.getViewFor(widget).findViewById(R.id.text)).getText().toString());

		// Exit on the main screen, answered Yes, shuts down the same way.
		PodcatcherService again = Host.startServiceWithFreeSpace();
		ActivityController<PodcatcherMainScreenOS> home = Ui.open(PodcatcherMainScreenOS.class, new Intent(again, PodcatcherMainScreenOS.class));
		Ui.menu(home.get(), "Exit");
		Ui.answer("Are you sure you want to exit?", "Yes");
		Host.waitFor("service stopped on Exit", again::isStopped);
		Host.waitFor("main screen closed", home.get()::isFinishing);
		assertTrue(again.getDownloadQueue().isSafeToClose());
		assertTrue(again.getPlayerManager().isSafeToClose());
	}

	@Test
	public void askedCheckTellsTheLatestVersionOrAnIncompleteAnswerAndPtdisableMarksTheKeyInvalid() {
		Host.serve("/version.pl", "text/plain", "PTVC1 3.0.20 http://127.0.0.1/none".getBytes());
		PodcatcherService s = Host.startService();
		// Waits for the check that startup runs, so the manual checks below are the only ones
		// still running.
		Host.waitFor("start's version check", () -> s.getSettings().getVersionCheckTime() > 0);
		ActivityController<MainSettingsScreen> main = Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		Ui.menu(main.get(), "Check for updates");
		Ui.answer("You are using the latest version of PodTrapper", "Ok");
		// Neither an answer without a URL nor PTDISABLE without a key counts as a valid reply;
		// each is reported as an error.
		for (String answer : new String[] { "PTVC1 3.0.21", "PTDISABLE" }) {
			Host.serve("/version.pl", "text/plain", answer.getBytes());
			Ui.menu(main.get(), "Check for updates");
			Ui.answer("Error checking for updates", "Ok");
		}
		s.getPlatform().getDataStore().setRegistrationKey("ABCDEF123456");
		// PTDISABLE followed by the key now stored marks the program invalid, as the two
		// assertions around the next check show.
		Host.serve("/version.pl", "text/plain", "PTDISABLE ABCDEF123456".getBytes());
		assertFalse(s.isInvalid());
		Ui.menu(main.get(), "Check for updates");
		Ui.answer("the registration code you're using has been moved to a new device or is otherwise invalid", "Ok");
		assertTrue(s.isInvalid());
	}

	@Test
	public void alarmSetByTheUpdateLoopStartsTheServiceAgain() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Host.startService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Waits until startup has scheduled an alarm, so there is one to fire after the service
		// stops.
		Host.waitFor("restart alarm", () -> alarms.peekNextScheduledAlarm() != null);
		Host.stopService();
		// Clears the record of started services, so the service found below can only have been
		// started by the fired alarm.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.idle(100);
		assertEquals(PodcatcherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
