/*
 * Tests podcast jobs end to end against feeds served by Host. The static helpers build RSS bodies
 * whose items enclose media under /media/, serve them at a path, and serve that media separately,
 * so a test can list items whose files are never served. startMain starts the service and opens
 * the main screen, and must run before byTitle, mainShows or rowThumbnail, which read the service
 * and main fields it sets. Tests act through menus, context menus and dialogs, then poll with
 * Host.waitFor on podcast objects, the podcast manager and the main screen's row titles. Serving a
 * path again changes what the next update of that feed fetches.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.ClipboardManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.settings.ApplyPodcastSettingsScreen;
import net.belrazo.podtrapper.screens.settings.GeneralSettingsScreen;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.screens.settings.StorageSettingsScreen;
import net.belrazo.podtrapper.ui.ObjectCheckboxField;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;
import net.rim.device.api.ui.Graphics;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Subscribing, updating, reading, editing, deleting and sharing podcasts from the main screen. */
public class PodcastJobsTest extends ProgramTest {
	/**
	 * Both fields are set by startMain and replaced when a test restarts the service.
	 */
	private PodcatcherService service;
	private PodcatcherMainScreenOS main;

	/** An RSS feed titled title whose items, all dated 2 January 2023, enclose /media/<item>.mp3. */
	static byte[] feed(String title, String... items) {
		// Every item gets 2 as its date argument and a media URL under /media/; the media itself
		// is only served if serveMedia is called.
		String[] xml = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			xml[i] = Media.item(items[i], 2, Host.url("/media/" + items[i] + ".mp3"));
		}
		return Media.rss(title, xml);
	}

	/** Serves at path the feed titled title of these items; returns its URL. */
	static String serveFeed(String path, String title, String... items) {
		// Returns the URL from Host.serve, which tests later pass to subscribe or look podcasts up
		// by.
		return Host.serve(path, "application/rss+xml", feed(title, items));
	}

	/** Serves the media of these items. */
	static void serveMedia(String... items) {
		// Serves each item at the path feed points at; items left out get no media here, which is
		// how podcastScreenViewModesAndCancel keeps c2 undownloaded.
		for (String item : items) {
			Media.serveMedia("/media/" + item + ".mp3");
		}
	}

	private void startMain() {
		service = Host.startServiceWithFreeSpace();
		main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		// Waits for at least one row so that later lookups of the list find it populated.
		Host.waitFor("main screen rows", () -> main.getCount() > 0);
	}

	private Podcast byTitle(String title) {
		// Returns the first subscribed podcast with exactly this title, or null when none matches.
		return (Podcast) service.getPodcastManager().getPodcasts().stream()
				.filter(p -> title.equals(((Podcast) p).getTitle())).findFirst().orElse(null);
	}

	private boolean mainShows(String title) {
		// Matches any row title on the main screen, tag rows included, as the tag test relies on.
		return Ui.titles(main).contains(title);
	}

	@Test
	public void addPodcastsByUrlShowsThemOnTheMainScreen() {
		String a = serveFeed("/a.xml", "Alpha Cast", "a1", "a2");
		String b = serveFeed("/b.xml", "Beta Cast", "b1");
		startMain();
		Ui.menu(main, "Add Podcasts");
		Ui.press("Enter feed urls manually");
		AddManyPodcastsScreen add = Ui.next(main, AddManyPodcastsScreen.class).get();
		((ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE)).setText(a + "\n" + b);
		Ui.click(add, "Paste");
		Ui.click(add, "Add Podcast[s]");
		Host.waitFor("both podcasts on the main screen", () -> mainShows("Alpha Cast") && mainShows("Beta Cast"));
		// Alpha Cast serves two items and Beta Cast one, so those are the expected episode counts.
		Host.waitFor("episodes", () -> byTitle("Alpha Cast").getEpisodeCount() == 2 && byTitle("Beta Cast").getEpisodeCount() == 1);
		// An empty field adds nothing.
		Ui.menu(main, "Add Podcasts");
		Ui.press("Enter feed urls manually");
		add = Ui.next(main, AddManyPodcastsScreen.class).get();
		// Adding from an empty field must leave the count at the two podcasts already added.
		Ui.click(add, "Add Podcast[s]");
		assertEquals(2, service.getPodcastManager().getPodcasts().size());
	}

	@Test
	public void updateAllSingleAndTheUpdateLoopFetchNewItems() {
		String url = serveFeed("/u.xml", "Up Cast", "u1");
		startMain();
		Podcast p = Media.subscribe(service, url, 1);
		// The same path now serves u2 as well; the wait below wants two episodes and no pending
		// download.
		serveFeed("/u.xml", "Up Cast", "u1", "u2");
		Ui.menu(main, "Update All");
		Host.waitFor("new item after Update All", () -> p.getEpisodeCount() == 2 && p.getDownload() == null);
		serveFeed("/u.xml", "Up Cast", "u1", "u2", "u3");
		Host.waitFor("podcast row", () -> mainShows("Up Cast"));
		Ui.contextMenu(main, p, "Update Podcast (G)");
		Host.waitFor("new item after a single update", () -> p.getEpisodeCount() == 3 && p.getDownload() == null);
		// The loop updates the podcast once its interval is due.
		serveFeed("/u.xml", "Up Cast", "u1", "u2", "u3", "u4");
		// An interval of 1 plus a kick of the update manager lets the loop pick up the podcast
		// with no menu action.
		p.setUpdateInterval(1);
		p.save();
		service.getUpdateManager().kick();
		Host.waitFor("new item from the update loop", () -> p.getEpisodeCount() == 4);
	}

	@Test
	public void podcastAndEpisodeScreensShowTheEpisodes() {
		String url = serveFeed("/r.xml", "Read Cast", "r1", "r2");
		serveMedia("r1", "r2");
		startMain();
		Podcast p = Media.subscribe(service, url, 2);
		// Two episodes left to play stands for both media files having downloaded.
		Host.waitFor("downloads", () -> p.getNumEpisodesLeftToPlay() == 2);
		Host.waitFor("podcast row", () -> mainShows("Read Cast"));
		Ui.contextMenu(main, p, "View Episodes");
		PodcastScreen ps = Ui.next(main, PodcastScreen.class).get();
		Host.waitFor("episode rows", () -> ps.getCount() == 2);
		Episode e = (Episode) ps.elementAt(0);
		Ui.contextMenu(ps, e, "View Episode");
		EpisodeScreen es = Ui.next(ps, EpisodeScreen.class).get();
		// Finds the text view whose text contains Summary and reads its full text for the checks
		// below.
		String text = Ui.find(Ui.root(es), PtRichTextField.class, v -> v.getText().toString().contains("Summary"))
				.getText().toString();
		assertEquals(e.getTitle(), Ui.title(es));
		// The text must hold the formatted item date, the download state and the notes rendered as
		// plain text, with no angle bracket left from markup.
		assertTrue(text, text.contains("01/02/2023"));
		assertTrue(text, text.contains("100% Downloaded (24kb)"));
		assertTrue(text, text.contains("Show " + e.getTitle() + " notes&more"));
		assertFalse(text, text.contains("<"));
	}

	@Test
	public void editPodcastSettingsAreSavedAndUsed() throws Exception {
		// The handler returns the feed only when the Authorization header is Basic auth for the
		// test's user name and password; any other request gets 401 with no body, which -1
		// signals.
		String url = Host.serve("/auth.xml", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = feed("Private Cast", "p1");
			boolean ok = ("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes())).equals(auth);
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			if (ok) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		startMain();
		// A null first argument is passed; the podcast is created, but its first update is
		// refused, so lastUpdated stays at zero and no episodes arrive.
		Podcast.addMany(null, service, url);
		Host.waitFor("refused update", () -> Media.podcast(service, url) != null
				&& Media.podcast(service, url).getLastUpdatedMillis() == 0 && Media.podcast(service, url).getDownload() == null);
		Podcast p = Media.podcast(service, url);
		assertEquals(0, p.getEpisodeCount());
		Host.waitFor("podcast row", () -> main.getCount() > 2);
		Ui.contextMenu(main, p, "Podcast Settings");
		ActivityController<EditPodcastScreen> edit = Ui.next(main, EditPodcastScreen.class);
		// The user name is typed with spaces around it, and the assert below expects it saved
		// trimmed.
		Ui.type(edit.get(), "Username:", " user ");
		Ui.type(edit.get(), "Password:", "pass");
		Ui.choose(edit.get(), "Downloaded episodes to keep", "7");
		Ui.choose(edit.get(), "Max to auto-download", "0");
		Ui.choose(edit.get(), "Update Frequency", "Daily");
		// The first ObjectCheckboxField is taken as the playlist choice; checking it gives the
		// podcast one auto-add playlist.
		ObjectCheckboxField playlist = Ui.find(Ui.root(edit.get()), ObjectCheckboxField.class, v -> true);
		playlist.setChecked(true);
		// The settings are read from p only after the edit screen is paused, which is when the
		// test expects them saved.
		edit.pause();
		assertEquals(7, p.getNumToKeep());
		assertEquals(0, p.getAutoDownloadNum());
		assertEquals(Podcast.DAILY, p.getUpdateInterval());
		assertEquals("user", p.getUsername());
		assertEquals(1, p.getAutoAddToPlaylists().size());
		// With the credentials stored, the same handler now answers with the feed.
		Ui.contextMenu(main, p, "Update Podcast (G)");
		Host.waitFor("episodes with credentials", () -> p.getEpisodeCount() == 1 && p.getDownload() == null);
		// With episodes, the title can be changed.
		Ui.contextMenu(main, p, "Podcast Settings");
		edit = Ui.next(main, EditPodcastScreen.class);
		Ui.type(edit.get(), "Name:", "Renamed Cast");
		// A name of only spaces must clear both the stored user name and the password.
		Ui.type(edit.get(), "Username:", "  ");
		edit.pause();
		Host.waitFor("renamed row", () -> mainShows("Renamed Cast"));
		assertNull("a blank user name drops the credentials", p.getUsername());
		assertNull(p.getPassword());
	}

	@Test
	public void defaultSettingsGoToNewPodcastsAndApplyCopiesToSeveral() {
		String a = serveFeed("/d1.xml", "One", "o1");
		String b = serveFeed("/d2.xml", "Two", "t1");
		startMain();
		Ui.menu(main, "Settings");
		MainSettingsScreen settings = Ui.next(main, MainSettingsScreen.class).get();
		// Opens the settings titled Default podcast, whose values the test expects new
		// subscriptions to copy.
		Ui.click(settings, "New Podcast Settings");
		ActivityController<EditPodcastScreen> edit = Ui.next(settings, EditPodcastScreen.class);
		assertEquals("Default podcast", Ui.title(edit.get()));
		Ui.choose(edit.get(), "Downloaded episodes to keep", "9");
		edit.pause();
		// Both podcasts are subscribed after the default changed, so One must start with 9 to
		// keep.
		Podcast one = Media.subscribe(service, a, 1);
		Podcast two = Media.subscribe(service, b, 1);
		assertEquals(9, one.getNumToKeep());
		Host.waitFor("podcast rows", () -> mainShows("One"));
		Ui.contextMenu(main, one, "Podcast Settings");
		edit = Ui.next(main, EditPodcastScreen.class);
		Ui.choose(edit.get(), "Downloaded episodes to keep", "15");
		Ui.type(edit.get(), "Tags:", "Shared");
		// Copies One's settings to the others; with Tags unchecked, Two gets 15 to keep but no
		// tags.
		Ui.menu(edit.get(), "Apply To Other Podcasts");
		ApplyPodcastSettingsScreen apply = Ui.next(edit.get(), ApplyPodcastSettingsScreen.class).get();
		Ui.find(Ui.root(apply), CheckBox.class, "Tags").setChecked(false);
		Ui.click(apply, "Apply Settings");
		Host.waitFor("settings applied", () -> one.getNumToKeep() == 15 && two.getNumToKeep() == 15);
		assertNull("unchecked settings stay", two.getTags());
	}

	@Test
	public void deletePodcastRemovesItAndItsFiles() throws Exception {
		String a = serveFeed("/x1.xml", "Gone Cast", "x1");
		String b = serveFeed("/x2.xml", "Kept Cast", "x2");
		serveMedia("x1", "x2");
		startMain();
		// Runs twice on a fresh podcast: confirmation 1 with Gone Cast, then 0 with Kept Cast.
		for (int confirmation : new int[] {1, 0}) {
			service.getSettings().setDeleteConfirmation(confirmation);
			Podcast p = Media.subscribe(service, confirmation == 1 ? a : b, 1);
			Host.waitFor("download", () -> p.getNumEpisodesLeftToPlay() == 1);
			// The episode's file is checked before deletion so its removal can be confirmed
			// afterwards.
			File file = new File(((Episode) p.getEpisodes().elementAt(0)).getFilename());
			assertTrue(file.exists());
			Host.waitFor("podcast row", () -> mainShows(p.getTitle()));
			// Deleting a whole podcast always asks, whatever the episode delete setting says.
			Ui.contextMenu(main, p, "Delete Podcast (Del)");
			// Cancel must keep the podcast subscribed.
			Ui.press("Cancel");
			assertTrue(service.getPodcastManager().getPodcasts().contains(p));
			Ui.contextMenu(main, p, "Delete Podcast (Del)");
			Ui.press("Delete");
			// Deletion is complete only when the manager, the main screen and the disk all lack
			// it, the episode file included.
			Host.waitFor("podcast gone", () -> !service.getPodcastManager().getPodcasts().contains(p)
					&& !mainShows(p.getTitle()) && !file.exists());
		}
	}

	@Test
	public void browserPageSubscribesThroughItsJavaScriptInterface() throws Exception {
		String url = serveFeed("/w.xml", "Web Cast", "w1");
		Host.serve("/browse.pl", "text/html", "<html><body>Directory</body></html>".getBytes());
		startMain();
		Ui.menu(main, "Add Podcasts");
		Ui.press("Browse/Search");
		PodcastBrowser browser = Ui.next(main, PodcastBrowser.class).get();
		WebView web = Ui.find(Ui.root(browser), WebView.class, v -> true);
		// The browser must load the served /browse.pl page under Host.server.
		assertEquals(Host.server + "/browse.pl", shadowOf(web).getLastLoadedUrl());
		// The page's bridge object is fetched from the shadow WebView under the name the page
		// script would use.
		PodcastBrowser.Subscriber page = (PodcastBrowser.Subscriber) shadowOf(web).getJavascriptInterface("PodTrapperSubscriber");
		assertEquals(3, page.getSubscribeStyle());
		// subscribe is called from its own thread, as a JavaScript interface call runs off the
		// main thread, and joined before the wait.
		Thread bridge = new Thread(() -> page.subscribe(url));
		bridge.start();
		bridge.join();
		Host.waitFor("subscribed from the page", () -> mainShows("Web Cast") && Media.podcast(service, url).getEpisodeCount() == 1);
	}

	@Test
	public void shareAndEmailPodcastEpisodeAndFeeds() throws Exception {
		String url = serveFeed("/s.xml", "Share Cast", "s1");
		startMain();
		Podcast p = Media.subscribe(service, url, 1);
		Host.waitFor("podcast row", () -> mainShows("Share Cast"));
		Ui.contextMenu(main, p, "View Episodes");
		PodcastScreen ps = Ui.next(main, PodcastScreen.class).get();
		Ui.menu(ps, "Email Podcast");
		Intent mail = Ui.sentThroughChooser(ps);
		assertEquals("Podcast link from PodTrapper user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must carry the podcast title and feed URL, each on its own line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("with you:\nShare Cast\n" + url + "\n"));
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		Ui.contextMenu(ps, e, "Email Episode");
		// Email builds a message holding the podcast title, episode, media URL and feed URL.
		Ui.press("Email");
		String text = Ui.sentThroughChooser(ps).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Podcast Title: Share Cast\nEpisode: s1\nMedia URL:\n" + e.getUrl()));
		assertTrue(text, text.contains("Podcast feed URL:\n" + url));
		Ui.contextMenu(ps, e, "Email Episode");
		// Choose More sends a plain ACTION_SEND whose text is only the episode title, a colon and
		// the media URL.
		Ui.press("Choose More...");
		Intent share = Ui.sentThroughChooser(ps);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("s1: " + e.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
		// Export Feeds mails the OPML of the subscriptions as an attachment.
		Ui.menu(main, "Settings");
		MainSettingsScreen settings = Ui.next(main, MainSettingsScreen.class).get();
		Ui.click(settings, "General Settings");
		GeneralSettingsScreen general = Ui.next(settings, GeneralSettingsScreen.class).get();
		Ui.menu(general, "Export Feeds");
		Intent export = Ui.sentThroughChooser(general);
		assertEquals("PodTrapper Feed Export", export.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment URI points at a file, which is read back as UTF-8 to find the
		// subscription's outline.
		String opml = new String(Files.readAllBytes(new File(((Uri) export.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(opml, opml.contains("<outline text=\"Share Cast\" type=\"rss\" xmlUrl=\"" + url + "\" />"));
	}

	@Test
	public void tagsFilterAndChangeViewOnTheMainScreen() {
		String a = serveFeed("/v1.xml", "Ready Cast", "v1");
		String b = serveFeed("/v2.xml", "Waiting Cast", "v2");
		// Only v1 media is served, so only Ready Cast gets a ready episode.
		serveMedia("v1");
		startMain();
		Podcast ready = Media.subscribe(service, a, 1);
		Podcast waiting = Media.subscribe(service, b, 1);
		Host.waitFor("download", () -> ready.getNumEpisodesLeftToPlay() == 1);
		Host.waitFor("both rows", () -> mainShows("Ready Cast") && mainShows("Waiting Cast"));
		Ui.menu(main, "Change View");
		// The filter must hide Waiting Cast and store the with-episodes view mode.
		Ui.press("Filter for Ready Episodes");
		Host.waitFor("filtered rows", () -> mainShows("Ready Cast") && !mainShows("Waiting Cast"));
		assertEquals(PodcatcherMainScreen.VIEW_WITH_EPISODES, service.getSettings().getMainViewMode());
		Ui.menu(main, "Change View");
		Ui.press("View All");
		Host.waitFor("all rows", () -> mainShows("Ready Cast") && mainShows("Waiting Cast"));
		// Tags group the podcasts; a tag's row opens them.
		ready.setTags(" News , Daily");
		waiting.setTags("news");
		ready.save();
		waiting.save();
		service.getPodcastManager().setPodcastAltered(waiting);
		Host.waitFor("tag rows", () -> mainShows("News") && mainShows("Daily") && !mainShows("Ready Cast"));
		PodcatcherMainScreen.Tag news = null;
		// Walks every row to find the News tag row, failing if two rows match it ignoring case.
		for (int i = 0; i < main.getCount(); i++) {
			if (main.elementAt(i) instanceof PodcatcherMainScreen.Tag && "News".equalsIgnoreCase(main.elementAt(i).getTitle())) {
				assertNull("one row per tag", news);
				news = (PodcatcherMainScreen.Tag) main.elementAt(i);
			}
		}
		Ui.contextMenu(main, news, "View Episodes");
		Host.waitFor("tag's podcasts", () -> mainShows("Ready Cast") && mainShows("Waiting Cast") && !mainShows("Daily"));
		assertTrue(Ui.title(main).startsWith("Tag: "));
		// handleEscape must report that it handled the key and go back from the tag's view to the
		// top level.
		assertTrue(main.handleEscape());
		Host.waitFor("top level again", () -> mainShows("Daily") && !mainShows("Ready Cast"));
	}

	@Test
	public void subscribingTurnsFeedSchemesIntoHttpAndSkipsPodcastsAlreadyThere() {
		String f = serveFeed("/f.xml", "Feed Cast", "f1");
		String g = serveFeed("/g.xml", "Bare Cast", "g1");
		startMain();
		Podcast.addMany(main, service, f.replace("http://", "feed://") + "  " + g.replace("http://", ""));
		Host.waitFor("both feeds", () -> Media.podcast(service, f) != null && Media.podcast(service, f).getEpisodeCount() == 1
				&& Media.podcast(service, g) != null && Media.podcast(service, g).getEpisodeCount() == 1);
		assertEquals("Podcast[s] added!", Ui.dialogText());
		Podcast.addMany(main, service, f.replace("http://", "itpc://"));
		assertEquals("Podcast not added, already subscribed?", Ui.dialogText());
		assertEquals(2, service.getPodcastManager().getPodcasts().size());
	}

	@Test
	public void aFeedThatFailsToParseAddsNothingAndWaitsBeforeTheLoopTriesAgain() {
		// An HTML body at a feed path cannot be parsed as RSS, so the update fails.
		String url = Host.serve("/bad.xml", "application/rss+xml", "<html>not a feed".getBytes());
		startMain();
		Podcast.addMany(null, service, url);
		Host.waitFor("failed update", () -> Media.podcast(service, url) != null && Media.podcast(service, url).getDownload() == null);
		Podcast p = Media.podcast(service, url);
		assertEquals(0, p.getEpisodeCount());
		assertEquals(0, p.getLastUpdatedMillis());
		// needsUpdate stays false after the failure, so the loop does not retry at once.
		assertFalse("retried only after the retry wait", p.needsUpdate());
		// A valid feed at the same path lets a manual update succeed and take the feed's title.
		serveFeed("/bad.xml", "Fixed Cast", "ok1");
		Host.waitFor("podcast row", () -> main.getCount() > 2);
		Ui.contextMenu(main, p, "Update Podcast (G)");
		Host.waitFor("episodes once the feed is good", () -> p.getEpisodeCount() == 1 && p.getDownload() == null);
		assertEquals("Fixed Cast", p.getTitle());
		assertTrue(p.getLastUpdatedMillis() > 0);
		assertFalse("daily podcast updated just now", p.needsUpdate());
	}

	@Test
	public void theLoopLeavesManualPodcastsToUpdateAll() {
		String m = serveFeed("/m.xml", "Alpha Manual", "m1");
		String d = serveFeed("/z.xml", "Zulu Due", "z1");
		startMain();
		Podcast manual = Media.subscribe(service, m, 1);
		Podcast due = Media.subscribe(service, d, 1);
		// Interval 0 keeps manual out of loop updates, while interval 1 makes due eligible on the
		// kick.
		manual.setUpdateInterval(0);
		manual.save();
		due.setUpdateInterval(1);
		due.save();
		serveFeed("/m.xml", "Alpha Manual", "m1", "m2");
		serveFeed("/z.xml", "Zulu Due", "z1", "z2");
		service.getUpdateManager().kick();
		Host.waitFor("due podcast updated by the loop", () -> due.getEpisodeCount() == 2 && due.getDownload() == null);
		// After the loop run, manual still has its single episode.
		assertEquals(1, manual.getEpisodeCount());
		Ui.menu(main, "Update All");
		Host.waitFor("manual podcast updated by Update All", () -> manual.getEpisodeCount() == 2);
	}

	@Test
	public void podcastScreenViewModesAndCancel() {
		String url = serveFeed("/c.xml", "View Cast", "c1", "c2");
		// Only c1 media is served, so one of the two episodes downloads.
		serveMedia("c1");
		startMain();
		Podcast p = Media.subscribe(service, url, 2);
		Host.waitFor("one download", () -> p.getNumEpisodesLeftToPlay() == 1);
		Host.waitFor("podcast row", () -> mainShows("View Cast"));
		Ui.contextMenu(main, p, "View Episodes");
		PodcastScreen ps = Ui.next(main, PodcastScreen.class).get();
		Host.waitFor("both episodes", () -> ps.getCount() == 2);
		Ui.menu(ps, "Change View");
		Ui.press("View Downloaded Only");
		Host.waitFor("downloaded only", () -> ps.getCount() == 1 && "c1".equals(ps.elementAt(0).getTitle()));
		Ui.menu(ps, "Change View");
		// Cancel must leave the view mode that View Downloaded Only set.
		Ui.press("Cancel");
		assertEquals(PodcastScreen.VIEW_READY_ONLY, p.getViewMode());
		Ui.menu(ps, "Change View");
		Ui.press("View Standard");
		Host.waitFor("both again", () -> ps.getCount() == 2);
	}

	@Test
	public void feedImageShowsOnItsRowAndResetThumbnailsFetchesItAgain() throws Exception {
		// A 24 by 12 PNG lets the row's bitmap be told apart from the default image by its width.
		BufferedImage art = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(art, "png", png);
		// Counts requests to the image URL so the refetch after the reset can be checked.
		AtomicInteger fetches = new AtomicInteger();
		String image = Host.serve("/art.png", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		// Puts an image element with the served URL right after the opening channel tag.
		String url = Host.serve("/i.xml", "application/rss+xml", new String(feed("Art Cast", "i1"),
				StandardCharsets.UTF_8).replace("<channel>", "<channel><image><url>" + image + "</url></image>").getBytes());
		startMain();
		Podcast p = Media.subscribe(service, url, 1);
		// The image is expected in the podcast's storage file named after its id, with the same
		// length as the PNG.
		File stored = new File(service.getPodcastManager().getStorageFilename("PT_T_" + p.getId() + ".dat"));
		Host.waitFor("stored image", () -> fetches.get() == 1 && stored.length() == png.size());
		Host.waitFor("row drawn with the feed's image", () -> rowThumbnail(p) != null && rowThumbnail(p).getWidth() == 24);
		assertEquals(12, rowThumbnail(p).getHeight());
		// Reset Thumbnails deletes the stored images; they are fetched again after the next start.
		Ui.menu(main, "Settings");
		MainSettingsScreen settings = Ui.next(main, MainSettingsScreen.class).get();
		Ui.click(settings, "Storage Settings");
		Ui.menu(Ui.next(settings, StorageSettingsScreen.class).get(), "Reset Thumbnails");
		Host.waitFor("image deleted", () -> !stored.exists());
		// After the restart, the row must fall back to the default image until Update All fetches
		// the image a second time.
		Host.stopService();
		startMain();
		Podcast again = Media.podcast(service, url);
		Host.waitFor("row drawn with the default image", () -> rowThumbnail(again) != null && rowThumbnail(again).getWidth() != 24);
		Ui.menu(main, "Update All");
		Host.waitFor("image fetched again", () -> fetches.get() == 2 && stored.length() == png.size());
		Host.waitFor("row drawn with it again", () -> rowThumbnail(again).getWidth() == 24);
	}

	/** The last bitmap the podcast's row on the main screen draws: its thumbnail. */
	private Bitmap rowThumbnail(Podcast p) {
		// A one-slot array lets the anonymous Canvas record the bitmap it is handed.
		Bitmap[] drawn = new Bitmap[1];
		// Only the drawBitmap overload taking source and destination rects is recorded.
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
				drawn[0] = b;
			}
		};
		for (int i = 0; i < main.getCount(); i++) {
			// Draws only the row whose element is p, so the result stays null when p has no row or
			// its row draws no bitmap through that overload.
			if (main.elementAt(i) == p) {
				((EnhancedItemWrapper) main.list.getAdapter().getView(i, null, main.list)).draw(new Graphics(canvas), i, 0, 480);
			}
		}
		return drawn[0];
	}
}
