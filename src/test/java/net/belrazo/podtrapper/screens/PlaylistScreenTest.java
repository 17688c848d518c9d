/*
 * Tests playlist features end to end. Each test starts the service with free space through Host,
 * then builds playlists, media files or served podcasts. It then opens a screen with Ui, acts
 * through menus or item clicks, and checks both the visible rows and the state in the podcast
 * manager or the platform data store. The helpers at the bottom serve feeds, subscribe and wait
 * for a given number of downloads, save and register named playlists, and walk through the
 * EditPlaylistScreen that a screen started. Every test assigns the service field before calling
 * any helper that reads it.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Playlists through PlaylistScreen, EditPlaylistScreen and the screens' menus. */
public class PlaylistScreenTest extends ProgramTest {
	/**
	 * Assigned at the start of each test; podcast and newPlaylist read it, so they must only be
	 * called after that assignment.
	 */
	private PodcatcherService service;

	@Test
	public void playlistTabShowsTheCurrentPlaylist() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Playlist active = service.getPodcastManager().getActivePlaylist();
		// Two media files are queued before the main screen opens, so the playlist tab has rows to
		// show.
		active.enqueue(Media.files(service, "a.mp3", "b.mp3"));
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		main.tabClicked(MenuParentScreen.TAB_PLAYLIST);
		PlaylistScreen screen = Ui.next(main, PlaylistScreen.class).get();
		// The rows must keep the order the files were enqueued in, a before b.
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), Ui.titles(screen, 2));
		// Only the prefix is checked, because the title goes on after the opening parenthesis.
		assertTrue(Ui.title(screen).startsWith("Playlist: Default ("));
	}

	@Test
	public void newPlaylistIsCreatedThenRenamed() throws Exception {
		service = Host.startServiceWithFreeSpace();
		ActivityController<PlaylistScreen> screen = Ui.open(PlaylistScreen.class,
				PlaylistScreen.createIntent(service, service.getPodcastManager().getActivePlaylist()));
		Ui.menu(screen.get(), "New Playlist");
		// A name of only spaces must be refused with the blank-name alert below.
		edit(screen, "  ");
		Host.waitFor("blank name alert", () -> Ui.dialogText().equals("Error saving data!: Name can't be blank!"));
		// Only the default playlist exists, so a refused save leaves the count at one.
		assertEquals(1, service.getPodcastManager().getPlaylists().size());
		Ui.menu(screen.get(), "New Playlist");
		edit(screen, "Commute");
		// Finds the new playlist by name in the manager's list; get() fails the test if no
		// playlist named Commute was added.
		Playlist made = (Playlist) service.getPodcastManager().getPlaylists().stream()
				.filter(p -> "Commute".equals(((Playlist) p).getName())).findFirst().get();
		// A positive id shows the saved playlist got a stored id, unlike Default, whose id the
		// switching test expects to be -1.
		assertTrue(made.getId() > 0);
		ActivityController<PlaylistScreen> madeScreen = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, made));
		Ui.menu(madeScreen.get(), "Edit Playlist");
		edit(madeScreen, "Bus");
		// The rename must reach both the in-memory playlist and the stored record read back by its
		// id.
		assertEquals("Bus", made.getName());
		assertEquals("Bus", service.getPlatform().getDataStore().getPlaylist(made.getId()).name);
	}

	@Test
	public void itemsAreRemovedAndMoved() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Playlist active = service.getPodcastManager().getActivePlaylist();
		active.enqueue(Media.files(service, "a.mp3", "b.mp3", "c.mp3"));
		PlaylistScreen screen = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, active)).get();
		Ui.titles(screen, 3);
		// Row 1 is b.mp3, the middle of the three, so a and c remain.
		Ui.contextMenu(screen, screen.elementAt(1), "Remove Selected (del)");
		assertEquals(Arrays.asList("a.mp3", "c.mp3"), Ui.titles(screen, 2));
		// After the removal, row 1 is c.mp3; the move started here ends with the click on row 0,
		// giving c then a.
		Ui.contextMenu(screen, screen.elementAt(1), "Move item (M)");
		screen.onItemClick(null, null, 0);
		Host.waitFor("moved", () -> screen.elementAt(0).getTitle().equals("c.mp3"));
		assertEquals(Arrays.asList("c.mp3", "a.mp3"), Ui.titles(screen, 2));
		// Polled rather than asserted at once; the stored order must start with the item whose
		// string form ends in /c.mp3.
		Host.waitFor("order saved", () -> service.getPlatform().getDataStore().getPlaylist(active.getId())
				.items.elementAt(0).toString().endsWith("/c.mp3"));
	}

	@Test
	public void switchingMakesAnotherPlaylistCurrent() throws Exception {
		service = Host.startServiceWithFreeSpace();
		// Second is saved and registered while Default stays the active playlist read on the next
		// lines.
		Playlist second = newPlaylist("Second");
		second.enqueue(Media.files(service, "x.mp3"));
		Playlist first = service.getPodcastManager().getActivePlaylist();
		PlaylistScreen screen = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, first)).get();
		Ui.menu(screen, "Switch Playlists (N)");
		Ui.press("Second");
		// Switching must update both the manager's active playlist and the stored setting id.
		assertEquals(second, service.getPodcastManager().getActivePlaylist());
		assertEquals(second.getId(), service.getSettings().getActivePlaylistId());
		// The open screen now lists the one file of the newly active playlist.
		assertEquals(Arrays.asList("x.mp3"), Ui.titles(screen, 1));
		// The first playlist has id -1, which the choice dialog offers as 0.
		Ui.menu(screen, "Switch Playlists (N)");
		Ui.press("Default");
		// Choosing Default brings back the first playlist, recognised by its id of -1.
		assertEquals(-1, service.getPodcastManager().getActivePlaylist().getId());
	}

	@Test
	public void deletingRefusesTheActivePlaylistAndRemovesAnother() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Playlist old = newPlaylist("Old");
		PlaylistScreen screen = Ui.open(PlaylistScreen.class,
				PlaylistScreen.createIntent(service, service.getPodcastManager().getActivePlaylist())).get();
		Ui.menu(screen, "Delete A Playlist");
		// Default is active here, so choosing it must produce the refusal alert and not delete it.
		Ui.press("Default");
		assertTrue(Ui.dialogText().startsWith("Can't delete the active playlist"));
		Ui.menu(screen, "Delete A Playlist");
		Ui.press("Old");
		// Confirms the deletion of Old in the dialog that follows the choice.
		Ui.press("Delete");
		assertFalse(service.getPodcastManager().getPlaylists().contains(old));
		// The stored record is gone as well: the data store returns null for the old id.
		assertNull(service.getPlatform().getDataStore().getPlaylist(old.getId()));
	}

	@Test
	public void playlistAddScreenFillsFromCheckedPodcastsInChosenOrder() throws Exception {
		service = Host.startServiceWithFreeSpace();
		// Alpha serves three episodes and the helper waits for exactly two downloads; Beta serves
		// one and waits for one.
		podcast("Alpha", 2, "A1", "A2", "A3");
		podcast("Beta", 1, "B1");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		PlaylistScreen screen = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, active)).get();
		Ui.menu(screen, "Add / Sort Episodes");
		PlaylistAddScreen add = Ui.next(screen, PlaylistAddScreen.class).get();
		// Title order, descending, is chosen before filling, so A2 comes before A1.
		Ui.choose(add, "Sort by: ", "Episode Title");
		Ui.choose(add, " ", "Descending"); // the direction beside "Sort by" has the label " "
		// Unchecking Beta leaves Alpha as the only source podcast.
		Ui.find(Ui.root(add), CheckBox.class, "Beta").setChecked(false);
		Ui.menu(add, "Add and Sort Items");
		// The test expects two items: Alpha's two downloaded episodes, not A3 and nothing from the
		// unchecked Beta.
		Host.waitFor("filled", () -> active.getItems().length == 2);
		assertEquals(Arrays.asList("A2", "A1"), Media.titles(active));
		// The chosen field is kept as the first field of the playlist's default sort settings.
		assertEquals(Playlist.PlaylistSortSettings.SORT_FIELD_EPISODE_TITLE,
				Playlist.PlaylistSortSettings.getDefault(active).sortFields[0]);
	}

	@Test
	public void quickAddTakesNewEpisodesOfThePlaylistsSourcePodcasts() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Podcast alpha = podcast("Alpha", 2, "A1", "A2", "A3");
		podcast("Beta", 1, "B1");
		Playlist mine = newPlaylist("Mine");
		// Alpha names Mine as an auto-add destination; Beta does not, so B1 is not expected.
		alpha.setAutoAddToPlaylists(new Vector<>(Arrays.asList(mine)));
		PlaylistScreen screen = Ui.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, mine)).get();
		Ui.menu(screen, "Quick Add");
		// Choosing New must bring Alpha's two downloaded episodes, A1 then A2, into Mine.
		Ui.press("New");
		Host.waitFor("quick add", () -> mine.getItems().length == 2);
		assertEquals(Arrays.asList("A1", "A2"), Media.titles(mine));
	}

	@Test
	public void episodeIsAddedFromItsScreenMenu() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Podcast beta = podcast("Beta", 1, "B1");
		EpisodeScreen screen = Ui.open(EpisodeScreen.class,
				EpisodeScreen.createIntent(service, (Episode) beta.getEpisodes().elementAt(0))).get();
		// Adds the shown episode to the active playlist; the check below polls until it arrives.
		Ui.menu(screen, "Add To Playlist (A)");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		Host.waitFor("added", () -> active.getItems().length == 1);
		assertEquals("B1", active.getItems()[0].getTitle());
	}

	@Test
	public void downloadedEpisodeJoinsThePodcastsDestinations() throws Exception {
		service = Host.startServiceWithFreeSpace();
		Playlist mine = newPlaylist("Mine");
		// Gamma's feed has no episodes yet, so waiting for zero downloads holds at once.
		Podcast gamma = podcast("Gamma", 0);
		gamma.setAutoAddToPlaylists(new Vector<>(Arrays.asList(mine)));
		// The destination is saved before the feed gains an episode and the podcast updates.
		gamma.save();
		// Serves the same /Gamma.xml path again, now with G1, which gamma.update(true) then
		// fetches.
		feed("Gamma", "G1");
		gamma.update(true);
		Host.waitFor("auto add", () -> mine.getItems().length == 1);
		assertEquals("G1", mine.getItems()[0].getTitle());
		// The episode goes to Mine only, leaving the active playlist empty.
		assertEquals(0, service.getPodcastManager().getActivePlaylist().getItems().length);
	}

	/** Serves a feed titled title whose items, oldest first and a day apart, enclose served media. */
	private static String feed(String title, String... episodes) {
		// The i + 1 passed to Media.item numbers A1, A2, A3 as 1, 2, 3; each item encloses media
		// served at /<episode>.mp3.
		String[] items = new String[episodes.length];
		for (int i = 0; i < episodes.length; i++) {
			items[i] = Media.item(episodes[i], i + 1, Media.serveMedia("/" + episodes[i] + ".mp3"));
		}
		// The path depends only on the title, so calling feed again with the same title serves new
		// content at the same URL, as the Gamma test does.
		return Host.serve("/" + title + ".xml", "application/rss+xml", Media.rss(title, items));
	}

	/** Subscribes to a served feed and waits until the given number of its episodes are downloaded. */
	private Podcast podcast(String title, int downloads, String... episodes) {
		// Passes the feed's episode count as the third argument.
		Podcast p = Media.subscribe(service, feed(title, episodes), episodes.length);
		// The count must match downloads exactly, so zero waits until no episode is complete,
		// which holds at once for an empty feed.
		Host.waitFor(title + " downloads", () -> p.getEpisodes().stream()
				.filter(e -> ((Episode) e).isDownloadComplete()).count() == downloads);
		return p;
	}

	/**
	 * Saves the named playlist, then registers it with the podcast manager.
	 */
	private Playlist newPlaylist(String name) {
		Playlist p = new Playlist(service);
		p.setName(name);
		p.save();
		service.getPodcastManager().newPlaylist(p);
		return p;
	}

	/** Goes from the screen to the EditPlaylistScreen it started, types the name and comes back (saving on pause). */
	private static void edit(ActivityController<? extends Activity> from, String name) {
		// The caller is paused first, as when a started activity comes to the front, before the
		// EditPlaylistScreen is taken.
		from.pause();
		ActivityController<EditPlaylistScreen> edit = Ui.next(from.get(), EditPlaylistScreen.class);
		Ui.type(edit.get(), "Name:", name);
		Ui.back(edit, from);
	}
}
