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
		byte[] body = Media.body(Media.SIZE);
		Podcast p = Media.subscribe(service, Media.feed("/q.xml", Media.slow("/q3.mp3", body, 10000),
				Host.serve("/q2.mp3", "audio/mpeg", body), Host.serve("/q1.mp3", "audio/mpeg", body)), 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2");
		Host.waitFor("Ep3 part-way", () -> e3.getDownloadPercent() == 40);
		DownloadScreen screen = Host.open(DownloadScreen.class, DownloadScreen.createIntent(service));
		Host.waitFor("queue listed", () -> Lists.rows(screen).equals(Arrays.asList(e3, e2)));
		Host.waitFor("row shows progress", () -> ((EnhancedProgressItem) e3.getEnhancedListElement()).getValue() == 40);

		Lists.context(screen, e2, "Move To Top");
		Host.waitFor("Ep2 first and done", e2::isDownloadComplete);
		Host.waitFor("Ep3 again", () -> service.getDownloadQueue().getCurrentDownload() == e3.getDownload()
				&& e3.getDownloadPercent() == 40);
		Lists.context(screen, e3, "Cancel Download (Del)");
		Media.press("Delete");
		Host.waitFor("Ep3 cancelled", () -> service.getDownloadQueue().getCurrentDownload() == null);

		Media.menu(screen, "Show Completed");
		Host.waitFor("completed", () -> Lists.rows(screen).contains(e2) && Lists.title(screen).equals("Completed Downloads"));
		Media.menu(screen, "Show Failed");
		Host.waitFor("failed", () -> Lists.rows(screen).contains(e3) && Lists.title(screen).equals("Failed Downloads"));
		Lists.context(screen, e3, "View log");
		Intent log = shadowOf(screen).getNextStartedActivity();
		assertTrue(log.getStringExtra("text").contains("Cancelled by user"));
		Media.menu(screen, "Show In Progress");
		Host.waitFor("in progress", () -> Lists.rows(screen).isEmpty() && Lists.title(screen).equals("Queued Downloads"));

		Media.menu(screen, "Disable Downloading");
		Media.press("Yes");
		assertEquals(false, service.getSettings().getDownloadsEnabled());
		Media.menu(screen, "Enable Downloading");
		assertEquals(true, service.getSettings().getDownloadsEnabled());
	}
}
