/*
 * Covers bookmarks from both ends. The first test plays a 300-second file, saves a noted bookmark
 * at 45 s, moves on to 105 s, then reaches BookmarkScreen through settings and checks that opening
 * the bookmark seeks back to 45. The second test bookmarks an episode, deletes its podcast, and
 * checks that the orphaned row says so, that clicking it starts nothing, and that the episode
 * screen refuses to open.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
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
		PodcatcherService service = Host.startServiceWithFreeSpace();
		MediaFileScreen screen = Media.fileScreen(service, "song.mp3", 300);
		Playable f = screen.getPlayable();
		Ui.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Media.playing(service);
		Host.advanceClock(45);
		Host.waitFor("at 45", () -> f.getListened() == 45);
		// The M key event goes straight to the screen's onKeyDown, so no focus or key dispatch
		// sits in the path.
		screen.onKeyDown(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
		// The typed note becomes the row title that Ui.row looks up later in BookmarkScreen.
		Ui.type(Ui.dialog("Add Bookmark"), null, "intro over");
		Ui.answer("Add Bookmark", "Ok");
		// Playing on from 45 for 60 seconds gives 105, so a later return to 45 can only come from
		// the bookmark.
		Host.advanceClock(60);
		Host.waitFor("at 105", () -> f.getListened() == 105);

		Ui.menu(screen, "Settings");
		MainSettingsScreen settings = Ui.next(screen, MainSettingsScreen.class).get();
		Ui.click(settings, "View Bookmarks");
		BookmarkScreen bookmarks = Ui.next(settings, BookmarkScreen.class).get();
		Bookmark b = (Bookmark) Ui.row(bookmarks, "intro over");
		// The handler is called directly with a null view, so it must work from the row object
		// alone.
		bookmarks.onItemClick(b, null);
		assertEquals(f, Ui.next(bookmarks, MediaFileScreen.class).get().getPlayable());
		Host.waitFor("back at 45", () -> pm.getPosition() == 45);
	}

	@Test
	public void aBookmarkWhoseEpisodeIsGoneSaysSoAndOpensNothing() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		Episode e = Media.downloadedEpisode(service);
		Media.playable(e.getFilename(), 300);
		EpisodeScreen screen = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e)).get();
		Ui.menu(screen, "Add Bookmark (M)");
		Ui.answer("Add Bookmark", "Ok");
		e.getPodcast().doDelete();
		BookmarkScreen bookmarks = Ui.open(BookmarkScreen.class, BookmarkScreen.createIntent(service)).get();
		// The bookmark dialog was confirmed without typing a note, so its row shows "No notes".
		Bookmark b = (Bookmark) Ui.row(bookmarks, "No notes");
		assertEquals("No longer available", ((EnhancedItem) b.getEnhancedListElement()).getSubtitle());
		bookmarks.onItemClick(b, null);
		// The idle gives any activity launch time to happen before the check that none was
		// started.
		Host.idle(200);
		assertNull(shadowOf(bookmarks).getNextStartedActivity());

		// The same Episode object is reopened after its podcast was deleted, which triggers the
		// "doesn't seem to exist" dialog and finishes the screen.
		EpisodeScreen gone = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e)).get();
		Ui.dialog("The episode requested doesn't seem to exist!");
		assertTrue(gone.isFinishing());
	}
}
