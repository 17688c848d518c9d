/*
 * Checks what starting the service leaves behind and how its backups are kept. The first test
 * reads the new database file directly, then waits for the registration check and opens the main
 * screen to see the trial state. The second test waits for the startup backup to finish and plants
 * backup files of its own. It then runs one more backup and checks both the list the service
 * reports and which files remain on disk.
 */
package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The service as the screens start it: startup, backups and the foreground notification. */
public class PodcatcherServiceTest extends ProgramTest {

	/**
	 * Joins the first column of every result row, each followed by ';', so a whole query result
	 * compares as one string; a query with no rows gives an empty string.
	 */
	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				b.append(c.getString(0)).append(';');
			}
		}
		return b.toString();
	}

	@Test
	public void startupCreatesTheStoreAndStartsTheTrial() {
		PodcatcherService service = Host.startService();
		// Opens the database read-only beside the running service, so the checks see what startup
		// wrote without going through the service's own access.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(service.getDatabasePath("podtrapper_db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			assertEquals("bookmarks;episodes;files;playlists;podcasts;podcasts_future;settings;",
					rows(db, "SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata' ORDER BY name"));
			// Startup creates exactly one playlist, with id -1; the default podcast checked next
			// has the same id.
			assertEquals("-1:Default;", rows(db, "SELECT id || ':' || name FROM playlists"));
			assertEquals(-1, service.getPodcastManager().getDefaultPodcast().getId());
			assertEquals("-1;", rows(db, "SELECT id FROM podcasts"));
		} finally {
			db.close();
		}
		// The licence stand-in refused (N logs MSG106); the checker has finished unregistered.
		Host.waitFor("licence check", () -> !service.isRegistered());
		assertTrue(service.log().toString().contains("MSG106"));
		// An unregistered start reports 30 days of trial left, and the dialog checked below
		// repeats that count.
		assertEquals(30, service.daysTillExpires());
		assertFalse(service.isExpired());

		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class,
				new Intent(service, PodcatcherMainScreenOS.class)).get();
		assertEquals("Main Screen (Trial)", Ui.title(main));
		StringBuilder shown = new StringBuilder();
		// Gathers the text of every dialog shown so far, since the trial notice may be one of
		// several dialogs the main screen opened.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown.append(Ui.text(d.getWindow().getDecorView()));
		}
		assertTrue(shown.toString(), shown.toString().contains("will expire in 30 days"));
	}

	@Test
	public void backupsAreListedNewestFirstAndOnlyTheTenNewestKept() throws Exception {
		PodcatcherService service = Host.startService();
		File dir = new File(service.getSettings().getStoragePath());
		Calendar c = Calendar.getInstance();
		String today = String.format("%d_%02d_%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE));
		// The update manager's first daily backup runs on the background processor: let it end.
		Host.waitFor("startup backup", () -> new File(dir, "PT_Backup_" + today + ".dat").exists());
		// Queues a task of the test's own and waits for it to run, so the background processor has
		// finished its startup work before the test plants files.
		AtomicBoolean idle = new AtomicBoolean();
		service.getBgProcessor().addTask(() -> idle.set(true));
		Host.waitFor("background processor", idle::get);
		// Eleven earlier backups, a legacy one and a file that is no backup.
		for (int year = 2010; year <= 2020; year++) {
			// year % 9 + 1 keeps the month between 1 and 9, so the leading "0" always makes a
			// two-digit month.
			new FileOutputStream(new File(dir, "PT_Backup_" + year + "_0" + (year % 9 + 1) + "_15.dat")).close();
		}
		new FileOutputStream(new File(dir, "PT_B_old.dat")).close();
		new FileOutputStream(new File(dir, "notes.dat")).close();

		service.performBackup();

		assertTrue(new File(dir, "PT_Backup_" + today + ".dat").length() > 0);
		List<String> listed = new ArrayList<>();
		for (PodcatcherService.BackupFile b : service.getAvailableBackupVersions()) {
			listed.add(b.userString);
		}
		// Today's backup and the nine newest planted ones fill ten dated slots, and the eleventh
		// dated file is dropped; the legacy file is listed last as "old" and notes.dat is not
		// listed at all.
		assertEquals(Arrays.asList(today, "2020_05_15", "2019_04_15", "2018_03_15", "2017_02_15",
				"2016_01_15", "2015_09_15", "2014_08_15", "2013_07_15", "2012_06_15", "old"), listed);
		assertFalse(new File(dir, "PT_Backup_2010_04_15.dat").exists());
		// The legacy file survives the pruning, so only PT_Backup_ files count toward the ten.
		assertTrue(new File(dir, "PT_B_old.dat").exists());
	}
}
