package net.belrazo.podtrapper.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.Downloader;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.MediaFileScreen;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * What the program's feeds, downloads and player get from the tests: served feeds and media,
 * subscriptions, media files the player can play, and networks.
 */
public final class Media {
	private Media() {
	}

	// ---- Served feeds and media

	/** The size of every served media body. */
	public static final int SIZE = 25000;

	/** SIZE bytes whose value at i is i mod 251, so a misplaced part shows. */
	public static byte[] body() {
		byte[] b = new byte[SIZE];
		for (int i = 0; i < SIZE; i++) {
			b[i] = (byte) (i % 251);
		}
		return b;
	}

	/** Serves body() as an mp3 at path; returns its URL. */
	public static String serveMedia(String path) {
		return Host.serve(path, "audio/mpeg", body());
	}

	/**
	 * Serves body at path: the first part bytes at once, then one byte every 50 ms. The connection
	 * is not kept alive, so the JDK client closing it does not wait to read the rest.
	 */
	public static String serveSlowly(String path, byte[] body, int part) {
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

	/**
	 * An RSS item titled title, dated that day of January 2023, with HTML show notes, enclosing
	 * url (its guid too) as an mp3 of SIZE bytes.
	 */
	public static String item(String title, int day, String url) {
		return "<item><title>" + title + "</title><guid>" + url + "</guid>"
				+ String.format("<pubDate>Mon, %02d Jan 2023 10:00:00 GMT</pubDate>", day)
				+ "<description>&lt;p&gt;Show &lt;b&gt;" + title + "&lt;/b&gt; notes&amp;amp;more&lt;/p&gt;</description>"
				+ "<enclosure url=\"" + url + "\" length=\"" + SIZE + "\" type=\"audio/mpeg\"/></item>";
	}

	/** An RSS feed titled title, described as "About title", of the given items. */
	public static byte[] rss(String title, String... items) {
		return ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title + "</title><description>About "
				+ title + "</description>" + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
	}

	/** An RSS feed "Show" whose items enclose the given URLs, newest first: Ep<n> down to Ep1, a day apart. */
	public static byte[] showRss(String... urls) {
		String[] items = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			items[i] = item("Ep" + (urls.length - i), 20 - i, urls[i]);
		}
		return rss("Show", items);
	}

	/** Serves showRss(urls) at path; returns the feed's URL. */
	public static String feed(String path, String... urls) {
		return Host.serve(path, "application/rss+xml", showRss(urls));
	}

	// ---- Subscriptions

	/** Subscribes to the feed as the program's "add podcast" does; waits until its update has ended with that many episodes. */
	public static Podcast subscribe(PodcatcherService service, String feedUrl, int episodes) {
		Podcast.addMany(null, service, feedUrl);
		Host.waitFor(episodes + " episodes of " + feedUrl, () -> podcast(service, feedUrl) != null
				&& podcast(service, feedUrl).getEpisodeCount() == episodes && podcast(service, feedUrl).getDownload() == null);
		return podcast(service, feedUrl);
	}

	/** The subscribed podcast with this feed URL, or null. */
	public static Podcast podcast(PodcatcherService service, String feedUrl) {
		for (Object p : service.getPodcastManager().getPodcasts()) {
			if (feedUrl.equals(((Podcast) p).getUrl())) {
				return (Podcast) p;
			}
		}
		return null;
	}

	/** The podcast's episode with this title. */
	public static Episode episode(Podcast p, String title) {
		return (Episode) p.getEpisodes().stream().filter(e -> ((Episode) e).getTitle().equals(title)).findFirst().get();
	}

	/**
	 * Subscribes to a served feed "Show" of one episode "Ep1" (its media at /ep1.mp3), with free
	 * space on the storage, and waits until the episode is downloaded.
	 */
	public static Episode downloadedEpisode(PodcatcherService service) {
		Host.registerFreeSpace();
		Episode e = episode(subscribe(service, feed("/feed.xml", serveMedia("/ep1.mp3")), 1), "Ep1");
		Host.waitFor("Ep1 downloaded", e::isDownloadComplete);
		return e;
	}

	/** The titles of the playlist's items, in its order. */
	public static List<String> titles(Playlist p) {
		List<String> titles = new ArrayList<>();
		for (Playable item : p.getItems()) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	// ---- The player

	/** Lets the media player (ShadowMediaPlayer) know the file at path as one of that many seconds. */
	public static void playable(String path, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	/** Writes a playable media file of that many seconds (and its folders) under the storage folder; returns its path. */
	public static String file(PodcatcherService service, String name, int seconds) throws Exception {
		File f = new File(service.getSettings().getStoragePath(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[2000]);
		playable(f.getPath(), seconds);
		return f.getPath();
	}

	/**
	 * Writes playable media files of a minute each (and their folders) under the storage folder;
	 * returns them as the program's MediaFiles.
	 */
	public static Vector<Object> files(PodcatcherService service, String... names) throws Exception {
		Vector<Object> files = new Vector<>();
		for (String name : names) {
			files.addElement(service.getMediaFile(file(service, name, 60)));
		}
		return files;
	}

	/** Writes a playable media file of that many seconds and opens its MediaFileScreen. */
	public static MediaFileScreen fileScreen(PodcatcherService service, String name, int seconds) throws Exception {
		return Ui.open(MediaFileScreen.class, MediaFileScreen.createIntent(service,
				service.getMediaFile(file(service, name, seconds)))).get();
	}

	/** Waits until the player has started its item and told the item so; returns the player. */
	public static PlayerManagerOS playing(PodcatcherService service) {
		PlayerManagerOS pm = service.getPlayerManager();
		Host.waitFor("playing", () -> pm.isPlaying() && pm.whatsPlaying() != null
				&& pm.whatsPlaying().getMediaPlayerControl().isPlaying());
		return pm;
	}

	/** Plays a 10-minute song.mp3 from its MediaFileScreen and waits until its first 100 s have played; returns the player. */
	public static PlayerManagerOS playUnderWay(PodcatcherService service) throws Exception {
		fileScreen(service, "song.mp3", 600).getPlayable().playOrPause("test");
		PlayerManagerOS pm = playing(service);
		Host.advanceClock(100);
		Host.waitFor("under way", () -> pm.whatsPlaying().getListened() == 100);
		return pm;
	}

	// ---- Networks and downloaders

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
}
