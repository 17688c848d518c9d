/*
 * Serves RSS, Atom and OPML text through Host.serve and reads it through the program's own update
 * and import paths. Subscribing to both feeds must yield podcasts and episodes with the right
 * titles, links, summaries and publish times. Launching the OPML browser must pass the directory
 * to OpmlBrowserScreen as a category tree. An exported OPML list must read back with names and
 * URLs that contain XML special characters.
 */
package net.belrazo.podtrapper.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.OpmlBrowserScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlCategory;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlPodcast;

import org.junit.Test;

/** Feeds and OPML lists read through the program's own update and import paths. */
public class FeedTest extends ProgramTest {
	/**
	 * RSS has four items: the first carries an HTML summary in CDATA and an enclosure URL with a
	 * query, the third has a date that can't be parsed, and the fourth has no media, so only three
	 * become episodes.
	 */
	private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
			+ " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n"
			+ "<title>Test Cast</title><description>About it</description>"
			+ "<itunes:image href=\"http://127.0.0.1/art.jpg\"/>\n"
			+ "<item><title>First &amp; best</title><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
			+ "<description><![CDATA[<p>Hello <b>world</b></p>]]></description>"
			+ "<enclosure url=\"http://127.0.0.1/one.mp3?src=rss.feed\" length=\"12345\" type=\"audio/mpeg\"/></item>\n"
			// the enclosure is a web page, the media:content a video (told by its type only): the video wins
			+ "<item><title>Second</title><pubDate>Wed, 11 Jun 03 06:30 EDT</pubDate>"
			+ "<enclosure url=\"http://127.0.0.1/page\" length=\"1\" type=\"text/html\"/>"
			+ "<media:content url=\"http://127.0.0.1/get?id=2\" type=\"video/mp4\"/></item>\n"
			+ "<item><title>Third</title><pubDate>sometime</pubDate>"
			+ "<enclosure url=\"http://127.0.0.1/three.ogg\" type=\"audio/ogg\"/></item>\n"
			+ "<item><title>No media</title></item>\n"
			+ "</channel></rss>\n";

	/**
	 * One Atom entry has an alternate link and an enclosure link, and only the enclosure becomes
	 * the episode URL. Its time 04:00:00.5 at +01:00 is expected to read as exactly 03:00:00Z, so
	 * the half second is dropped.
	 */
	private static final String ATOM = "<?xml version=\"1.0\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Cast</title>"
			+ "<entry><title>Atom one</title><published>2003-06-10T04:00:00.5+01:00</published>"
			+ "<link rel=\"alternate\" href=\"http://127.0.0.1/post\"/>"
			+ "<link rel=\"enclosure\" href=\"http://127.0.0.1/a1.m4a\" type=\"audio/mp4\"/></entry></feed>\n";

	@Test
	public void subscribedFeedsUpdateIntoEpisodes() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		// Host.serve returns the URL where the bytes can be fetched.
		String rss = Host.serve("/feed.xml", "application/rss+xml", RSS.getBytes(StandardCharsets.UTF_8));
		String atom = Host.serve("/atom.xml", "application/atom+xml", ATOM.getBytes(StandardCharsets.UTF_8));
		service.getPodcastManager().getDefaultPodcast().setAutoDownloadNum(0); // no episode downloads
		// Both URLs go in as one newline-separated string.
		Podcast.addMany(null, service, rss + "\n" + atom);
		Vector podcasts = service.getPodcastManager().getPodcasts();
		// The test waits for both podcasts to exist and each to have episodes, since updates
		// finish after addMany returns.
		Host.waitFor("both feeds parsed", () -> podcasts.size() == 2
				&& ((Podcast) podcasts.elementAt(0)).getEpisodeCount() > 0
				&& ((Podcast) podcasts.elementAt(1)).getEpisodeCount() > 0);

		// The Atom podcast is expected at index 0 and the RSS one at index 1, although the Atom
		// URL came second.
		Podcast a = (Podcast) podcasts.elementAt(0);
		assertEquals("Atom Cast", a.getTitle());
		Episode ae = (Episode) a.getEpisodes().elementAt(0);
		assertEquals("Atom one", ae.getTitle());
		assertEquals("http://127.0.0.1/a1.m4a", ae.getUrl());
		assertEquals(Instant.parse("2003-06-10T03:00:00Z").toEpochMilli(), ae.getPubDateLong());

		Podcast p = (Podcast) podcasts.elementAt(1);
		assertEquals("Test Cast", p.getTitle());
		assertEquals("http://127.0.0.1/art.jpg", p.getThumbnailUrl());
		assertEquals("About it", p.getDescription());
		Vector eps = p.getEpisodes();
		// Three episodes, since the item without media is not kept.
		assertEquals(3, eps.size());
		Episode e1 = (Episode) eps.elementAt(0);
		Episode e2 = (Episode) eps.elementAt(1);
		Episode e3 = (Episode) eps.elementAt(2);
		assertEquals("First & best", e1.getTitle());
		assertEquals("http://127.0.0.1/one.mp3?src=rss.feed", e1.getUrl());
		// The HTML inside CDATA comes out as plain text.
		assertEquals("Hello world", e1.getSummary());
		assertEquals(Instant.parse("2003-06-10T04:00:00Z").toEpochMilli(), e1.getPubDateLong());
		// The save name still ends in .mp3 although the URL ends in a query.
		assertTrue(e1.getSaveFileName(), e1.getSaveFileName().endsWith(".mp3"));
		assertEquals("Second", e2.getTitle());
		assertEquals("http://127.0.0.1/get?id=2", e2.getUrl());
		// "Wed, 11 Jun 03 06:30 EDT" has a two-digit year and no seconds, and EDT is UTC-4, so
		// 06:30 becomes 10:30Z.
		assertEquals(Instant.parse("2003-06-11T10:30:00Z").toEpochMilli(), e2.getPubDateLong());
		assertEquals("Third", e3.getTitle());
		// -1 stands for the date "sometime" that could not be parsed.
		assertEquals(-1, e3.getPubDateLong());
	}

	/**
	 * OPML has a News category holding one feed, whose xmlUrl has spaces around it, and one
	 * outline with no xmlUrl. It also has a top-level feed carrying both text and title
	 * attributes.
	 */
	private static final String OPML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<opml version=\"1.1\"><head><title>Directory</title></head><body>\n"
			+ "<outline text=\"News\">"
			+ "<outline text=\"Daily &amp; Co\" type=\"rss\" xmlUrl=\" http://127.0.0.1/daily.xml \" htmlUrl=\"http://127.0.0.1/daily\"/>"
			+ "<outline title=\"No feed\" text=\"x\"/>"
			+ "</outline>\n"
			+ "<outline text=\"unused\" title=\"Top\" xmlUrl=\"http://127.0.0.1/top.xml\"/>\n"
			+ "</body></opml>\n";

	@Test
	public void opmlDirectoryArrivesAsCategoryTree() {
		PodcatcherService service = Host.startService();
		Host.serve("/opml.xml", "text/x-opml", OPML.getBytes(StandardCharsets.UTF_8));
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class,
				new Intent(service, PodcatcherMainScreenOS.class)).get();
		main.launchOpmlBrowser(service);
		// Ui.started returns the intent the main screen started, and the parsed tree travels in it
		// as the "root" extra.
		Intent browser = Ui.started(main);
		assertEquals(OpmlBrowserScreen.class.getName(), browser.getComponent().getClassName());
		Vector top = ((OpmlCategory) browser.getParcelableExtra("root")).getPodcasts();
		// Two top entries in document order: the News category first and the Top podcast second.
		assertEquals(2, top.size());
		OpmlPodcast topCast = (OpmlPodcast) top.elementAt(1);
		// With both text and title present, the title is what is kept.
		assertEquals("Top", topCast.getTitle());
		assertEquals("http://127.0.0.1/top.xml", topCast.getFeedUrl());
		OpmlCategory news = (OpmlCategory) top.elementAt(0);
		assertEquals("News", news.getTitle());
		// The outline without xmlUrl is not listed, which leaves only Daily.
		assertEquals(1, news.getPodcasts().size());
		OpmlPodcast daily = (OpmlPodcast) news.getPodcasts().elementAt(0);
		assertEquals("Daily & Co", daily.getTitle());
		// The spaces around xmlUrl are trimmed.
		assertEquals("http://127.0.0.1/daily.xml", daily.getFeedUrl());
	}

	@Test
	public void exportedOpmlReadsBack() throws Exception {
		PodcatcherService service = Host.startService();
		Podcast p = Podcast.getNewPodcast(service, null);
		// The URL holds &, quotes and a port, and the name set below holds &, an apostrophe and
		// angle brackets, so the export must escape them and the reader must undo it.
		p.setUrl("http://127.0.0.1:9/feed?a=1&b=\"2\"");
		p.save();
		// The name is set after save and still appears in the export.
		p.setName("Tom & Jerry's <Show>");
		byte[] opml = service.getPodcastManager().generateOpml();
		OpmlPodcast back = (OpmlPodcast) new OpmlReaderSAX(service)
				.parse(new ByteArrayInputStream(opml)).getPodcasts().elementAt(0);
		assertEquals("Tom & Jerry's <Show>", back.getTitle());
		assertEquals(p.getUrl(), back.getFeedUrl());
	}
}
