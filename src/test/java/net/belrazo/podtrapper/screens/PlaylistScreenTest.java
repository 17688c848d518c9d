package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.TitleField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Playlists through PlaylistScreen, EditPlaylistScreen and the screens' menus. */
public class PlaylistScreenTest extends ProgramTest {
	static PodcatcherService service;

	@Test
	public void playlistTabShowsTheCurrentPlaylist() throws Exception {
		start();
		Playlist active = service.getPodcastManager().getActivePlaylist();
		active.enqueue(files("a.mp3", "b.mp3"));
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		main.tabClicked(MenuParentScreen.TAB_PLAYLIST);
		PlaylistScreen screen = openNext(main, PlaylistScreen.class);
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(screen, 2));
		assertTrue(((TitleField) screen.getPtMainView().getChildAt(0)).getTitle().startsWith("Playlist: Default ("));
	}

	@Test
	public void newPlaylistIsCreatedThenRenamed() throws Exception {
		start();
		ActivityController<PlaylistScreen> screen = launch(service.getPodcastManager().getActivePlaylist());
		menu(screen.get(), null, "New Playlist");
		edit(screen, "  ");
		Host.waitFor("blank name alert", () -> dialogText().equals("Error saving data!: Name can't be blank!"));
		assertEquals(1, service.getPodcastManager().getPlaylists().size());
		menu(screen.get(), null, "New Playlist");
		edit(screen, "Commute");
		Playlist made = (Playlist) service.getPodcastManager().getPlaylists().stream()
				.filter(p -> "Commute".equals(((Playlist) p).getName())).findFirst().get();
		assertTrue(made.getId() > 0);
		ActivityController<PlaylistScreen> madeScreen = launch(made);
		menu(madeScreen.get(), null, "Edit Playlist");
		edit(madeScreen, "Bus");
		assertEquals("Bus", made.getName());
		assertEquals("Bus", service.getPlatform().getDataStore().getPlaylist(made.getId()).name);
	}

	@Test
	public void itemsAreRemovedAndMoved() throws Exception {
		start();
		Playlist active = service.getPodcastManager().getActivePlaylist();
		active.enqueue(files("a.mp3", "b.mp3", "c.mp3"));
		PlaylistScreen screen = open(active);
		rows(screen, 3);
		menu(screen, screen.elementAt(1), "Remove Selected (del)");
		assertEquals(Arrays.asList("a.mp3", "c.mp3"), rows(screen, 2));
		menu(screen, screen.elementAt(1), "Move item (M)");
		screen.onItemClick(null, null, 0);
		Host.waitFor("moved", () -> screen.elementAt(0).getTitle().equals("c.mp3"));
		assertEquals(Arrays.asList("c.mp3", "a.mp3"), rows(screen, 2));
		Host.waitFor("order saved", () -> service.getPlatform().getDataStore().getPlaylist(active.getId())
				.items.elementAt(0).toString().endsWith("/c.mp3"));
	}

	@Test
	public void switchingMakesAnotherPlaylistCurrent() throws Exception {
		start();
		Playlist second = newPlaylist("Second");
		second.enqueue(files("x.mp3"));
		Playlist first = service.getPodcastManager().getActivePlaylist();
		PlaylistScreen screen = open(first);
		menu(screen, null, "Switch Playlists (N)");
		press("Second");
		assertEquals(second, service.getPodcastManager().getActivePlaylist());
		assertEquals(second.getId(), service.getSettings().getActivePlaylistId());
		assertEquals(Arrays.asList("x.mp3"), rows(screen, 1));
		// The first playlist has id -1, which the choice dialog offers as 0.
		menu(screen, null, "Switch Playlists (N)");
		press("Default");
		assertEquals(-1, service.getPodcastManager().getActivePlaylist().getId());
	}

	@Test
	public void deletingRefusesTheActivePlaylistAndRemovesAnother() throws Exception {
		start();
		Playlist old = newPlaylist("Old");
		PlaylistScreen screen = open(service.getPodcastManager().getActivePlaylist());
		menu(screen, null, "Delete A Playlist");
		press("Default");
		assertTrue(dialogText().startsWith("Can't delete the active playlist"));
		menu(screen, null, "Delete A Playlist");
		press("Old");
		press("Delete");
		assertFalse(service.getPodcastManager().getPlaylists().contains(old));
		assertNull(service.getPlatform().getDataStore().getPlaylist(old.getId()));
	}

	@Test
	public void playlistAddScreenFillsFromCheckedPodcastsInChosenOrder() throws Exception {
		start();
		podcast("Alpha", 2, "A1", "A2", "A3");
		podcast("Beta", 1, "B1");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		PlaylistScreen screen = open(active);
		menu(screen, null, "Add / Sort Episodes");
		PlaylistAddScreen add = openNext(screen, PlaylistAddScreen.class);
		select(add, 1, "Episode Title");
		select(add, 2, "Descending");
		find(add.getWindow().getDecorView(), CheckBox.class, "Beta").setChecked(false);
		menu(add, null, "Add and Sort Items");
		Host.waitFor("filled", () -> active.getItems().length == 2);
		assertEquals(Arrays.asList("A2", "A1"), titles(active));
		assertEquals(Playlist.PlaylistSortSettings.SORT_FIELD_EPISODE_TITLE,
				Playlist.PlaylistSortSettings.getDefault(active).sortFields[0]);
	}

	@Test
	public void quickAddTakesNewEpisodesOfThePlaylistsSourcePodcasts() throws Exception {
		start();
		Podcast alpha = podcast("Alpha", 2, "A1", "A2", "A3");
		podcast("Beta", 1, "B1");
		Playlist mine = newPlaylist("Mine");
		alpha.setAutoAddToPlaylists(new Vector<>(Arrays.asList(mine)));
		PlaylistScreen screen = open(mine);
		menu(screen, null, "Quick Add");
		press("New");
		Host.waitFor("quick add", () -> mine.getItems().length == 2);
		assertEquals(Arrays.asList("A1", "A2"), titles(mine));
	}

	@Test
	public void episodeIsAddedFromItsScreenMenu() throws Exception {
		start();
		Podcast beta = podcast("Beta", 1, "B1");
		EpisodeScreen screen = Host.open(EpisodeScreen.class,
				EpisodeScreen.createIntent(service, (Episode) beta.getEpisodes().elementAt(0)));
		menu(screen, null, "Add To Playlist (A)");
		Playlist active = service.getPodcastManager().getActivePlaylist();
		Host.waitFor("added", () -> active.getItems().length == 1);
		assertEquals("B1", active.getItems()[0].getTitle());
	}

	@Test
	public void downloadedEpisodeJoinsThePodcastsDestinations() throws Exception {
		start();
		Playlist mine = newPlaylist("Mine");
		Podcast gamma = podcast("Gamma", 0);
		gamma.setAutoAddToPlaylists(new Vector<>(Arrays.asList(mine)));
		gamma.save();
		feed("Gamma", "G1");
		gamma.update(true);
		Host.waitFor("auto add", () -> mine.getItems().length == 1);
		assertEquals("G1", mine.getItems()[0].getTitle());
		assertEquals(0, service.getPodcastManager().getActivePlaylist().getItems().length);
	}

	// ---- helpers, shared with FolderScreenTest and FileExplorerTest ----

	static void start() {
		service = Host.startService();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		ShadowStatFs.registerStats(service.getSettings().getStoragePath(), 100000, 90000, 90000);
	}

	static PlaylistScreen open(Playlist p) {
		return Host.open(PlaylistScreen.class, PlaylistScreen.createIntent(service, p));
	}

	static ActivityController<PlaylistScreen> launch(Playlist p) {
		ActivityController<PlaylistScreen> c = Robolectric.buildActivity(PlaylistScreen.class, PlaylistScreen.createIntent(service, p)).setup();
		Host.idle(200);
		return c;
	}

	static <T extends Activity> T openNext(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Host.open(screen, next);
	}

	/** Goes from the screen to the EditPlaylistScreen it started, types the name and comes back (saving on pause). */
	static void edit(ActivityController<? extends Activity> from, String name) {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		from.pause();
		ActivityController<EditPlaylistScreen> c = Robolectric.buildActivity(EditPlaylistScreen.class, next).setup();
		Host.idle(200);
		find(c.get().getWindow().getDecorView(), EditText.class, null).setText(name);
		c.pause().stop().destroy();
		from.resume();
		Host.idle(100);
	}

	/** Serves a feed whose items are 30 kB files dated one day apart, oldest first. */
	static String feed(String title, String... episodes) throws Exception {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + title + "</title>");
		for (int i = 0; i < episodes.length; i++) {
			String url = Host.serve("/" + episodes[i] + ".mp3", "audio/mpeg", new byte[30000]);
			rss.append("<item><title>" + episodes[i] + "</title><guid>" + episodes[i] + "</guid><pubDate>Mon, 0" + (i + 1)
					+ " Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + url + "\" length=\"30000\" type=\"audio/mpeg\"/></item>");
		}
		return Host.serve("/" + title + ".xml", "application/rss+xml", (rss + "</channel></rss>").getBytes("UTF-8"));
	}

	/** Subscribes to a served feed and waits until the given number of its episodes are downloaded. */
	static Podcast podcast(String title, int downloads, String... episodes) throws Exception {
		String url = feed(title, episodes);
		Podcast.addMany(null, service, url);
		Podcast[] found = new Podcast[1];
		Host.waitFor(title + " downloads", () -> {
			for (Object o : service.getPodcastManager().getPodcasts()) {
				Vector<?> eps = ((Podcast) o).getEpisodes();
				if (url.equals(((Podcast) o).getUrl()) && eps.size() == episodes.length
						&& eps.stream().filter(e -> ((Episode) e).isDownloadComplete()).count() == downloads) {
					found[0] = (Podcast) o;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static Playlist newPlaylist(String name) {
		Playlist p = new Playlist(service);
		p.setName(name);
		p.save();
		service.getPodcastManager().newPlaylist(p);
		return p;
	}

	/** Creates small files (and their folders) under the storage folder; returns them as MediaFiles. */
	static Vector<Object> files(String... names) throws Exception {
		Vector<Object> v = new Vector<>();
		for (String name : names) {
			File f = new File(service.getSettings().getStoragePath(), name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[10]);
			v.addElement(service.getMediaFile(f.getAbsolutePath()));
		}
		return v;
	}

	static List<String> titles(Playlist p) {
		return Arrays.stream(p.getItems()).map(Playable::getTitle).collect(Collectors.toList());
	}

	static List<String> titles(ListScreen s) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) {
			titles.add(s.elementAt(i).getTitle());
		}
		return titles;
	}

	static List<String> rows(ListScreen s, int count) {
		Host.waitFor(count + " rows", () -> s.getCount() == count);
		return titles(s);
	}

	/** Runs the screen's menu item (o null) or the item of o's context menu, found by its label. */
	static void menu(AndroidScreen s, Object o, String label) {
		PtMenu menu = new PtMenu();
		if (o == null) {
			s.onCreateMenu(menu);
		} else {
			s.onContextMenu(o, menu);
		}
		for (Object item : menu.getMenuItems()) {
			if (label.equals(((PtMenuItem) item).getText())) {
				((PtMenuItem) item).run();
				Host.idle(100);
				return;
			}
		}
		fail("no menu item " + label);
	}

	static void press(String label) {
		Host.idle(100);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, label).performClick();
		Host.idle(100);
	}

	/** The text shown in the latest dialog. */
	static String dialogText() {
		return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream()
				.filter(t -> !(t instanceof Button)).map(t -> t.getText().toString()).collect(Collectors.joining());
	}

	/** Picks a choice in the n-th drop-down of a screen. */
	static void select(Activity a, int n, String choice) {
		Spinner s = views(a.getWindow().getDecorView(), Spinner.class).get(n);
		for (int i = 0; i < s.getCount(); i++) {
			if (choice.equals(s.getItemAtPosition(i).toString())) {
				s.setSelection(i);
			}
		}
	}

	/** The first view of the type (with the text, unless null) under v. */
	static <T extends TextView> T find(View v, Class<T> type, String text) {
		return views(v, type).stream().filter(t -> text == null || text.equals(t.getText().toString())).findFirst().get();
	}

	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}
}
