/*
 * Checks how the active playlist moves through its items. With auto repeat on and auto sort off,
 * an item that ends, or is skipped with "Play Next", goes to the back and the next one plays. A
 * separate test shows that a file already marked listened is only added once the playlist resets
 * listened on adding.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Folder;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.player.PlayerManagerOS;

import org.junit.Test;

public class PlaylistPlaybackTest extends ProgramTest {
	@Test
	public void endOfAnItemAndPlayNextGoOnToTheNextItemAndRepeatQueuesTheFinishedOneAgain() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			Media.file(service, name, 60);
		}
		Playlist list = service.getPodcastManager().getActivePlaylist();
		FolderScreen folder = Ui.open(FolderScreen.class,
				FolderScreen.createIntent(service, new Folder(service, service.getSettings().getStoragePath()))).get();
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			Ui.contextMenu(folder, Ui.row(folder, name), "Add To Playlist (A)");
			// Each add is awaited before the next, so the playlist keeps the order a, b, c.
			Host.waitFor("added " + name, () -> Media.titles(list).contains(name));
		}
		folder.tabClicked(MenuParentScreen.TAB_PLAYLIST);
		PlaylistScreen screen = Ui.next(folder, PlaylistScreen.class).get();
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), Media.titles(list));
		Ui.menu(screen, "Edit Playlist");
		EditPlaylistScreen edit = Ui.next(screen, EditPlaylistScreen.class).get();
		// Auto sort is switched off so the repeat order below is not reordered. Auto repeat puts
		// finished items back at the end.
		Ui.choose(edit, "Auto Sort: ", "No");
		Ui.choose(edit, "Auto Repeat: ", "Yes");
		edit.save();
		Ui.contextMenu(screen, list.getFirst(), "Play/Pause");
		PlayerManagerOS pm = Media.playing(service);
		// Sixty seconds is the whole length of a.mp3, so it ends and b.mp3 starts.
		Host.advanceClock(60);
		Host.waitFor("b playing", () -> pm.isPlaying() && pm.whatsPlaying().getTitle().equals("b.mp3"));
		assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.mp3"), Media.titles(list));
		// The re-queued a.mp3, now third, starts again from zero.
		assertEquals(0, service.getMediaFile(list.getItems()[2].getFilename()).getListened());
		Ui.menu(screen, "Play Next");
		Host.waitFor("c playing", () -> pm.isPlaying() && pm.whatsPlaying().getTitle().equals("c.mp3"));
		// Skipping b.mp3 moves it to the back behind a.mp3, in the same way as finishing.
		assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), Media.titles(list));
	}

	@Test
	public void aFinishedItemIsAddedOnlyWhenThePlaylistResetsListened() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		MediaFileScreen screen = Media.fileScreen(service, "a.mp3", 60);
		Playable a = screen.getPlayable();
		a.playOrPause("test");
		// The file is played until its 60-second length is known, so it can then be marked
		// listened.
		Host.waitFor("duration known", () -> a.getDuration() == 60);
		Ui.menu(screen, "Stop");
		Host.waitFor("stopped", () -> service.getPlayerManager().whatsPlaying() == null);
		Ui.menu(screen, "Mark Listened");
		assertTrue(a.isFinishedListening());
		Playlist list = service.getPodcastManager().getActivePlaylist();
		Ui.menu(screen, "Add To Playlist (A)");
		// After a full second of idling, the playlist is still empty: the finished file was not
		// added.
		Host.idle(1000);
		assertTrue(Media.titles(list).isEmpty());
		PlaylistScreen playlist = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, list)).get();
		Ui.menu(playlist, "Edit Playlist");
		EditPlaylistScreen edit = Ui.next(playlist, EditPlaylistScreen.class).get();
		Ui.choose(edit, "Reset Listened When Adding: ", "Yes");
		edit.save();
		Ui.menu(screen, "Add To Playlist (A)");
		Host.waitFor("added", () -> Media.titles(list).equals(Arrays.asList("a.mp3")));
		// Adding under the new setting resets the listened position to zero.
		assertEquals(0, a.getListened());
	}
}
