/*
 * Runs real downloads against a local HTTP server through a started service. The tests cover
 * automatic and manual downloads and the saved file names. They also cover resuming a transfer
 * that was cut off, following a redirect with Basic credentials, and refusing an HTML page. Other
 * tests check retry back-off until the download is given up, progress reports and holding a
 * download until enough space is free. Retry timing is driven by moving the program's recorded
 * failure times back through reflection rather than waiting.
 */
package net.belrazo.podtrapper.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.EpisodeScreen;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadTest extends ProgramTest {
	@Test
	public void updateAutoDownloadsNewestEpisodesUnderTheirNames() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		byte[] body = Media.body();
		String feed = Media.feed("/feed.xml", Media.serveMedia("/e3.mp3"),
				Media.serveMedia("/e2.mp3"), Media.serveMedia("/e1.mp3"));
		Podcast p = Media.subscribe(service, feed, 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2"), e1 = Media.episode(p, "Ep1");
		// All three episodes are in the feed, but only Ep3 and Ep2 are downloaded automatically;
		// Ep1 stays undownloaded until the menu item below is used.
		Host.waitFor("two newest downloaded", () -> e3.isDownloadComplete() && e2.isDownloadComplete());
		File f = new File(e3.getFilename());
		assertEquals(new File(service.getSettings().getStoragePath()), f.getParentFile());
		// The saved name has the form "podcast - episode (PT_E_podcastId_episodeId).extension" and
		// the file sits in the storage folder.
		assertEquals("Show - Ep3 (PT_E_" + p.getId() + "_" + e3.getId() + ").mp3", f.getName());
		assertArrayEquals(body, Files.readAllBytes(f.toPath()));
		assertTrue(e3.getDownloadStatus().startsWith("100% Downloaded"));
		assertFalse(e1.isDownloadComplete());
		EpisodeScreen screen = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e1)).get();
		Ui.menu(screen, "Download episode (G)");
		Host.waitFor("Ep1 downloaded by hand", () -> e1.isDownloadComplete());
		assertEquals(Media.SIZE, new File(e1.getFilename()).length());
	}

	@Test
	public void cutOffDownloadResumesWithRangeAfterRedirectWithBasicAuth() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		byte[] body = Media.body();
		List<String> auths = new CopyOnWriteArrayList<>(), ranges = new CopyOnWriteArrayList<>();
		// This path only redirects with a 302 to /real.mp3, recording the Authorization header of
		// each request so the test can check that the credentials survive the redirect.
		byte[] rss = Media.showRss(Host.serve("/r.mp3", exchange -> {
			auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().set("Location", "/real.mp3");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		}));
		Host.serve("/real.mp3", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
			ranges.add(String.valueOf(range));
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The first request has no Range header: the handler announces the full length, writes
			// 10000 bytes and then throws, which cuts the transfer off.
			if (range == null) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, 10000);
				exchange.getResponseBody().flush();
				throw new IOException("cut off");
			}
			// Reads the start offset from "bytes=N-": for "bytes=10000-", substring(6, 11) gives
			// 10000, and the rest of the body is sent with status 206.
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			exchange.sendResponseHeaders(206, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
			exchange.close();
		});
		String feed = Host.serve("/auth.xml", exchange -> {
			auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		Podcast p = Podcast.getNewPodcast(service, service.getPodcastManager().getDefaultPodcast());
		p.setUrl(feed);
		p.setUsername("u");
		p.setPassword("p");
		p.save();
		p.update(false);
		Host.waitFor("episode", () -> p.getEpisodes().size() == 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		// The test expects the 10000 bytes received to show as 40 percent, and waits until no
		// download is running, so the kick below starts a fresh attempt.
		Host.waitFor("cut off part-way", () -> e.getDownloadPercent() == 40
				&& service.getDownloadQueue().getCurrentDownload() == null);
		service.getUpdateManager().kick();
		Host.waitFor("resumed to the end", e::isDownloadComplete);
		assertArrayEquals(body, Files.readAllBytes(new File(e.getFilename()).toPath()));
		// There is exactly one resumed request, and it starts at the 10000 bytes already saved
		// instead of downloading the whole file again.
		assertEquals(Arrays.asList("null", "bytes=10000-"), ranges);
		// At least five requests are expected: the feed, plus the redirect and the real file on
		// both attempts. Every one carries the same single Basic header.
		assertTrue(auths.size() >= 5);
		assertEquals(Collections.singleton("Basic dTpw"), new HashSet<>(auths));
	}

	@Test
	public void htmlPageIsRefusedAndRetriedLaterUntilGivenUp() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		String page = Host.serve("/gone.mp3", "text/html; charset=utf-8",
				("<html><body>" + "Gone ".repeat(6000) + "</body></html>").getBytes());
		Podcast p = Media.subscribe(service, Media.feed("/gone.xml", page), 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		// An HTML reply counts as a temporary failure, and no episode file is left behind.
		Host.waitFor("refused", () -> e.getDownload() != null && e.getDownload().getTempFailureCount() == 1);
		Download d = e.getDownload();
		assertFalse(new File(e.getFilename()).exists());
		service.getUpdateManager().kick();
		// Idles for a second after a kick and expects no second attempt, since the last failure is
		// still recent.
		Host.idle(1000);
		assertEquals("no retry within 5 minutes", 1, d.getTempFailureCount());
		// Each round moves the retry manager's last failure back 5 hours and the download's first
		// failure back 20 hours, then kicks until the failure count reaches n. After the fifth
		// failure the episode no longer wants the download, and the download is marked as
		// permanently failed.
		for (int n = 2; n <= 5; n++) {
			Field retry = Episode.class.getDeclaredField("retryMan");
			retry.setAccessible(true);
			age(retry.get(e), "lastFailure", 5 * HOUR);
			age(d, "firstFailure", 20 * HOUR);
			int failures = n;
			Host.waitFor("retry " + n, () -> {
				service.getUpdateManager().kick();
				return d.getTempFailureCount() == failures;
			});
		}
		Host.waitFor("given up", () -> !e.willDownload());
		assertTrue(d.isPermFailed());
		assertEquals("Download Failed", ((EnhancedProgressItem) e.getEnhancedListElement()).getStatusLine());
	}

	@Test
	public void listenersGetProgressFromTheWatchdog() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		List<Long> seen = new CopyOnWriteArrayList<>();
		service.getDownloadQueue().registerDownloadListener(new DownloadListener() {
			public void downloadProgress(Download d) {
				seen.add(d.getReceived());
			}

			public void downloadStarted(Download d) {
			}

			public void downloadEnded(Download d) {
			}

			public void downloadManagerChangedState() {
			}
		});
		Media.subscribe(service, Media.feed("/slow.xml", Media.serveSlowly("/slow.mp3", Media.body(), 10000)), 1);
		// Waits for at least one progress report between 10000 bytes and the full size, which can
		// only come while the slow transfer is still running.
		Host.waitFor("progress part-way", () -> seen.stream().anyMatch(r -> r >= 10000 && r < Media.SIZE));
	}

	@Test
	public void downloadWaitsForFreeSpaceBeyondTheReserve() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		service.getSettings().setReservedSpace(1);
		File card = Environment.getExternalStorageDirectory();
		// ShadowStatFs counts 4096-byte blocks, so 260 free blocks is 1,064,960 bytes; the test
		// expects that to fall short of what the download needs with the reserve of 1.
		ShadowStatFs.registerStats(card, 1000, 260, 260);
		Podcast p = Media.subscribe(service, Media.feed("/space.xml", Media.serveMedia("/space.mp3")), 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		Host.waitFor("held for space", () -> "Not enough free space available".equals(
				service.getDownloadQueue().getLastStatusString()));
		assertFalse(new File(e.getFilename()).exists());
		// 300 blocks, 1,228,800 bytes, is expected to be enough, and the forced update makes the
		// queue try again.
		ShadowStatFs.registerStats(card, 1000, 300, 300);
		service.getPodcastManager().updateAllPodcasts(true);
		Host.waitFor("downloaded", e::isDownloadComplete);
	}

	private static final long HOUR = 3600 * 1000;

	/** Moves a time the program recorded back by ms, as if that much time had passed. */
	private static void age(Object o, String field, long ms) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(o, f.getLong(o) - ms);
	}
}
