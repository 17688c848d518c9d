/*
 * Downloads a URL through DownloadFileScreen into a folder picked in the file explorer, then
 * compares the saved bytes with the served body.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertArrayEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;

import org.junit.Test;

public class DownloadFileScreenTest extends ProgramTest {
	@Test
	public void downloadsUrlIntoFolderChosenInFileExplorer() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
		// The folder has to exist beforehand so the explorer can list and select it.
		folder.mkdirs();
		byte[] body = Media.body();
		String url = Media.serveMedia("/files/talk.mp3");

		DownloadFileScreen screen = Ui.open(DownloadFileScreen.class, DownloadFileScreen.createIntent(service)).get();
		Ui.click(screen, "Choose Folder");
		FileExplorerScreen explorer = Ui.explorer(screen).get();
		// The explorer opens on a single root row, and "Go into" on that row reaches the folder
		// level where "Saved" is listed.
		Host.waitFor("roots", () -> Ui.rows(explorer).size() == 1);
		Ui.contextMenu(explorer, Ui.rows(explorer).get(0), "Go into");
		Ui.selectFolder(screen, explorer, "Saved");

		Ui.type(screen, "URL:", url);
		Ui.click(screen, "Start Download");
		// The saved file is expected under the last path segment of the URL.
		File saved2 = new File(folder, "talk.mp3");
		// The length only tells when writing has finished; the byte comparison that follows checks
		// the content.
		Host.waitFor("file downloaded", () -> saved2.length() == body.length);
		assertArrayEquals(body, Files.readAllBytes(saved2.toPath()));
	}
}
