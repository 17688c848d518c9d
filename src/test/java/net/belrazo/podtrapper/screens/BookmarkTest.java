package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Bookmark;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.ui.EnhancedItem;

import org.junit.Test;

public class BookmarkTest extends ProgramTest {
	@Test
	public void mKeySavesABookmarkThatBookmarkScreenListsAndOpensAtItsPlace() throws Exception {
		PodcatcherService service = Play.start();
		MediaFileScreen screen = Play.screen(service, "song.mp3", 300);
		Playable f = screen.getPlayable();
		Play.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(45);
		Host.waitFor("at 45", () -> f.getListened() == 45);
		screen.onKeyDown(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
		Play.type("Add Bookmark", "intro over");
		Play.click("Add Bookmark", "Ok");
		Play.advance(60);
		Host.waitFor("at 105", () -> f.getListened() == 105);

		Play.menu(screen, "Settings");
		MainSettingsScreen settings = Play.next(screen, MainSettingsScreen.class);
		Play.click(settings, "View Bookmarks");
		BookmarkScreen bookmarks = Play.next(settings, BookmarkScreen.class);
		Bookmark b = (Bookmark) Play.row(bookmarks, "intro over");
		bookmarks.onItemClick(b, null);
		assertEquals(f, Play.next(bookmarks, MediaFileScreen.class).getPlayable());
		Host.waitFor("back at 45", () -> pm.getPosition() == 45);
	}

	@Test
	public void aBookmarkWhoseEpisodeIsGoneSaysSoAndOpensNothing() {
		PodcatcherService service = Play.start();
		Episode e = Play.episode(service, 300);
		EpisodeScreen screen = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e));
		Play.menu(screen, "Add Bookmark (M)");
		Play.click("Add Bookmark", "Ok");
		e.getPodcast().doDelete();
		BookmarkScreen bookmarks = Host.open(BookmarkScreen.class, BookmarkScreen.createIntent(service));
		Bookmark b = (Bookmark) Play.row(bookmarks, "No notes");
		assertEquals("No longer available", ((EnhancedItem) b.getEnhancedListElement()).getSubtitle());
		bookmarks.onItemClick(b, null);
		Host.idle(200);
		assertNull(shadowOf(bookmarks).getNextStartedActivity());

		EpisodeScreen gone = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e));
		Play.dialog("The episode requested doesn't seem to exist!");
		assertTrue(gone.isFinishing());
	}
}
