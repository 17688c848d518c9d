package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.EnumField;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** What the playback tests share: media files the player can play, menus, dialogs, the clock. */
public final class Play {
	private Play() {
	}

	/** Starts the service with free space in its storage folder. */
	public static PodcatcherService start() {
		PodcatcherService service = Host.startService();
		ShadowStatFs.registerStats(service.getSettings().getStoragePath(), 200000, 100000, 100000);
		return service;
	}

	/** Lets the player know a file of that many seconds at path. */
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

	/** Subscribes to a served feed of one mp3 episode and waits until it is downloaded. */
	public static Episode episode(PodcatcherService service, int seconds) {
		String media = Host.serve("/ep.mp3", "audio/mpeg", new byte[25000]);
		String feed = Host.serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\">"
				+ "<channel><title>Show</title><item><title>Ep1</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
				+ "<enclosure url=\"" + media + "\" length=\"25000\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes());
		Podcast.addMany(null, service, feed);
		Podcast p = (Podcast) service.getPodcastManager().getPodcasts().lastElement();
		Host.waitFor("episode", () -> p.getEpisodes().size() == 1);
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

	/** Runs the item with that label of the screen's context menu for the object. */
	public static void context(AndroidScreen screen, Object o, String label) {
		PtMenu menu = new PtMenu();
		screen.onContextMenu(o, menu);
		run(menu, label);
	}

	/** Picks the choice in the screen's drop-down field with that label. */
	public static void choose(Activity a, String label, String choice) {
		EnumField f = find(a.getWindow().getDecorView(), EnumField.class, label);
		assertNotNull(label, f);
		Spinner s = find(f, Spinner.class, null);
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(choice)) {
				s.setSelection(i);
				return;
			}
		}
		fail("no choice " + choice);
	}

	private static <T extends View> T find(View v, Class<T> type, String label) {
		if (type.isInstance(v) && (label == null || text(v).startsWith(label))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), type, label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Waits for the screen to start an activity and opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] i = new Intent[1];
		Host.waitFor("screen started", () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(screen.getName(), i[0].getComponent());
		return Host.open((Class<T>) screen, i[0]);
	}

	/** The texts a view shows, joined by newlines. */
	public static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** The latest dialog, once one with that text shows. */
	public static Dialog dialog(String contains) {
		Host.waitFor("dialog " + contains, () -> ShadowDialog.getLatestDialog() != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(contains));
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the button with that label in the dialog showing that text. */
	public static void click(String contains, String button) {
		View root = dialog(contains).getWindow().getDecorView();
		View b = find(root, button);
		assertNotNull(button, b);
		b.performClick();
		Host.idle(100);
	}

	/** Types the text into the edit field of the dialog showing that text. */
	public static void type(String contains, String text) {
		find(dialog(contains).getWindow().getDecorView(), EditText.class, null).setText(text);
	}

	/** Clicks the screen's button with that label. */
	public static void button(Activity a, String label) {
		View b = find(a.getWindow().getDecorView(), label);
		assertNotNull(label, b);
		b.performClick();
		Host.idle(100);
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
