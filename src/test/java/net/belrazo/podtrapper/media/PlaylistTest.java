/*
 * Drives Playlist through a started PodcatcherService. Each test builds MediaFile items from names
 * with files, sets listening progress with listen, and then checks order or membership through
 * titles. The sort, random, enqueue, move and repeat tests work on one in-memory Playlist. The
 * sort-settings and restart tests go through the data store, either by reloading a Playlist by id
 * or by restarting the service. files reads the storage path from service, so every test starts
 * the service before it builds files.
 */
package net.belrazo.podtrapper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Playlist.PlaylistSortSettings;
import net.belrazo.podtrapper.plat.bb.beans.PlaylistBeanV1;

import org.junit.Test;

/** Playlist's rules: sort settings, random order, membership by id, moves, repeat, stored sort settings. */
public class PlaylistTest extends ProgramTest {
	/**
	 * Reassigned at the start of every test; files and each new Playlist depend on it.
	 */
	private PodcatcherService service;

	@Test
	public void sortSettingsLetTheFirstDecidingFieldWinAndPutTheLastPlayedFirst() {
		service = Host.startService();
		Vector<MediaFile> f = files("a", "b", "c", "d");
		// c and b end at 50 percent while a and d stay at none. A descending listened sort
		// therefore puts b and c ahead of a and d, and title (order 0) breaks each tie.
		listen(f.get(2), 50);
		listen(f.get(1), 50);
		service.getSettings().setLastPlayed(f.get(3));
		// Podcast name applies to episodes only, so files fall through to percent listened, then title.
		PlaylistSortSettings sort = new PlaylistSortSettings(PlaylistSortSettings.SORT_FIELD_PODCAST_NAME, 0,
				PlaylistSortSettings.SORT_FIELD_LISTENED_PERCENT, PlaylistSortSettings.SORT_ORDER_DESCENDING,
				PlaylistSortSettings.SORT_FIELD_EPISODE_TITLE, 0, true);
		Playlist p = new Playlist(service);
		assertTrue(p.enqueue(f, sort));
		// With lastPlayedFirst on, d, the last played file, leads; the rest follow listened
		// percent and then title.
		assertEquals(Arrays.asList("d", "b", "c", "a"), titles(p));
		sort.lastPlayedFirst = false;
		// Without lastPlayedFirst, d falls back to its place among the unheard files, after a by
		// title.
		p.resort(sort);
		assertEquals(Arrays.asList("b", "c", "a", "d"), titles(p));
	}

	@Test
	public void randomOrderKeepsEveryItem() {
		service = Host.startService();
		// The 600 null names become f0 to f599, so the shuffle has many distinct items it could
		// lose or repeat.
		Vector<MediaFile> f = files(new String[600]);
		Playlist p = new Playlist(service);
		p.enqueue(f);
		p.resort(new PlaylistSortSettings(PlaylistSortSettings.SORT_FIELD_RANDOM, 0, 0, 0, 0, 0, false));
		assertEquals(600, p.getItems().length);
		// Comparing sets ignores the random order. With the count fixed at 600 and all paths
		// distinct, this also rules out a duplicate taking an item's place.
		assertEquals(new HashSet<>(f), new HashSet<>(Arrays.asList(p.getItems())));
	}

	@Test
	public void enqueueTakesEachIdOnceAndSkipsFinishedItemsUnlessTheyAreReset() {
		service = Host.startService();
		Vector<MediaFile> f = files("a", "b", "c");
		// c is finished at 100 percent, so enqueue skips it until setResetListened is on.
		listen(f.get(2), 100);
		Playlist p = new Playlist(service);
		p.enqueue(f.get(0));
		// Holds a second MediaFile object for a's file, which must count as already queued, plus b
		// twice, a String, and the finished c. Only b is new.
		Vector<Object> toAdd = new Vector<>(Arrays.asList(new MediaFile(service, f.get(0).getFilename()), f.get(1), f.get(1), "text", f.get(2)));
		// Returns true because b was added.
		assertTrue(p.enqueue(toAdd, null));
		assertEquals(Arrays.asList("a", "b"), titles(p));
		// Nothing new is accepted the second time, so enqueue returns false.
		assertFalse(p.enqueue(toAdd, null));
		p.setResetListened(true);
		// With reset on, c is accepted and its listened percent goes back to 0, as the last
		// assertion checks.
		assertTrue(p.enqueue(toAdd, null));
		assertEquals(Arrays.asList("a", "b", "c"), titles(p));
		assertEquals(0, f.get(2).getListenedPercent());
	}

	@Test
	public void moveCountsTheTargetBeforeTheItemLeaves() {
		service = Host.startService();
		Vector<MediaFile> f = files("A", "B", "C", "D", "E");
		Playlist p = new Playlist(service);
		p.enqueue(new Vector<>(f.subList(0, 4)));
		// The target index is counted while A is still in the list. A therefore lands just before
		// D, which is index 2 once A has left: B, C, A, D.
		p.move(f.get(0), 3);
		assertEquals(Arrays.asList("B", "C", "A", "D"), titles(p));
		// Moving toward the front needs no such shift: D goes straight to index 0.
		p.move(f.get(3), 0);
		assertEquals(Arrays.asList("D", "B", "C", "A"), titles(p));
		// E is not queued, so move inserts it at index 2.
		p.move(f.get(4), 2);
		assertEquals(Arrays.asList("D", "B", "E", "C", "A"), titles(p));
	}

	@Test
	public void repeatPutsARemovedItemBackAtTheEndUnfinished() {
		service = Host.startService();
		Vector<MediaFile> f = files("a", "b");
		// a is finished before it is enqueued; with reset on it is accepted and cleared.
		listen(f.get(0), 100);
		Playlist p = new Playlist(service);
		p.setResetListened(true);
		p.enqueue(f);
		// Finishing a again makes the dequeue below remove a finished item.
		listen(f.get(0), 100);
		p.setRepeat(true);
		// With repeat on, dequeue returns 1, puts a back at the end and clears its finished state.
		assertEquals(1, p.dequeue(f.get(0), true, "finished"));
		assertEquals(Arrays.asList("b", "a"), titles(p));
		assertFalse(f.get(0).isFinishedListening());
		// The two-argument dequeue removes a for good, even with repeat still on.
		p.dequeue(f.get(0), "removed");
		assertEquals(Arrays.asList("b"), titles(p));
	}

	@Test
	public void storedSortSettingsComeBackOrFallBackToTheDefault() {
		service = Host.startService();
		Playlist p = new Playlist(service);
		// The saved values come back unchanged through a fresh Playlist loaded by id;
		// lastPlayedFirst false reads back as 0.
		new PlaylistSortSettings(8, 1, 7, 0, 2, 1, false).save(p);
		assertEquals(Arrays.asList(8, 1, 7, 0, 2, 1, 0), reloadedSortSettings(p.getId()));
		PlaylistBeanV1 bean = service.getPlatform().getDataStore().getPlaylist(p.getId());
		// A stored string with only three of the seven values is not used in part: the reload
		// gives the full default instead.
		bean.sortSettings = "8,1,7";
		service.getPlatform().getDataStore().setPlaylist(bean);
		assertEquals(Arrays.asList(3, 0, 1, 0, 0, 0, 1), reloadedSortSettings(p.getId()));
	}

	/**
	 * Loads a second Playlist by id and flattens its sort settings into field and order pairs,
	 * then lastPlayedFirst as 0 or 1, so one list comparison checks all seven.
	 */
	private List<Integer> reloadedSortSettings(int id) {
		Playlist loaded = new Playlist(service);
		assertTrue(loaded.load(id));
		PlaylistSortSettings s = PlaylistSortSettings.getDefault(loaded);
		return Arrays.asList(s.sortFields[0], s.sortOrders[0], s.sortFields[1], s.sortOrders[1], s.sortFields[2],
				s.sortOrders[2], s.lastPlayedFirst ? 1 : 0);
	}

	@Test
	public void playlistsTheirItemsAndTheCurrentOneComeBackAfterARestart() {
		service = Host.startService();
		Playlist mine = new Playlist(service);
		mine.setName("Mine");
		mine.enqueue(files("b", "a"));
		// The playlist is saved, registered with the manager and made active before the stop, so
		// its name, items and active state can all come back.
		mine.save();
		service.getPodcastManager().newPlaylist(mine);
		service.getPodcastManager().setActivePlaylist(mine);
		Host.stopService();
		service = Host.startService();
		Playlist active = service.getPodcastManager().getActivePlaylist();
		assertEquals("Mine", active.getName());
		assertEquals(Arrays.asList("b", "a"), titles(active));
		// After the restart, the playlist with id -1 is answered with no items.
		assertEquals(0, service.getPodcastManager().getPlaylist(-1).getItems().length);
	}

	/** Media files under the storage folder (they need not exist on disk); null names are numbered. */
	private Vector<MediaFile> files(String... names) {
		Vector<MediaFile> v = new Vector<>();
		for (int i = 0; i < names.length; i++) {
			// A null name becomes "f" plus its index, so files(new String[n]) gives n distinct
			// paths.
			v.add(service.getMediaFile(service.getSettings().getStoragePath() + (names[i] == null ? "f" + i : names[i]) + ".mp3"));
		}
		return v;
	}

	private static void listen(MediaFile f, int percent) {
		// With a duration of 100000 and a listened value of percent * 1000, 50 gives 50000 of
		// 100000, which is 50 percent.
		f.updateDuration(100000);
		f.setListened(percent * 1000);
	}

	/** The playlist's titles without the files' ".mp3". */
	private static List<String> titles(Playlist p) {
		return Media.titles(p).stream().map(title -> title.replace(".mp3", "")).collect(Collectors.toList());
	}
}
