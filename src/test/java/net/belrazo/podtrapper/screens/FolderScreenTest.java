package net.belrazo.podtrapper.screens;

import static net.belrazo.podtrapper.screens.PlaylistScreenTest.files;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.openNext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.press;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.rows;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.runContext;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.start;
import static net.belrazo.podtrapper.screens.PlaylistScreenTest.titles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Playlist;

import org.junit.Test;

/** Media folders: FolderScreen from the main screen, folder shortcuts, folders added to a playlist. */
public class FolderScreenTest extends ProgramTest {
	private PodcatcherMainScreenOS main;

	@Test
	public void folderScreenListsSubfoldersThenMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("b.mp3", "A.ogg", "notes.txt", "zeta/x.mp3", "Alpha/y.mp3");
		assertEquals(Arrays.asList("Alpha", "zeta", "A.ogg", "b.mp3"), rows(storage, 4));
	}

	@Test
	public void folderShortcutShowsOnTheMainScreen() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/t.mp3");
		rows(storage, 1);
		runContext(storage, storage.elementAt(0), "Add To Home Screen");
		press("Yes");
		PodcatcherMainScreenOS again = Host.open(PodcatcherMainScreenOS.class, new Intent(service(), PodcatcherMainScreenOS.class));
		Host.waitFor("shortcut row", () -> rowTitles(again).contains("Talks"));
		again.viewItem(again.elementAt(rowTitles(again).indexOf("Talks")));
		assertEquals(Arrays.asList("t.mp3"), rows(openNext(again, FolderScreen.class), 1));
	}

	@Test
	public void addingAFolderToThePlaylistAddsItsMediaFiles() throws Exception {
		FolderScreen storage = openStorageFolder("Talks/b.mp3", "Talks/a.mp3", "Talks/c.txt");
		rows(storage, 1);
		runContext(storage, storage.elementAt(0), "Add To Playlist (A)");
		Playlist active = service().getPodcastManager().getActivePlaylist();
		Host.waitFor("folder added", () -> active.getItems().length == 2);
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), titles(active));
	}

	/** Creates the files in the storage folder, then walks main screen, storage root, storage folder. */
	private FolderScreen openStorageFolder(String... names) throws Exception {
		start();
		files(names);
		main = Host.open(PodcatcherMainScreenOS.class, new Intent(service(), PodcatcherMainScreenOS.class));
		Host.waitFor("file browser row", () -> rowTitles(main).contains("Browse Other Files..."));
		main.viewItem(main.elementAt(rowTitles(main).indexOf("Browse Other Files...")));
		FolderScreen roots = openNext(main, FolderScreen.class);
		rows(roots, 1);
		roots.onItemClick(roots.elementAt(0), null);
		Host.waitFor("storage root opened", () -> org.robolectric.Shadows.shadowOf(roots).peekNextStartedActivity() != null);
		FolderScreen external = openNext(roots, FolderScreen.class);
		String storageName = new File(service().getSettings().getStoragePath()).getName();
		Host.waitFor("storage folder row", () -> rowTitles(external).contains(storageName));
		external.onItemClick(external.elementAt(rowTitles(external).indexOf(storageName)), null);
		Host.waitFor("storage folder opened", () -> org.robolectric.Shadows.shadowOf(external).peekNextStartedActivity() != null);
		return openNext(external, FolderScreen.class);
	}

	private static java.util.List<String> rowTitles(ListScreen s) {
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) {
			titles.add(s.elementAt(i).getTitle());
		}
		return titles;
	}

	private static PodcatcherService service() {
		return PlaylistScreenTest.service;
	}
}
