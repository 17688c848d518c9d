/*
 * Exercises the program's backups through a started service. One test seeds dated backup files and
 * checks which ones survive a start. The other backs up, changes and deletes data, restores
 * through the settings screen's menu, and checks the data after a restart.
 */
package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.screens.settings.GeneralSettingsScreen;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BackupRestoreTest extends ProgramTest {
	private static String today() {
		// Uses the date format found in the backup file names, so today's backup file can be
		// named.
		return new SimpleDateFormat("yyyy_MM_dd").format(new Date());
	}

	@Test
	public void dailyBackupIsWrittenAtStartAndOnlyTheTenNewestAreKept() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "podtrapper");
		dir.mkdirs();
		// Eleven dated backups plus today's make twelve; keeping ten removes the two oldest, the
		// 1st and 2nd, while PT_B_old.dat lacks the PT_Backup_ prefix and must stay.
		for (int day = 1; day <= 11; day++) {
			new File(dir, String.format("PT_Backup_2020_01_%02d.dat", day)).createNewFile();
		}
		new File(dir, "PT_B_old.dat").createNewFile();
		Host.startService();
		File todays = new File(dir, "PT_Backup_" + today() + ".dat");
		// Waits for both the non-empty new backup and the pruning, since both happen on their own
		// after the service starts.
		Host.waitFor("today's backup, old ones pruned", () -> todays.length() > 0 && !new File(dir, "PT_Backup_2020_01_02.dat").exists());
		assertFalse(new File(dir, "PT_Backup_2020_01_01.dat").exists());
		for (int day = 3; day <= 11; day++) {
			assertTrue(day + "", new File(dir, String.format("PT_Backup_2020_01_%02d.dat", day)).exists());
		}
		assertTrue(new File(dir, "PT_B_old.dat").exists());
	}

	@Test
	public void restoreFromABackupBringsItsDataBackAtTheNextStart() throws Exception {
		PodcatcherService s = Host.startService();
		Episode e = Media.downloadedEpisode(s);
		Playlist pl = s.getPodcastManager().getActivePlaylist();
		pl.setName("Commute");
		pl.enqueue(e);
		pl.save();
		s.getSettings().setAllowUsage(false);
		s.getSettings().setRwLittle(45);
		s.performBackup();
		// After the backup: one more setting change and the podcast deleted, which the restore undoes.
		s.getSettings().setRwLittle(10);
		e.getPodcast().doDelete();
		assertEquals(0, s.getPodcastManager().getPodcasts().size());

		ActivityController<GeneralSettingsScreen> g = Ui.open(GeneralSettingsScreen.class, GeneralSettingsScreen.createIntent(s));
		Ui.menu(g.get(), "Restore from Backup");
		Ui.answer("Which version's data would you like to restore from?", today());
		// exitsDuring counts program exits while the confirmation is answered and the error dialog
		// dismissed; the test requires exactly one exit.
		assertEquals(1, Ui.exitsDuring(() -> {
			Ui.answer("This will restore all settings from a previous version", "Yes");
			Ui.dialog("There was an error restoring your settings");
		}));
		Ui.close(g);
		// The service is stopped and started again because the restored data is checked only at
		// the next start.
		Host.stopService();

		s = Host.startService();
		assertEquals(1, s.getPodcastManager().getPodcasts().size());
		Episode back = (Episode) ((Podcast) s.getPodcastManager().getPodcasts().elementAt(0)).getEpisodes().elementAt(0);
		assertEquals("Ep1", back.getTitle());
		assertTrue(back.isDownloadComplete());
		Playlist restored = s.getPodcastManager().getActivePlaylist();
		assertEquals("Commute", restored.getName());
		// The restored playlist must hold the restored episode itself, compared through the lists'
		// equals.
		assertEquals(Arrays.asList(back), Arrays.asList(restored.getItems()));
		assertFalse(s.getSettings().getAllowUsage());
		assertEquals(45, s.getSettings().getRwLittle());
	}
}
