package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.settings.ApplyPodcastSettingsScreen;
import net.belrazo.podtrapper.screens.settings.GeneralSettingsScreen;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.screens.settings.StorageSettingsScreen;
import net.belrazo.podtrapper.ui.ObjectCheckboxField;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;
import net.belrazo.podtrapper.ui.widgets.TitleField;
import net.rim.device.api.ui.Graphics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Subscribing, updating, reading, editing, deleting and sharing podcasts from the main screen. */
public class PodcastJobsTest extends ProgramTest {
	private PodcatcherService service;
	private PodcatcherMainScreenOS main;

	/** Serves an RSS feed with the given title and items (each with an HTML description and enclosure). */
	static String serveFeed(String path, String title, String... items) {
		String url = Host.serve(path, "text/plain", new byte[0]);
		return Host.serve(path, "application/rss+xml", feed(url.replace(path, ""), path, title, items));
	}

	static byte[] feed(String base, String path, String title, String... items) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
				.append(title).append("</title><description>About ").append(title).append("</description>");
		for (String item : items) {
			b.append("<item><title>").append(item).append("</title><guid>").append(path).append('/').append(item)
					.append("</guid><pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate>")
					.append("<description>&lt;p&gt;Show &lt;b&gt;").append(item).append("&lt;/b&gt; notes&amp;amp;more&lt;/p&gt;</description>")
					.append("<enclosure url=\"").append(base).append("/media/").append(item)
					.append(".mp3\" length=\"24576\" type=\"audio/mpeg\"/></item>");
		}
		return b.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Serves 24 kb for the media of these items. */
	static void serveMedia(String... items) {
		for (String item : items) {
			Host.serve("/media/" + item + ".mp3", "audio/mpeg", new byte[24576]);
		}
	}

	private void startMain() {
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		service = Host.startService();
		main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		Host.waitFor("main screen rows", () -> main.getCount() > 0);
	}

	/** Subscribes as AddManyPodcastsScreen does and waits for the feed's episodes. */
	private Podcast subscribe(String url, int episodes) {
		Podcast.addMany(null, service, url);
		Host.waitFor("episodes of " + url, () -> byUrl(url) != null && byUrl(url).getEpisodeCount() == episodes
				&& byUrl(url).getDownload() == null);
		return byUrl(url);
	}

	private Podcast byUrl(String url) {
		Vector v = service.getPodcastManager().getPodcasts();
		for (int i = 0; i < v.size(); i++) {
			if (url.equals(((Podcast) v.elementAt(i)).getUrl())) {
				return (Podcast) v.elementAt(i);
			}
		}
		return null;
	}

	private Podcast byTitle(String title) {
		Vector v = service.getPodcastManager().getPodcasts();
		for (int i = 0; i < v.size(); i++) {
			if (title.equals(((Podcast) v.elementAt(i)).getTitle())) {
				return (Podcast) v.elementAt(i);
			}
		}
		return null;
	}

	static void runMenu(AndroidScreen screen, String label) {
		PtMenu menu = new PtMenu();
		screen.onCreateMenu(menu);
		run(menu, label);
	}

	static void runContextMenu(AndroidScreen screen, Object item, String label) {
		PtMenu menu = new PtMenu();
		screen.onContextMenu(item, menu);
		run(menu, label);
	}

	private static void run(PtMenu menu, String label) {
		Vector items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			if (((PtMenuItem) items.elementAt(i)).getText().equals(label)) {
				((PtMenuItem) items.elementAt(i)).run();
				Host.idle(50);
				return;
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	/** Clicks the button with this label on the newest showing dialog that has one. */
	static void clickDialog(String label) {
		Host.idle(50);
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View root = shown.get(i).getWindow().getDecorView();
			if (shown.get(i).isShowing() && find(root, v -> v instanceof PtButton && label.equals(((TextView) v).getText().toString())) != null) {
				click(root, label);
				return;
			}
		}
		throw new AssertionError("No dialog with " + label);
	}

	static void click(View root, String label) {
		View b = find(root, v -> v instanceof PtButton && label.equals(((TextView) v).getText().toString()));
		assertNotNull("button " + label, b);
		b.performClick();
		Host.idle(50);
	}

	static View find(View v, java.util.function.Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Types text into the edit field with this label. */
	static void type(Activity a, String label, String text) {
		PtEditField f = (PtEditField) find(root(a), v -> v instanceof PtEditField
				&& ((TextView) ((PtEditField) v).getChildAt(0)).getText().toString().startsWith(label));
		assertNotNull("field " + label, f);
		f.setText(text);
	}

	/** Picks the choice with this label in the drop-down with this field label. */
	static void choose(Activity a, String label, String choice) {
		EnumField f = (EnumField) find(root(a), v -> v instanceof EnumField
				&& ((TextView) ((EnumField) v).getChildAt(0)).getText().toString().startsWith(label));
		assertNotNull("field " + label, f);
		Spinner s = (Spinner) f.getChildAt(1);
		for (int i = 0; i < s.getCount(); i++) {
			if (choice.equals(s.getItemAtPosition(i).toString())) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError("No choice " + choice);
	}

	static Intent nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("started activity", next);
		return next;
	}

	static <T extends Activity> T openNext(Activity from, Class<T> screen) {
		return controllerOfNext(from, screen).get();
	}

	/** Opens the screen the other one started, keeping its controller to pause it as leaving does. */
	static <T extends Activity> ActivityController<T> controllerOfNext(Activity from, Class<T> screen) {
		Intent next = nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
		Host.idle(200);
		return c;
	}

	static String title(StandardPtScreen s) {
		return ((TitleField) s.getPtMainView().getChildAt(0)).getTitle();
	}

	private boolean mainShows(String title) {
		for (int i = 0; i < main.getCount(); i++) {
			if (title.equals(main.elementAt(i).getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void addPodcastsByUrlShowsThemOnTheMainScreen() {
		String a = serveFeed("/a.xml", "Alpha Cast", "a1", "a2");
		String b = serveFeed("/b.xml", "Beta Cast", "b1");
		startMain();
		runMenu(main, "Add Podcasts");
		clickDialog("Enter feed urls manually");
		AddManyPodcastsScreen add = openNext(main, AddManyPodcastsScreen.class);
		((ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE)).setText(a + "\n" + b);
		click(root(add), "Paste");
		click(root(add), "Add Podcast[s]");
		Host.waitFor("both podcasts on the main screen", () -> mainShows("Alpha Cast") && mainShows("Beta Cast"));
		Host.waitFor("episodes", () -> byTitle("Alpha Cast").getEpisodeCount() == 2 && byTitle("Beta Cast").getEpisodeCount() == 1);
		// An empty field adds nothing.
		runMenu(main, "Add Podcasts");
		clickDialog("Enter feed urls manually");
		add = openNext(main, AddManyPodcastsScreen.class);
		click(root(add), "Add Podcast[s]");
		assertEquals(2, service.getPodcastManager().getPodcasts().size());
	}

	@Test
	public void updateAllSingleAndTheUpdateLoopFetchNewItems() {
		String url = serveFeed("/u.xml", "Up Cast", "u1");
		startMain();
		Podcast p = subscribe(url, 1);
		serveFeed("/u.xml", "Up Cast", "u1", "u2");
		runMenu(main, "Update All");
		Host.waitFor("new item after Update All", () -> p.getEpisodeCount() == 2 && p.getDownload() == null);
		serveFeed("/u.xml", "Up Cast", "u1", "u2", "u3");
		Host.waitFor("podcast row", () -> mainShows("Up Cast"));
		runContextMenu(main, p, "Update Podcast (G)");
		Host.waitFor("new item after a single update", () -> p.getEpisodeCount() == 3 && p.getDownload() == null);
		// The loop updates the podcast once its interval is due.
		serveFeed("/u.xml", "Up Cast", "u1", "u2", "u3", "u4");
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
		Podcast p = subscribe(url, 2);
		Host.waitFor("downloads", () -> p.getNumEpisodesLeftToPlay() == 2);
		Host.waitFor("podcast row", () -> mainShows("Read Cast"));
		runContextMenu(main, p, "View Episodes");
		PodcastScreen ps = openNext(main, PodcastScreen.class);
		Host.waitFor("episode rows", () -> ps.getCount() == 2);
		Episode e = (Episode) ps.elementAt(0);
		runContextMenu(ps, e, "View Episode");
		EpisodeScreen es = openNext(ps, EpisodeScreen.class);
		Host.waitFor("episode text", () -> find(root(es), v -> v instanceof PtRichTextField
				&& ((TextView) v).getText().toString().contains("Summary")) != null);
		String text = ((TextView) find(root(es), v -> v instanceof PtRichTextField
				&& ((TextView) v).getText().toString().contains("Summary"))).getText().toString();
		assertEquals(e.getTitle(), title(es));
		assertTrue(text, text.contains("01/02/2023"));
		assertTrue(text, text.contains("100% Downloaded (24kb)"));
		assertTrue(text, text.contains("Show " + e.getTitle() + " notes&more"));
		assertFalse(text, text.contains("<"));
	}

	@Test
	public void editPodcastSettingsAreSavedAndUsed() throws Exception {
		String url = Host.serve("/auth.xml", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = feed(Host.server, "/auth.xml", "Private Cast", "p1");
			boolean ok = ("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes())).equals(auth);
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			if (ok) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		startMain();
		Podcast.addMany(null, service, url);
		Host.waitFor("refused update", () -> byUrl(url) != null && byUrl(url).getLastUpdatedMillis() == 0
				&& byUrl(url).getDownload() == null);
		Podcast p = byUrl(url);
		assertEquals(0, p.getEpisodeCount());
		Host.waitFor("podcast row", () -> main.getCount() > 2);
		runContextMenu(main, p, "Podcast Settings");
		ActivityController<EditPodcastScreen> edit = controllerOfNext(main, EditPodcastScreen.class);
		type(edit.get(), "Username:", " user ");
		type(edit.get(), "Password:", "pass");
		choose(edit.get(), "Downloaded episodes to keep", "7");
		choose(edit.get(), "Max to auto-download", "0");
		choose(edit.get(), "Update Frequency", "Daily");
		ObjectCheckboxField playlist = (ObjectCheckboxField) find(root(edit.get()), v -> v instanceof ObjectCheckboxField);
		playlist.setChecked(true);
		edit.pause();
		assertEquals(7, p.getNumToKeep());
		assertEquals(0, p.getAutoDownloadNum());
		assertEquals(Podcast.DAILY, p.getUpdateInterval());
		assertEquals("user", p.getUsername());
		assertEquals(1, p.getAutoAddToPlaylists().size());
		runContextMenu(main, p, "Update Podcast (G)");
		Host.waitFor("episodes with credentials", () -> p.getEpisodeCount() == 1 && p.getDownload() == null);
		// With episodes, the title can be changed.
		runContextMenu(main, p, "Podcast Settings");
		edit = controllerOfNext(main, EditPodcastScreen.class);
		type(edit.get(), "Name:", "Renamed Cast");
		type(edit.get(), "Username:", "  ");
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
		runMenu(main, "Settings");
		MainSettingsScreen settings = openNext(main, MainSettingsScreen.class);
		click(root(settings), "New Podcast Settings");
		ActivityController<EditPodcastScreen> edit = controllerOfNext(settings, EditPodcastScreen.class);
		assertEquals("Default podcast", title(edit.get()));
		choose(edit.get(), "Downloaded episodes to keep", "9");
		edit.pause();
		Podcast one = subscribe(a, 1);
		Podcast two = subscribe(b, 1);
		assertEquals(9, one.getNumToKeep());
		Host.waitFor("podcast rows", () -> mainShows("One"));
		runContextMenu(main, one, "Podcast Settings");
		edit = controllerOfNext(main, EditPodcastScreen.class);
		choose(edit.get(), "Downloaded episodes to keep", "15");
		type(edit.get(), "Tags:", "Shared");
		runMenu(edit.get(), "Apply To Other Podcasts");
		EditPodcastScreen from = edit.get();
		Host.waitFor("apply screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		ApplyPodcastSettingsScreen apply = openNext(from, ApplyPodcastSettingsScreen.class);
		((CheckBox) find(root(apply), v -> v instanceof CheckBox && "Tags".equals(((CheckBox) v).getText().toString()))).setChecked(false);
		click(root(apply), "Apply Settings");
		Host.waitFor("settings applied", () -> one.getNumToKeep() == 15 && two.getNumToKeep() == 15);
		assertNull("unchecked settings stay", two.getTags());
	}

	@Test
	public void deletePodcastRemovesItAndItsFiles() throws Exception {
		String a = serveFeed("/x1.xml", "Gone Cast", "x1");
		String b = serveFeed("/x2.xml", "Kept Cast", "x2");
		serveMedia("x1", "x2");
		startMain();
		for (int confirmation : new int[] {1, 0}) {
			service.getSettings().setDeleteConfirmation(confirmation);
			Podcast p = subscribe(confirmation == 1 ? a : b, 1);
			Host.waitFor("download", () -> p.getNumEpisodesLeftToPlay() == 1);
			File file = new File(((Episode) p.getEpisodes().elementAt(0)).getFilename());
			assertTrue(file.exists());
			Host.waitFor("podcast row", () -> mainShows(p.getTitle()));
			// Deleting a whole podcast always asks, whatever the episode delete setting says.
			runContextMenu(main, p, "Delete Podcast (Del)");
			clickDialog("Cancel");
			assertTrue(service.getPodcastManager().getPodcasts().contains(p));
			runContextMenu(main, p, "Delete Podcast (Del)");
			clickDialog("Delete");
			Host.waitFor("podcast gone", () -> !service.getPodcastManager().getPodcasts().contains(p)
					&& !mainShows(p.getTitle()) && !file.exists());
		}
	}

	@Test
	public void browserPageSubscribesThroughItsJavaScriptInterface() throws Exception {
		String url = serveFeed("/w.xml", "Web Cast", "w1");
		Host.serve("/browse.pl", "text/html", "<html><body>Directory</body></html>".getBytes());
		startMain();
		runMenu(main, "Add Podcasts");
		clickDialog("Browse/Search");
		PodcastBrowser browser = openNext(main, PodcastBrowser.class);
		WebView web = (WebView) find(root(browser), v -> v instanceof WebView);
		assertEquals(Host.server + "/browse.pl", shadowOf(web).getLastLoadedUrl());
		PodcastBrowser.Subscriber page = (PodcastBrowser.Subscriber) shadowOf(web).getJavascriptInterface("PodTrapperSubscriber");
		assertEquals(3, page.getSubscribeStyle());
		Thread bridge = new Thread(() -> page.subscribe(url));
		bridge.start();
		bridge.join();
		Host.waitFor("subscribed from the page", () -> mainShows("Web Cast") && byUrl(url).getEpisodeCount() == 1);
	}

	@Test
	public void shareAndEmailPodcastEpisodeAndFeeds() throws Exception {
		String url = serveFeed("/s.xml", "Share Cast", "s1");
		startMain();
		Podcast p = subscribe(url, 1);
		Host.waitFor("podcast row", () -> mainShows("Share Cast"));
		runContextMenu(main, p, "View Episodes");
		PodcastScreen ps = openNext(main, PodcastScreen.class);
		runMenu(ps, "Email Podcast");
		Intent mail = sent(ps);
		assertEquals("Podcast link from PodTrapper user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("with you:\nShare Cast\n" + url + "\n"));
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		runContextMenu(ps, e, "Email Episode");
		clickDialog("Email");
		String text = sent(ps).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Podcast Title: Share Cast\nEpisode: s1\nMedia URL:\n" + e.getUrl()));
		assertTrue(text, text.contains("Podcast feed URL:\n" + url));
		runContextMenu(ps, e, "Email Episode");
		clickDialog("Choose More...");
		Intent share = sent(ps);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("s1: " + e.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
		// Export Feeds mails the OPML of the subscriptions as an attachment.
		runMenu(main, "Settings");
		MainSettingsScreen settings = openNext(main, MainSettingsScreen.class);
		click(root(settings), "General Settings");
		GeneralSettingsScreen general = openNext(settings, GeneralSettingsScreen.class);
		runMenu(general, "Export Feeds");
		Intent export = sent(general);
		assertEquals("PodTrapper Feed Export", export.getStringExtra(Intent.EXTRA_SUBJECT));
		String opml = new String(Files.readAllBytes(new File(((Uri) export.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(opml, opml.contains("<outline text=\"Share Cast\" type=\"rss\" xmlUrl=\"" + url + "\" />"));
	}

	/** The intent inside the chooser the screen started. */
	private static Intent sent(Activity from) {
		Intent chooser = nextStarted(from);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void tagsFilterAndChangeViewOnTheMainScreen() {
		String a = serveFeed("/v1.xml", "Ready Cast", "v1");
		String b = serveFeed("/v2.xml", "Waiting Cast", "v2");
		serveMedia("v1");
		startMain();
		Podcast ready = subscribe(a, 1);
		Podcast waiting = subscribe(b, 1);
		Host.waitFor("download", () -> ready.getNumEpisodesLeftToPlay() == 1);
		Host.waitFor("both rows", () -> mainShows("Ready Cast") && mainShows("Waiting Cast"));
		runMenu(main, "Change View");
		clickDialog("Filter for Ready Episodes");
		Host.waitFor("filtered rows", () -> mainShows("Ready Cast") && !mainShows("Waiting Cast"));
		assertEquals(PodcatcherMainScreen.VIEW_WITH_EPISODES, service.getSettings().getMainViewMode());
		runMenu(main, "Change View");
		clickDialog("View All");
		Host.waitFor("all rows", () -> mainShows("Ready Cast") && mainShows("Waiting Cast"));
		// Tags group the podcasts; a tag's row opens them.
		ready.setTags(" News , Daily");
		waiting.setTags("news");
		ready.save();
		waiting.save();
		service.getPodcastManager().setPodcastAltered(waiting);
		Host.waitFor("tag rows", () -> mainShows("News") && mainShows("Daily") && !mainShows("Ready Cast"));
		PodcatcherMainScreen.Tag news = null;
		for (int i = 0; i < main.getCount(); i++) {
			if (main.elementAt(i) instanceof PodcatcherMainScreen.Tag && "News".equalsIgnoreCase(main.elementAt(i).getTitle())) {
				assertNull("one row per tag", news);
				news = (PodcatcherMainScreen.Tag) main.elementAt(i);
			}
		}
		runContextMenu(main, news, "View Episodes");
		Host.waitFor("tag's podcasts", () -> mainShows("Ready Cast") && mainShows("Waiting Cast") && !mainShows("Daily"));
		assertTrue(title(main).startsWith("Tag: "));
		assertTrue(main.handleEscape());
		Host.waitFor("top level again", () -> mainShows("Daily") && !mainShows("Ready Cast"));
	}

	@Test
	public void subscribingTurnsFeedSchemesIntoHttpAndSkipsPodcastsAlreadyThere() {
		String f = serveFeed("/f.xml", "Feed Cast", "f1");
		String g = serveFeed("/g.xml", "Bare Cast", "g1");
		startMain();
		Podcast.addMany(main, service, f.replace("http://", "feed://") + "  " + g.replace("http://", ""));
		Host.waitFor("both feeds", () -> byUrl(f) != null && byUrl(f).getEpisodeCount() == 1
				&& byUrl(g) != null && byUrl(g).getEpisodeCount() == 1);
		assertEquals("Podcast[s] added!", dialogText());
		Podcast.addMany(main, service, f.replace("http://", "itpc://"));
		assertEquals("Podcast not added, already subscribed?", dialogText());
		assertEquals(2, service.getPodcastManager().getPodcasts().size());
	}

	private static String dialogText() {
		Host.idle(50);
		return ((TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof TextView && !(v instanceof PtButton))).getText().toString();
	}

	@Test
	public void aFeedThatFailsToParseAddsNothingAndWaitsBeforeTheLoopTriesAgain() {
		String url = Host.serve("/bad.xml", "application/rss+xml", "<html>not a feed".getBytes());
		startMain();
		Podcast.addMany(null, service, url);
		Host.waitFor("failed update", () -> byUrl(url) != null && byUrl(url).getDownload() == null);
		Podcast p = byUrl(url);
		assertEquals(0, p.getEpisodeCount());
		assertEquals(0, p.getLastUpdatedMillis());
		assertFalse("retried only after the retry wait", p.needsUpdate());
		serveFeed("/bad.xml", "Fixed Cast", "ok1");
		Host.waitFor("podcast row", () -> main.getCount() > 2);
		runContextMenu(main, p, "Update Podcast (G)");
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
		Podcast manual = subscribe(m, 1);
		Podcast due = subscribe(d, 1);
		manual.setUpdateInterval(0);
		manual.save();
		due.setUpdateInterval(1);
		due.save();
		serveFeed("/m.xml", "Alpha Manual", "m1", "m2");
		serveFeed("/z.xml", "Zulu Due", "z1", "z2");
		service.getUpdateManager().kick();
		Host.waitFor("due podcast updated by the loop", () -> due.getEpisodeCount() == 2 && due.getDownload() == null);
		assertEquals(1, manual.getEpisodeCount());
		runMenu(main, "Update All");
		Host.waitFor("manual podcast updated by Update All", () -> manual.getEpisodeCount() == 2);
	}

	@Test
	public void podcastScreenViewModesAndCancel() {
		String url = serveFeed("/c.xml", "View Cast", "c1", "c2");
		serveMedia("c1");
		startMain();
		Podcast p = subscribe(url, 2);
		Host.waitFor("one download", () -> p.getNumEpisodesLeftToPlay() == 1);
		Host.waitFor("podcast row", () -> mainShows("View Cast"));
		runContextMenu(main, p, "View Episodes");
		PodcastScreen ps = openNext(main, PodcastScreen.class);
		Host.waitFor("both episodes", () -> ps.getCount() == 2);
		runMenu(ps, "Change View");
		clickDialog("View Downloaded Only");
		Host.waitFor("downloaded only", () -> ps.getCount() == 1 && "c1".equals(ps.elementAt(0).getTitle()));
		runMenu(ps, "Change View");
		clickDialog("Cancel");
		assertEquals(PodcastScreen.VIEW_READY_ONLY, p.getViewMode());
		runMenu(ps, "Change View");
		clickDialog("View Standard");
		Host.waitFor("both again", () -> ps.getCount() == 2);
	}

	@Test
	public void feedImageShowsOnItsRowAndResetThumbnailsFetchesItAgain() throws Exception {
		BufferedImage art = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(art, "png", png);
		AtomicInteger fetches = new AtomicInteger();
		String image = Host.serve("/art.png", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		String url = Host.serve("/i.xml", "application/rss+xml", new String(feed(Host.server, "/i.xml", "Art Cast", "i1"),
				StandardCharsets.UTF_8).replace("<channel>", "<channel><image><url>" + image + "</url></image>").getBytes());
		startMain();
		Podcast p = subscribe(url, 1);
		File stored = new File(service.getPodcastManager().getStorageFilename("PT_T_" + p.getId() + ".dat"));
		Host.waitFor("stored image", () -> fetches.get() == 1 && stored.length() == png.size());
		Host.waitFor("row drawn with the feed's image", () -> rowThumbnail(p) != null && rowThumbnail(p).getWidth() == 24);
		assertEquals(12, rowThumbnail(p).getHeight());
		// Reset Thumbnails deletes the stored images; they are fetched again after the next start.
		runMenu(main, "Settings");
		MainSettingsScreen settings = openNext(main, MainSettingsScreen.class);
		click(root(settings), "Storage Settings");
		runMenu(openNext(settings, StorageSettingsScreen.class), "Reset Thumbnails");
		Host.waitFor("image deleted", () -> !stored.exists());
		Host.stopService();
		startMain();
		Podcast again = byUrl(url);
		Host.waitFor("row drawn with the default image", () -> rowThumbnail(again) != null && rowThumbnail(again).getWidth() != 24);
		runMenu(main, "Update All");
		Host.waitFor("image fetched again", () -> fetches.get() == 2 && stored.length() == png.size());
		Host.waitFor("row drawn with it again", () -> rowThumbnail(again).getWidth() == 24);
	}

	/** The last bitmap the podcast's row on the main screen draws: its thumbnail. */
	private Bitmap rowThumbnail(Podcast p) {
		Bitmap[] drawn = new Bitmap[1];
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
				drawn[0] = b;
			}
		};
		for (int i = 0; i < main.getCount(); i++) {
			if (main.elementAt(i) == p) {
				((EnhancedItemWrapper) main.list.getAdapter().getView(i, null, main.list)).draw(new Graphics(canvas), i, 0, 480);
			}
		}
		return drawn[0];
	}
}
