package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.screens.MediaFileScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;
import net.belrazo.podtrapper.ui.widgets.TitleField;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service as the screens start it: startup, backups and the foreground notification. */
public class PodcatcherServiceTest extends ProgramTest {

	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				b.append(c.getString(0)).append(';');
			}
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	@Test
	public void startupCreatesTheStoreAndStartsTheTrial() {
		PodcatcherService service = Host.startService();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(service.getDatabasePath("podtrapper_db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			assertEquals("bookmarks;episodes;files;playlists;podcasts;podcasts_future;settings;",
					rows(db, "SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata' ORDER BY name"));
			assertEquals("-1:Default;", rows(db, "SELECT id || ':' || name FROM playlists"));
			assertEquals(-1, service.getPodcastManager().getDefaultPodcast().getId());
			assertEquals("-1;", rows(db, "SELECT id FROM podcasts"));
		} finally {
			db.close();
		}
		// The licence stand-in refused (N logs MSG106); the checker has finished unregistered.
		Host.waitFor("licence check", () -> !service.isRegistered());
		assertTrue(service.log().toString().contains("MSG106"));
		assertEquals(30, service.daysTillExpires());
		assertFalse(service.isExpired());

		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class,
				new Intent(service, PodcatcherMainScreenOS.class));
		assertEquals("Main Screen (Trial)", ((TitleField) main.getPtMainView().getChildAt(0)).getTitle());
		StringBuilder shown = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			texts(d.getWindow().getDecorView(), shown);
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
		AtomicBoolean idle = new AtomicBoolean();
		service.getBgProcessor().addTask(() -> idle.set(true));
		Host.waitFor("background processor", idle::get);
		// Eleven earlier backups, a legacy one and a file that is no backup.
		for (int year = 2010; year <= 2020; year++) {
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
		assertEquals(Arrays.asList(today, "2020_05_15", "2019_04_15", "2018_03_15", "2017_02_15",
				"2016_01_15", "2015_09_15", "2014_08_15", "2013_07_15", "2012_06_15", "old"), listed);
		assertFalse(new File(dir, "PT_Backup_2010_04_15.dat").exists());
		assertTrue(new File(dir, "PT_B_old.dat").exists());
	}

	@Test
	public void notificationOpensTheMainScreenAsItsSource() throws Exception {
		PodcatcherService service = Host.startService();
		File f = new File(service.getPodcastManager().getStorageFilename("notif.mp3"));
		new FileOutputStream(f).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.fromFile(f)),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		service.getPlayerManager().play(new MediaFile(service, f.getAbsolutePath()));
		Host.waitFor("foreground notification", () -> shadowOf(service).getLastForegroundNotification() != null);

		PendingIntent pi = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent intent = shadowOf(pi).getSavedIntent();
		assertEquals(PodcatcherMainScreen.SOURCE_FOREGROUND_SERVICE_NOTIFICATION,
				intent.getIntExtra(PodcatcherMainScreen.EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE, -1));
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, intent);
		// What plays opens in its playback screen.
		assertEquals(MediaFileScreen.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
