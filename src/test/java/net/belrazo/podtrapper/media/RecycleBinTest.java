/*
 * Downloads four episodes from a served feed, deletes all four into the recycle bin, and checks
 * that the bin keeps only the last three. The first deleted episode's file is removed from disk.
 * Downloading, deleting and file removal all finish asynchronously, so each stage is awaited with
 * Host.waitFor before the bin and the files are inspected.
 */
package net.belrazo.podtrapper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;

import org.junit.Test;

public class RecycleBinTest extends ProgramTest {
	@Test
	public void binKeepsTheLastThreeAndReallyDeletesOlderFiles() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		// Four auto-downloads let every item in the four-item feed download without a manual
		// start.
		service.getPodcastManager().getDefaultPodcast().setAutoDownloadNum(4);
		Podcast p = Media.subscribe(service, Media.feed("/four.xml", Media.serveMedia("/f4.mp3"),
				Media.serveMedia("/f3.mp3"), Media.serveMedia("/f2.mp3"),
				Media.serveMedia("/f1.mp3")), 4);
		Vector<Episode> eps = new Vector<>(Arrays.asList(Media.episode(p, "Ep4"), Media.episode(p, "Ep3"),
				Media.episode(p, "Ep2"), Media.episode(p, "Ep1")));
		Host.waitFor("all downloaded", () -> eps.stream().allMatch(Episode::isDownloadComplete));
		// Paths are captured before deletion so the files can still be checked once the episodes
		// are gone.
		File[] files = eps.stream().map(e -> new File(e.getFilename())).toArray(File[]::new);

		service.getPodcastManager().deleteEpisodes(eps, false, null, false, true);
		Host.waitFor("all deleted", () -> eps.stream().allMatch(Episode::isDeleted));
		Host.waitFor("oldest file gone", () -> !files[0].exists());
		// The bin holds the three later deletions in the order they were deleted; Ep4, deleted
		// first, has been pushed out.
		assertEquals(eps.subList(1, 4), service.getRecycleBin().getAll());
		assertTrue(files[1].exists() && files[2].exists() && files[3].exists());
		assertFalse(service.getRecycleBin().has(eps.get(0)));
	}
}
