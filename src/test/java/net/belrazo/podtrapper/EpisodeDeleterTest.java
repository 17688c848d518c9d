/*
 * With the default podcast's numToKeep set to 2, subscribes to a feed of two episodes and waits
 * for both to download. It then serves four episodes and updates. The two new ones must download,
 * the two old ones must lose their files and their downloaded mark, and the recycle bin must stay
 * empty.
 */
package net.belrazo.podtrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;

import org.junit.Test;

public class EpisodeDeleterTest extends ProgramTest {
	@Test
	public void episodesOverTheKeepCountArePrunedAfterAnUpdate() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		service.getPodcastManager().getDefaultPodcast().setNumToKeep(2);
		String[] urls = { Media.serveMedia("/k4.mp3"), Media.serveMedia("/k3.mp3"),
				Media.serveMedia("/k2.mp3"), Media.serveMedia("/k1.mp3") };
		// The first feed lists only urls[2] and urls[3], which showRss titles Ep2 and Ep1; the
		// feed served later lists all four, adding Ep4 and Ep3.
		Podcast p = Media.subscribe(service, Media.feed("/keep.xml", urls[2], urls[3]), 2);
		Episode e2 = Media.episode(p, "Ep2"), e1 = Media.episode(p, "Ep1");
		Host.waitFor("first two downloaded", () -> e2.isDownloadComplete() && e1.isDownloadComplete());
		File f2 = new File(e2.getFilename()), f1 = new File(e1.getFilename());

		Media.feed("/keep.xml", urls);
		p.update(true);
		Host.waitFor("two new episodes", () -> p.getEpisodes().size() == 4);
		Episode e4 = Media.episode(p, "Ep4"), e3 = Media.episode(p, "Ep3");
		Host.waitFor("new ones downloaded", () -> e4.isDownloadComplete() && e3.isDownloadComplete());
		// The files are checked on disk as well as in each episode's state, and the test waits
		// because the deleting follows the new downloads.
		Host.waitFor("old files deleted and marked", () -> !f2.exists() && !f1.exists()
				&& !e2.isDownloadComplete() && !e1.isDownloadComplete());
		assertEquals(0, service.getRecycleBin().count());
	}
}
