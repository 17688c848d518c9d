package net.belrazo.podtrapper.screens;

import static net.belrazo.podtrapper.screens.PlaylistScreenTest.collect;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.files;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.find;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.openNext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.podcast;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.press;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.runContext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.runMenu;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.screens.settings.StorageSettingsScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** FileExplorerScreen: browsing, making a folder, and handing the chosen folder back to the screen that asked. */
public class FileExplorerTest extends ProgramTest {
	private static File external() {
		return Environment.getExternalStorageDirectory();
	}

	@Test
	public void downloadFileScreenGetsAFolderMadeInTheExplorer() throws Exception {
		start();
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service(), PodcatcherMainScreenOS.class));
		runMenu(main, "Download File");
		DownloadFileScreen screen = openNext(main, DownloadFileScreen.class);
		find(screen.getWindow().getDecorView(), Button.class, "Choose Folder").performClick();
		FileExplorerScreen explorer = explorer(screen);
		runMenu(explorer, "Make Directory");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("Downloads");
		press("Create Folder");
		press("Yes");
		select(screen, explorer, "Downloads");
		String url = Host.serve("/file.mp3", "audio/mpeg", new byte[30000]);
		find(screen.getWindow().getDecorView(), EditText.class, null).setText(url);
		find(screen.getWindow().getDecorView(), Button.class, "Start Download").performClick();
		File saved = new File(external(), "Downloads/file.mp3");
		Host.waitFor("downloaded file", () -> saved.length() == 30000);
	}

	@Test
	public void storageSettingsMovesTheStorageToTheChosenFolder() throws Exception {
		start();
		files("a.mp3");
		File home = new File(external(), "NewHome");
		home.mkdir();
		ShadowStatFs.registerStats(home.getAbsolutePath() + "/", 100000, 90000, 90000);
		StorageSettingsScreen screen = Host.open(StorageSettingsScreen.class, StorageSettingsScreen.createIntent(service()));
		runMenu(screen, "Change storage folder");
		select(screen, explorer(screen), "NewHome");
		press("Yes");
		Host.waitFor("files moved", () -> new File(home, "a.mp3").exists());
		assertTrue(service().getSettings().getStoragePath().startsWith(home.getAbsolutePath()));
	}

	@Test
	public void saveAsPutsTheEpisodesFileInTheChosenFolder() throws Exception {
		start();
		Podcast beta = podcast("Beta", 1, "B1");
		Episode b1 = (Episode) beta.getEpisodes().elementAt(0);
		File saved = new File(external(), "Saved");
		saved.mkdir();
		EpisodeScreen screen = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service(), b1));
		runMenu(screen, "Save As...");
		select(screen, explorer(screen), "Saved");
		press("Yes");
		File copy = new File(saved, b1.getSaveFileName());
		Host.waitFor("saved file", () -> copy.length() == 30000);
	}

	/** Opens the explorer that asker started for a result, and goes into the external storage root. */
	private static FileExplorerScreen explorer(Activity asker) {
		request = shadowOf(asker).getNextStartedActivityForResult();
		FileExplorerScreen explorer = Host.open(FileExplorerScreen.class, request.intent);
		Host.waitFor("roots", () -> rowTitles(explorer).contains(external().getName()));
		((ListScreen) explorer).viewItem(((ListScreen) explorer).elementAt(0));
		Host.waitFor("storage root listed", () -> !rowTitles(explorer).contains(external().getName()));
		return explorer;
	}

	private static ShadowActivity.IntentForResult request;

	/** Selects the named folder in the explorer and hands the explorer's result to the asking screen. */
	private static void select(Activity asker, FileExplorerScreen explorer, String name) {
		Host.waitFor(name + " listed", () -> rowTitles(explorer).contains(name));
		runContext(explorer, ((ListScreen) explorer).elementAt(rowTitles(explorer).indexOf(name)), "Select");
		assertTrue(explorer.isFinishing());
		shadowOf(asker).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		Host.idle(200);
	}

	private static List<String> rowTitles(ListScreen s) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) {
			titles.add(s.elementAt(i).getTitle());
		}
		return titles;
	}

	private static PodcatcherService service() {
		return PlaylistScreenTest.service;
	}
}
