/*
 * Checks storage moves and the .nomedia file. Picking a folder in the file explorer, confirming
 * the switch and waiting for the mover must leave a downloaded episode only in the new folder,
 * with settings and the episode's path pointing there and playback working. Toggling
 * show-in-media-player on Playback Settings must remove .nomedia for Yes and write it back for No.
 */
package net.belrazo.podtrapper.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StorageSettingsTest extends ProgramTest {
	@Test
	public void storageMovesToTheFolderPickedAndEpisodesPlayFromThere() throws Exception {
		PodcatcherService s = Host.startService();
		File old = new File(s.getSettings().getStoragePath());
		File root = Environment.getExternalStorageDirectory(), moved = new File(root, "moved");
		// The target folder must exist before it can be picked in the explorer.
		moved.mkdirs();
		Episode e = Media.downloadedEpisode(s);
		String name = new File(e.getFilename()).getName();

		ActivityController<StorageSettingsScreen> st = Ui.open(StorageSettingsScreen.class, StorageSettingsScreen.createIntent(s));
		Ui.menu(st.get(), "Change storage folder");
		// The storage screen is paused while the explorer is in front and resumed after the
		// explorer closes, and the confirm dialog is answered only after that resume.
		st.pause();
		ActivityController<FileExplorerScreen> fx = Ui.explorer(st.get());
		// Tapping the row named after the storage root enters it, so that "moved" can be selected
		// inside.
		Ui.tap(fx.get(), Ui.row(fx.get(), root.getName()));
		Ui.selectFolder(st.get(), fx.get(), "moved");
		Ui.close(fx);
		st.resume();
		Ui.answer("Do you want to switch your storage to " + moved.getAbsolutePath(), "Yes");
		// The move is done only when the file is in the new folder, gone from the old one and the
		// "Moving files" dialog is no longer showing.
		Host.waitFor("episode moved, mover done", () -> new File(moved, name).exists() && !new File(old, name).exists()
				&& Ui.showing("Moving files") == null);
		assertEquals(moved.getAbsolutePath(), s.getSettings().getStoragePath());

		File now = new File(e.getFilename());
		// The episode's own filename now points into the new folder, not just the settings.
		assertEquals(new File(moved, name), now);
		Media.playable(now.getPath(), 60);
		PlayerManager player = s.getPlayerManager();
		player.play(e);
		Host.waitFor("episode plays from the new folder", player::isPlaying);
	}

	@Test
	public void showingFilesInTheMediaPlayerRemovesNomediaAndHidingWritesIt() throws Exception {
		PodcatcherService s = Host.startService();
		File nomedia = new File(s.getSettings().getStoragePath(), ".nomedia");
		// A fresh store starts with .nomedia present, which means files are hidden.
		assertTrue(nomedia.exists());
		ActivityController<MainSettingsScreen> main = Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(s));
		for (String answer : new String[] { "Yes", "No" }) {
			ActivityController<? extends Activity> c = Ui.button(main, "Playback Settings");
			Ui.choose(c.get(), "Show files in Media Player: ", answer);
			Ui.back(c, main);
			// .nomedia must exist exactly when the answer is No: Yes removes it and No writes it
			// again.
			Host.waitFor(".nomedia " + (answer.equals("Yes") ? "removed" : "written"), () -> nomedia.exists() == answer.equals("No"));
		}
	}
}
