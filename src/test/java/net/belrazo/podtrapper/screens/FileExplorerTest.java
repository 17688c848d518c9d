/*
 * Uses the file explorer as a folder picker for two callers. From the main screen's Download File,
 * it makes a new folder through dialogs and downloads into it. From an episode's "Save As...", it
 * picks an existing folder and copies the episode's file into it. Both tests go through the
 * explorer helper, which enters the external storage root first.
 */
package net.belrazo.podtrapper.screens;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;

import org.junit.Test;

/** FileExplorerScreen: browsing, making a folder, and handing the chosen folder back to the screen that asked. */
public class FileExplorerTest extends ProgramTest {
	/**
	 * Each test assigns this when it starts the service.
	 */
	private PodcatcherService service;

	@Test
	public void downloadFileScreenGetsAFolderMadeInTheExplorer() throws Exception {
		service = Host.startServiceWithFreeSpace();
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		Ui.menu(main, "Download File");
		DownloadFileScreen screen = Ui.next(main, DownloadFileScreen.class).get();
		Ui.click(screen, "Choose Folder");
		FileExplorerScreen explorer = explorer(screen);
		Ui.menu(explorer, "Make Directory");
		Ui.type(Ui.dialog("New Folder Name:"), null, "Downloads");
		Ui.press("Create Folder");
		// Creating the folder is followed by a second confirmation, answered "Yes".
		Ui.press("Yes");
		Ui.selectFolder(screen, explorer, "Downloads");
		String url = Media.serveMedia("/file.mp3");
		Ui.type(screen, "URL:", url);
		Ui.click(screen, "Start Download");
		// The file takes the last segment of the served URL as its name, inside the new folder.
		File saved = new File(external(), "Downloads/file.mp3");
		Host.waitFor("downloaded file", () -> saved.length() == Media.SIZE);
	}

	@Test
	public void saveAsPutsTheEpisodesFileInTheChosenFolder() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Episode episode = Media.downloadedEpisode(service);
		File saved = new File(external(), "Saved");
		saved.mkdir();
		EpisodeScreen screen = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, episode)).get();
		Ui.menu(screen, "Save As...");
		Ui.selectFolder(screen, explorer(screen), "Saved");
		// Confirms the save; the copy is named by the episode's save file name.
		Ui.press("Yes");
		File copy = new File(saved, episode.getSaveFileName());
		Host.waitFor("saved file", () -> copy.length() == Media.SIZE);
	}

	private static File external() {
		return Environment.getExternalStorageDirectory();
	}

	/** Opens the explorer that the screen started for a result, and goes into the external storage root. */
	private static FileExplorerScreen explorer(BaseScreen asker) {
		// The explorer is the activity the asking screen started, taken here rather than opened
		// anew.
		FileExplorerScreen explorer = Ui.explorer(asker).get();
		Ui.tap(explorer, Ui.row(explorer, external().getName()));
		// The root's own name disappearing from the titles shows the listing has switched to its
		// contents. This relies on no entry inside the root having the root's name.
		Host.waitFor("storage root listed", () -> !Ui.titles(explorer).contains(external().getName()));
		return explorer;
	}
}
