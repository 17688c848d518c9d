/*
 * Drives DownloadScreen against three served episodes: one sent slowly, one sent normally and one
 * answering 404. Once the slow download reaches 40%, the test checks the queue order, row
 * progress, "Move To Top", cancel, the completed, failed and in-progress views, the failure log,
 * and toggling downloads. A second test holds an episode in the queue because of the over-the-air
 * setting and releases it with "Override Methods".
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;

import org.junit.Test;

public class DownloadScreenTest extends ProgramTest {
	@Test
	public void queueShowsProgressAndItsMenuItemsAct() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		// Lets the default podcast auto-download three episodes, so all three feed items queue as
		// soon as the feed is subscribed.
		service.getPodcastManager().getDefaultPodcast().setAutoDownloadNum(3);
		byte[] body = Media.body();
		Podcast p = Media.subscribe(service, Media.feed("/q.xml", Media.serveSlowly("/q3.mp3", body, 10000),
				Media.serveMedia("/q2.mp3"), Host.serve("/q1.mp3", exchange -> {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				})), 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2"), e1 = Media.episode(p, "Ep1");
		// Ep3 is served slowly, so it can be caught at 40% before it finishes.
		Host.waitFor("Ep3 part-way", () -> e3.getDownloadPercent() == 40);
		DownloadScreen screen = Ui.open(DownloadScreen.class, DownloadScreen.createIntent(service)).get();
		Host.waitFor("queue listed", () -> Ui.rows(screen).equals(Arrays.asList(e3, e2, e1)));
		Host.waitFor("row shows progress", () -> ((EnhancedProgressItem) e3.getEnhancedListElement()).getValue() == 40);

		Ui.contextMenu(screen, e2, "Move To Top");
		// Moving Ep2 to the top makes it the next download, and it completes before Ep3 comes
		// back.
		Host.waitFor("Ep2 first and done", e2::isDownloadComplete);
		Host.waitFor("Ep3 again", () -> service.getDownloadQueue().getCurrentDownload() == e3.getDownload()
				&& e3.getDownloadPercent() == 40);
		Ui.contextMenu(screen, e3, "Cancel Download (Del)");
		// Cancelling asks for confirmation, answered with "Delete". Ep1's single temporary failure
		// comes from its 404 response.
		Ui.press("Delete");
		Host.waitFor("Ep3 cancelled, Ep1 failed", () -> e1.getDownload().getTempFailureCount() == 1);

		Ui.menu(screen, "Show Completed");
		Host.waitFor("completed", () -> Ui.rows(screen).contains(e2) && Ui.title(screen).equals("Completed Downloads"));
		Ui.menu(screen, "Show Failed");
		Host.waitFor("failed", () -> Ui.rows(screen).contains(e1) && Ui.title(screen).equals("Failed Downloads"));
		Ui.contextMenu(screen, e1, "View log");
		Intent log = Ui.started(screen);
		assertTrue(log.getStringExtra("text").contains("File not found on server (404)")
				|| log.getStringExtra("text").contains("FileNotFoundException"));
		Ui.menu(screen, "Show In Progress");
		// After cancel, completion and failure, nothing is left queued.
		Host.waitFor("in progress", () -> Ui.rows(screen).isEmpty() && Ui.title(screen).equals("Queued Downloads"));

		Ui.menu(screen, "Disable Downloading");
		// Disabling asks for confirmation; enabling takes effect at once without a dialog.
		Ui.press("Yes");
		assertEquals(false, service.getSettings().getDownloadsEnabled());
		Ui.menu(screen, "Enable Downloading");
		assertEquals(true, service.getSettings().getDownloadsEnabled());
	}

	@Test
	public void overrideMethodsLetsAHeldEpisodeUseCellular() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		// With this over-the-air setting, the episode is held in the queue rather than downloaded.
		service.getSettings().setGlobalOtaDownloadWhat(1);
		Podcast p = Media.subscribe(service, Media.feed("/o.xml", Media.serveMedia("/o.mp3")), 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		Host.waitFor("held on cellular", () -> service.getDownloadQueue().hasDownload(e.getDownload(), false)
				&& "Coverage unavailable or disabled".equals(service.getDownloadQueue().getLastStatusString()));
		DownloadScreen screen = Ui.open(DownloadScreen.class, DownloadScreen.createIntent(service)).get();
		Host.waitFor("listed", () -> Ui.rows(screen).contains(e));
		Ui.contextMenu(screen, e, "Override Methods");
		Host.waitFor("downloaded over cellular", e::isDownloadComplete);
	}
}
