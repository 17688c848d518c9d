package net.belrazo.podtrapper.download;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

/** What the download tests share: a started service with free space, served media and feeds. */
public final class Media {
	private Media() {
	}

	public static final int SIZE = 25000;

	/** Starts the service and registers 400 MB free for its storage folder. */
	public static PodcatcherService start() {
		PodcatcherService service = Host.startService();
		ShadowStatFs.registerStats(service.getSettings().getStoragePath(), 200000, 100000, 100000);
		return service;
	}

	/** SIZE bytes whose value at i is i mod 251, so a misplaced part shows. */
	public static byte[] body(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i % 251);
		}
		return b;
	}

	/** Serves an RSS feed at path whose items enclose the given URLs (newest first). */
	public static String feed(String path, String... urls) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
		for (int i = 0; i < urls.length; i++) {
			b.append("<item><title>Ep").append(urls.length - i).append("</title><pubDate>")
					.append(String.format("Mon, %02d Jan 2024 10:00:00 GMT", 20 - i))
					.append("</pubDate><enclosure url=\"").append(urls[i]).append("\" length=\"").append(SIZE)
					.append("\" type=\"audio/mpeg\"/></item>");
		}
		return Host.serve(path, "application/rss+xml", b.append("</channel></rss>").toString().getBytes());
	}

	/** Subscribes to the feed as the program's "add podcast" does, and waits for its episodes. */
	public static Podcast subscribe(PodcatcherService service, String feedUrl, int episodes) {
		Podcast.addMany(null, service, feedUrl);
		Podcast p = (Podcast) service.getPodcastManager().getPodcasts().lastElement();
		Host.waitFor("feed parsed", () -> p.getEpisodes().size() == episodes);
		return p;
	}

	public static Episode episode(Podcast p, String title) {
		Vector v = p.getEpisodes();
		for (Object o : v) {
			if (((Episode) o).getTitle().equals(title)) {
				return (Episode) o;
			}
		}
		throw new AssertionError(title + " not in " + Arrays.toString(v.toArray()));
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
}
