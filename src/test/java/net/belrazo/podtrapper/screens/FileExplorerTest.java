package net.belrazo.podtrapper.screens;

import static net.belrazo.podtrapper.screens.PlaylistScreenTest.files;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.find;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.menu;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.openNext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.podcast;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.press;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.service;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.start;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.titles;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.screens.settings.StorageSettingsScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** FileExplorerScreen: browsing, making a folder, and handing the chosen folder back to the screen that asked. */
public class FileExplorerTest extends ProgramTest {
	@Test
	public void downloadFileScreenGetsAFolderMadeInTheExplorer() throws Exception {
		start();
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		menu(main, null, "Download File");
		DownloadFileScreen screen = openNext(main, DownloadFileScreen.class);
		find(screen.getWindow().getDecorView(), Button.class, "Choose Folder").performClick();
		FileExplorerScreen explorer = explorer(screen);
		menu(explorer, null, "Make Directory");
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
		StorageSettingsScreen screen = Host.open(StorageSettingsScreen.class, StorageSettingsScreen.createIntent(service));
		menu(screen, null, "Change storage folder");
		select(screen, explorer(screen), "NewHome");
		press("Yes");
		Host.waitFor("files moved", () -> new File(home, "a.mp3").exists());
		assertTrue(service.getSettings().getStoragePath().startsWith(home.getAbsolutePath()));
	}

	@Test
	public void saveAsPutsTheEpisodesFileInTheChosenFolder() throws Exception {
		start();
		Episode b1 = (Episode) podcast("Beta", 1, "B1").getEpisodes().elementAt(0);
		File saved = new File(external(), "Saved");
		saved.mkdir();
		EpisodeScreen screen = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, b1));
		menu(screen, null, "Save As...");
		select(screen, explorer(screen), "Saved");
		press("Yes");
		File copy = new File(saved, b1.getSaveFileName());
		Host.waitFor("saved file", () -> copy.length() == 30000);
	}

	private static ShadowActivity.IntentForResult request;

	private static File external() {
		return Environment.getExternalStorageDirectory();
	}

	/** Opens the explorer that the screen started for a result, and goes into the external storage root. */
	private static FileExplorerScreen explorer(BaseScreen asker) {
		request = shadowOf(asker).getNextStartedActivityForResult();
		ListScreen explorer = Host.open(FileExplorerScreen.class, request.intent);
		Host.waitFor("roots", () -> titles(explorer).contains(external().getName()));
		explorer.viewItem(explorer.elementAt(0));
		Host.waitFor("storage root listed", () -> !titles(explorer).contains(external().getName()));
		return (FileExplorerScreen) explorer;
	}

	/** Selects the named folder in the explorer and hands the explorer's result to the asking screen. */
	private static void select(BaseScreen asker, ListScreen explorer, String name) {
		Host.waitFor(name + " listed", () -> titles(explorer).contains(name));
		menu(explorer, explorer.elementAt(titles(explorer).indexOf(name)), "Select");
		assertTrue(explorer.isFinishing());
		shadowOf(asker).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		Host.idle(200);
	}
}
