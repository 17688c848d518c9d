package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Folder;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.player.PlayerManagerOS;

import org.junit.Test;

public class PlaylistPlaybackTest extends ProgramTest {
	static String titles(Playlist p) {
		StringBuilder b = new StringBuilder();
		for (Playable x : p.getItems()) {
			b.append(x.getTitle()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void endOfAnItemAndPlayNextGoOnToTheNextItemAndRepeatQueuesTheFinishedOneAgain() throws Exception {
		PodcatcherService service = Play.start();
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			Play.file(service, name, 60);
		}
		Playlist list = service.getPodcastManager().getActivePlaylist();
		FolderScreen folder = Host.open(FolderScreen.class,
				FolderScreen.createIntent(service, new Folder(service, service.getSettings().getStoragePath())));
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			Play.context(folder, Play.row(folder, name), "Add To Playlist (A)");
			Host.waitFor("added " + name, () -> titles(list).contains(name));
		}
		folder.tabClicked(MenuParentScreen.TAB_PLAYLIST);
		PlaylistScreen screen = Play.next(folder, PlaylistScreen.class);
		assertEquals("a.mp3 b.mp3 c.mp3", titles(list));
		Play.menu(screen, "Edit Playlist");
		EditPlaylistScreen edit = Play.next(screen, EditPlaylistScreen.class);
		Play.choose(edit, "Auto Sort: ", "No");
		Play.choose(edit, "Auto Repeat: ", "Yes");
		edit.save();
		Play.context(screen, list.getFirst(), "Play/Pause");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(60);
		Host.waitFor("b playing", () -> pm.isPlaying() && pm.whatsPlaying().getTitle().equals("b.mp3"));
		assertEquals("b.mp3 c.mp3 a.mp3", titles(list));
		assertEquals(0, service.getMediaFile(list.getItems()[2].getFilename()).getListened());
		Play.menu(screen, "Play Next");
		Host.waitFor("c playing", () -> pm.isPlaying() && pm.whatsPlaying().getTitle().equals("c.mp3"));
		assertEquals("c.mp3 a.mp3 b.mp3", titles(list));
	}

	@Test
	public void aFinishedItemIsAddedOnlyWhenThePlaylistResetsListened() throws Exception {
		PodcatcherService service = Play.start();
		MediaFileScreen screen = Play.screen(service, "a.mp3", 60);
		Playable a = screen.getPlayable();
		a.playOrPause("test");
		Host.waitFor("duration known", () -> a.getDuration() == 60);
		Play.menu(screen, "Stop");
		Host.waitFor("stopped", () -> service.getPlayerManager().whatsPlaying() == null);
		Play.menu(screen, "Mark Listened");
		assertTrue(a.isFinishedListening());
		Playlist list = service.getPodcastManager().getActivePlaylist();
		Play.menu(screen, "Add To Playlist (A)");
		Host.idle(1000);
		assertEquals("", titles(list));
		PlaylistScreen playlist = Host.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, list));
		Play.menu(playlist, "Edit Playlist");
		EditPlaylistScreen edit = Play.next(playlist, EditPlaylistScreen.class);
		Play.choose(edit, "Reset Listened When Adding: ", "Yes");
		edit.save();
		Play.menu(screen, "Add To Playlist (A)");
		Host.waitFor("added", () -> titles(list).equals("a.mp3"));
		assertEquals(0, a.getListened());
	}
}
