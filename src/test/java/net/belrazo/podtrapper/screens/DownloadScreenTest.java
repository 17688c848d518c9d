package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.download.Media;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;

import org.junit.Test;

public class DownloadScreenTest extends ProgramTest {
	@Test
	public void queueShowsProgressAndItsMenuItemsAct() {
		PodcatcherService service = Media.start();
		service.getPodcastManager().getDefaultPodcast().setAutoDownloadNum(3);
		byte[] body = Media.body();
		Podcast p = Media.subscribe(service, Media.feed("/q.xml", Media.slow("/q3.mp3", body, 10000),
				Host.serve("/q2.mp3", "audio/mpeg", body), Host.serve("/q1.mp3", exchange -> {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				})), 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2"), e1 = Media.episode(p, "Ep1");
		Host.waitFor("Ep3 part-way", () -> e3.getDownloadPercent() == 40);
		DownloadScreen screen = Host.open(DownloadScreen.class, DownloadScreen.createIntent(service));
		Host.waitFor("queue listed", () -> Lists.rows(screen).equals(Arrays.asList(e3, e2, e1)));
		Host.waitFor("row shows progress", () -> ((EnhancedProgressItem) e3.getEnhancedListElement()).getValue() == 40);

		Lists.context(screen, e2, "Move To Top");
		Host.waitFor("Ep2 first and done", e2::isDownloadComplete);
		Host.waitFor("Ep3 again", () -> service.getDownloadQueue().getCurrentDownload() == e3.getDownload()
				&& e3.getDownloadPercent() == 40);
		Lists.context(screen, e3, "Cancel Download (Del)");
		Media.press("Delete");
		Host.waitFor("Ep3 cancelled, Ep1 failed", () -> e1.getDownload().getTempFailureCount() == 1);

		Media.menu(screen, "Show Completed");
		Host.waitFor("completed", () -> Lists.rows(screen).contains(e2) && Lists.title(screen).equals("Completed Downloads"));
		Media.menu(screen, "Show Failed");
		Host.waitFor("failed", () -> Lists.rows(screen).contains(e1) && Lists.title(screen).equals("Failed Downloads"));
		Lists.context(screen, e1, "View log");
		Intent log = shadowOf(screen).getNextStartedActivity();
		assertTrue(log.getStringExtra("text").contains("File not found on server (404)")
				|| log.getStringExtra("text").contains("FileNotFoundException"));
		Media.menu(screen, "Show In Progress");
		Host.waitFor("in progress", () -> Lists.rows(screen).isEmpty() && Lists.title(screen).equals("Queued Downloads"));

		Media.menu(screen, "Disable Downloading");
		Media.press("Yes");
		assertEquals(false, service.getSettings().getDownloadsEnabled());
		Media.menu(screen, "Enable Downloading");
		assertEquals(true, service.getSettings().getDownloadsEnabled());
	}

	@Test
	public void overrideMethodsLetsAHeldEpisodeUseCellular() {
		PodcatcherService service = Media.start();
		service.getSettings().setGlobalOtaDownloadWhat(1);
		Podcast p = Media.subscribe(service, Media.feed("/o.xml", Host.serve("/o.mp3", "audio/mpeg",
				Media.body())), 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		Host.waitFor("held on cellular", () -> service.getDownloadQueue().hasDownload(e.getDownload(), false)
				&& "Out of coverage".equals(service.getDownloadQueue().getLastStatusString()));
		DownloadScreen screen = Host.open(DownloadScreen.class, DownloadScreen.createIntent(service));
		Host.waitFor("listed", () -> Lists.rows(screen).contains(e));
		Lists.context(screen, e, "Override Methods");
		Host.waitFor("downloaded over cellular", e::isDownloadComplete);
	}
}
