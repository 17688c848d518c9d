package net.belrazo.podtrapper.screens;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.EnumField;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** What the playback tests share: media the player can play, screens' menus and rows, dialogs, the clock. */
public final class Play {
	private Play() {
	}

	/** Starts the service with free space in its storage folder. */
	public static PodcatcherService start() {
		PodcatcherService service = Host.startService();
		ShadowStatFs.registerStats(service.getSettings().getStoragePath(), 200000, 100000, 100000);
		return service;
	}

	/** Lets the media player know a file of that many seconds at path. */
	public static void playable(String path, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	/** Writes a media file of that many seconds into the storage folder; returns its path. */
	public static String file(PodcatcherService service, String name, int seconds) throws Exception {
		File f = new File(service.getSettings().getStoragePath(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[2000]);
		playable(f.getPath(), seconds);
		return f.getPath();
	}

	/** Writes a media file of that many seconds and opens its MediaFileScreen. */
	public static MediaFileScreen screen(PodcatcherService service, String name, int seconds) throws Exception {
		return Host.open(MediaFileScreen.class, MediaFileScreen.createIntent(service, service.getMediaFile(file(service, name, seconds))));
	}

	/** Waits until the player has started its item and told the item so; returns the player. */
	public static PlayerManagerOS playing(PodcatcherService service) {
		PlayerManagerOS pm = service.getPlayerManager();
		Host.waitFor("playing", () -> pm.isPlaying() && pm.whatsPlaying() != null
				&& pm.whatsPlaying().getMediaPlayerControl().isPlaying());
		return pm;
	}

	/** Subscribes to a served feed "Show" of one mp3 episode "Ep1" and waits until it is downloaded. */
	public static Episode episode(PodcatcherService service, int seconds) {
		String media = Host.serve("/ep.mp3", "audio/mpeg", new byte[25000]);
		Podcast.addMany(null, service, Host.serve("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel>"
				+ "<title>Show</title><item><title>Ep1</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\""
				+ media + "\" length=\"25000\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes()));
		Podcast p = (Podcast) service.getPodcastManager().getPodcasts().lastElement();
		long[] poke = { 0 };
		Host.waitFor("episode", () -> {
			// The queue can miss the wake-up of a download added while it goes to sleep
			// (DownloadQueue.run checks the queue outside queueMutex): knock as a broadcast would.
			if (System.currentTimeMillis() > poke[0]) {
				poke[0] = System.currentTimeMillis() + 2000;
				service.getDownloadQueue().checkCurrentDownload(true);
			}
			return p.getEpisodes().size() == 1;
		});
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		Host.waitFor("download", () -> e.isDownloadComplete());
		playable(e.getFilename(), seconds);
		return e;
	}

	/** Moves the clock the media player runs on. */
	public static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the screen's menu item with that label, as the options menu does. */
	public static void menu(AndroidScreen screen, String label) {
		PtMenu menu = new PtMenu();
		screen.onCreateMenu(menu);
		run(menu, label);
	}

	/** Runs the item with that label of the screen's context menu for the object. */
	public static void context(AndroidScreen screen, Object o, String label) {
		PtMenu menu = new PtMenu();
		screen.onContextMenu(o, menu);
		run(menu, label);
	}

	private static void run(PtMenu menu, String label) {
		for (Object o : menu.getMenuItems()) {
			if (((PtMenuItem) o).getText().equals(label)) {
				((PtMenuItem) o).run();
				Host.idle(100);
				return;
			}
		}
		fail("no menu item " + label);
	}

	/** The list screen's row with that title, once it shows. */
	public static Object row(ListScreen s, String title) {
		Object[] row = new Object[1];
		Host.waitFor("row " + title, () -> {
			for (int i = 0; i < s.getCount(); i++) {
				if (title.equals(s.elementAt(i).getTitle())) {
					row[0] = s.elementAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** Clicks the row with that title and opens the screen it starts. */
	public static <T extends Activity> T open(ListScreen s, String title, Class<T> next) {
		s.onItemClick(row(s, title), null);
		return next(s, next);
	}

	/** Waits for the screen to start an activity and opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] i = new Intent[1];
		Host.waitFor("screen started", () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Host.open(screen, i[0]);
	}

	/** The view and all views within it. */
	static List<View> views(View v) {
		List<View> all = new ArrayList<>();
		all.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) v).getChildAt(i)));
		}
		return all;
	}

	/** The texts the view shows, one a line. */
	public static String text(View v) {
		StringBuilder b = new StringBuilder();
		views(v).stream().filter(x -> x instanceof TextView).forEach(x -> b.append(((TextView) x).getText()).append('\n'));
		return b.toString();
	}

	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** The latest dialog's view, once it shows that text. */
	public static View dialog(String contains) {
		Host.waitFor("dialog " + contains, () -> ShadowDialog.getLatestDialog() != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(contains));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Clicks the button with that label in the dialog showing that text. */
	public static void click(String contains, String button) {
		click(dialog(contains), button);
	}

	/** Clicks the button with that label within the view. */
	public static void click(View in, String label) {
		views(in).stream().filter(x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()))
				.findFirst().orElseThrow(() -> new AssertionError("no button " + label)).performClick();
		Host.idle(100);
	}

	public static void click(Activity a, String label) {
		click(a.getWindow().getDecorView(), label);
	}

	/** Types the text into the edit field of the dialog showing that text. */
	public static void type(String contains, String text) {
		views(dialog(contains)).stream().filter(x -> x instanceof EditText).forEach(x -> ((EditText) x).setText(text));
	}

	/** Picks the choice in the screen's drop-down field with that label. */
	public static void choose(Activity a, String label, String choice) {
		View field = views(a.getWindow().getDecorView()).stream()
				.filter(x -> x instanceof EnumField && text(x).startsWith(label)).findFirst().get();
		Spinner s = (Spinner) views(field).stream().filter(x -> x instanceof Spinner).findFirst().get();
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(choice)) {
				s.setSelection(i);
				return;
			}
		}
		fail("no choice " + choice);
	}
}
