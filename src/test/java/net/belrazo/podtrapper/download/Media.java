package net.belrazo.podtrapper.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.Downloader;
import net.belrazo.podtrapper.ui.widgets.EnumField;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** What the download tests share: a started service with free space, served media and feeds. */
public final class Media {
	private Media() {
	}

	public static final int SIZE = 25000;

	/** Starts the service (its version check answered), 400 MB free on the storage card. */
	public static PodcatcherService start() {
		Host.serve("/version.pl", "text/plain", "PTVC1 0.1 x".getBytes());
		PodcatcherService service = Host.startService();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
		return service;
	}

	/** SIZE bytes whose value at i is i mod 251, so a misplaced part shows. */
	public static byte[] body() {
		byte[] b = new byte[SIZE];
		for (int i = 0; i < SIZE; i++) {
			b[i] = (byte) (i % 251);
		}
		return b;
	}

	/** Serves an RSS feed at path whose items enclose the given URLs (newest first). */
	public static String feed(String path, String... urls) {
		return Host.serve(path, "application/rss+xml", rss(urls));
	}

	public static byte[] rss(String... urls) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
		for (int i = 0; i < urls.length; i++) {
			b.append("<item><title>Ep").append(urls.length - i).append("</title><pubDate>")
					.append(String.format("Mon, %02d Jan 2024 10:00:00 GMT", 20 - i))
					.append("</pubDate><enclosure url=\"").append(urls[i]).append("\" length=\"").append(SIZE)
					.append("\" type=\"audio/mpeg\"/></item>");
		}
		return b.append("</channel></rss>").toString().getBytes();
	}

	/** Subscribes to the feed as the program's "add podcast" does, and waits for its episodes. */
	public static Podcast subscribe(PodcatcherService service, String feedUrl, int episodes) {
		Podcast.addMany(null, service, feedUrl);
		Podcast p = (Podcast) service.getPodcastManager().getPodcasts().stream()
				.filter(o -> ((Podcast) o).getUrl().equals(feedUrl)).findFirst().get();
		Host.waitFor("feed parsed", () -> p.getEpisodes().size() == episodes);
		return p;
	}

	public static Episode episode(Podcast p, String title) {
		return (Episode) p.getEpisodes().stream().filter(e -> ((Episode) e).getTitle().equals(title)).findFirst().get();
	}

	/** Runs the screen's menu item with this label, as the options menu does. */
	public static void menu(Activity screen, String label) {
		RoboMenu m = new RoboMenu(screen);
		screen.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.getTitle().toString().equals(label)) {
				screen.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + label);
	}

	/**
	 * Serves body at path: the first part bytes at once, then one byte every 50 ms. The connection
	 * is not kept alive, so the JDK client closing it does not wait to read the rest.
	 */
	public static String slow(String path, byte[] body, int part) {
		return Host.serve(path, exchange -> new Thread(() -> {
			try {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.getResponseHeaders().set("Connection", "close");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, part);
				for (int i = part; i < body.length; i++) {
					out.flush();
					Thread.sleep(50);
					out.write(body[i]);
				}
			} catch (Exception cutOff) {
			} finally {
				exchange.close();
			}
		}).start());
	}

	/** Presses the button with this label in the dialog the program showed last. */
	public static void press(String label) {
		Host.waitFor("dialog with " + label, () -> ShadowDialog.getLatestDialog() != null
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label) != null);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
		ShadowDialog.reset();
	}

	/** Selects the choice with this label in the screen's field with that label. */
	public static void choose(Activity screen, String field, String choice) {
		Spinner spinner = spinner(screen.getWindow().getDecorView(), field);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(choice)) {
				spinner.setSelection(i);
				return;
			}
		}
		fail("no choice " + choice);
	}

	private static Spinner spinner(View v, String field) {
		if (v instanceof EnumField && ((TextView) ((EnumField) v).getChildAt(0)).getText().toString().equals(field)) {
			return (Spinner) ((EnumField) v).getChildAt(1);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = spinner(((ViewGroup) v).getChildAt(i), field);
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	/** Makes a connected network of this type the active one. */
	public static void network(PodcatcherService service, int type, boolean roaming) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		info.setRoaming(roaming);
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The program's downloader of this class. */
	public static Downloader downloader(PodcatcherService service, Class<?> type) {
		for (Object d : service.getPlatform().getDownloaders()) {
			if (type.isInstance(d)) {
				return (Downloader) d;
			}
		}
		throw new AssertionError(type);
	}

	/** Clicks the screen's button with this label. */
	public static void click(Activity screen, String label) {
		find(screen.getWindow().getDecorView(), label).performClick();
	}

	private static Button find(View v, String label) {
		if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), label);
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
