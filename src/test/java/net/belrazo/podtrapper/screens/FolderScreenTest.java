package net.belrazo.podtrapper.screens;

import static net.belrazo.podtrapper.screens.PlaylistScreenTest.files;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.menu;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.openNext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.press;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.rows;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.service;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.start;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Playlist;

import org.junit.Test;

/** Media folders: FolderScreen from the main screen, folder shortcuts, folders added to a playlist. */
public class FolderScreenTest extends ProgramTest {
	@Test
	public void folderScreenListsSubfoldersThenMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("b.mp3", "A.ogg", "notes.txt", "zeta/x.mp3", "Alpha/y.mp3");
		assertEquals(Arrays.asList("Alpha", "zeta", "A.ogg", "b.mp3"), rows(storage, 4));
	}

	@Test
	public void folderShortcutShowsOnTheMainScreen() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/t.mp3");
		rows(storage, 1);
		menu(storage, storage.elementAt(0), "Add To Home Screen");
		press("Yes");
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		open(main, "Talks");
		assertEquals(Arrays.asList("t.mp3"), rows(openNext(main, FolderScreen.class), 1));
	}

	@Test
	public void addingAFolderToThePlaylistAddsItsMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/b.mp3", "Talks/a.mp3", "Talks/c.txt");
		rows(storage, 1);
		menu(storage, storage.elementAt(0), "Add To Playlist (A)");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		Host.waitFor("folder added", () -> active.getItems().length == 2);
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), titles(active));
	}

	/** Creates the files in the storage folder, then walks main screen, storage root, storage folder. */
	private static FolderScreen openStorageFolder(String... names) throws Exception {
		start();
		files(names);
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		open(main, "Browse Other Files...");
		FolderScreen root = openNext(main, FolderScreen.class);
		open(root, rows(root, 1).get(0));
		FolderScreen external = openNext(root, FolderScreen.class);
		open(external, new File(service.getSettings().getStoragePath()).getName());
		return openNext(external, FolderScreen.class);
	}

	/** Clicks the row with the title, as the user does, and waits for the screen it opens. */
	private static void open(ListScreen s, String title) {
		Host.waitFor(title + " row", () -> titles(s).contains(title));
		s.onItemClick(s.elementAt(titles(s).indexOf(title)), null, 0);
		Host.waitFor(title + " opened", () -> shadowOf(s).peekNextStartedActivity() != null);
	}
}
