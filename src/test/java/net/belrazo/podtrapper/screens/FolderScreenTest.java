/*
 * Opens folders through the main screen's "Browse Other Files..." row and checks their listing
 * order, folder shortcuts and adding a folder to the playlist. Each test first calls
 * openStorageFolder, which starts the service, stores it in the field and creates the given files
 * under the storage path.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Playlist;

import org.junit.Test;

/** Media folders: FolderScreen from the main screen, folder shortcuts, folders added to a playlist. */
public class FolderScreenTest extends ProgramTest {
	/**
	 * Null until openStorageFolder runs, so each test calls that helper before using the field.
	 */
	private PodcatcherService service;

	@Test
	public void folderScreenListsSubfoldersThenMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("b.mp3", "A.ogg", "notes.txt", "zeta/x.mp3", "Alpha/y.mp3");
		// Subfolders come before media files, and each group is sorted without regard to case.
		// notes.txt is not a media file, so it is absent.
		assertEquals(Arrays.asList("Alpha", "zeta", "A.ogg", "b.mp3"), Ui.titles(storage, 4));
	}

	@Test
	public void folderShortcutShowsOnTheMainScreen() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/t.mp3");
		// Asks for the one title, the "Talks" folder, before elementAt(0) reads that row.
		Ui.titles(storage, 1);
		Ui.contextMenu(storage, storage.elementAt(0), "Add To Home Screen");
		Ui.press("Yes");
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		// The shortcut appears on the main screen as a "Talks" row, and that row opens a
		// FolderScreen on the same folder.
		assertEquals(Arrays.asList("t.mp3"), Ui.titles(Ui.openRow(main, "Talks", FolderScreen.class).get(), 1));
	}

	@Test
	public void addingAFolderToThePlaylistAddsItsMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/b.mp3", "Talks/a.mp3", "Talks/c.txt");
		Ui.titles(storage, 1);
		Ui.contextMenu(storage, storage.elementAt(0), "Add To Playlist (A)");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		// Only the two mp3 files are added; c.txt is skipped.
		Host.waitFor("folder added", () -> active.getItems().length == 2);
		// They arrive in name order, a before b, although b was created first.
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), Media.titles(active));
	}

	/** Creates the files in the storage folder, then walks main screen, storage root, storage folder. */
	private FolderScreen openStorageFolder(String... names) throws Exception {
		service = Host.startServiceWithFreeSpace();
		Media.files(service, names);
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		FolderScreen root = Ui.openRow(main, "Browse Other Files...", FolderScreen.class).get();
		// The root's first listed title is the external storage entry.
		FolderScreen external = Ui.openRow(root, Ui.titles(root, 1).get(0), FolderScreen.class).get();
		// The storage folder is found by the last name component of the configured storage path.
		return Ui.openRow(external, new File(service.getSettings().getStoragePath()).getName(), FolderScreen.class).get();
	}
}
