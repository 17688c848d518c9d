/*
 * Checks getDisallowedReason for the Wi-Fi and cell downloaders as network state and settings
 * change. It returns null when a download is allowed and a reason string otherwise. The same
 * service, settings and two downloads are used throughout, one a feed update and one an episode.
 * Each step therefore builds on the settings left by the steps before it. Media.network switches
 * the shadowed network between mobile and Wi-Fi.
 */
package net.belrazo.podtrapper.plat.concrete.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.Downloader;
import net.belrazo.podtrapper.screens.settings.AdvSettingsScreen;

import org.junit.Test;

public class DownloaderTest extends ProgramTest {
	/**
	 * Reasons are compared as text, so these must match the downloaders' messages exactly.
	 */
	private static final String NO = "Out of coverage";
	private static final String DISABLED = "Coverage unavailable or disabled";

	@Test
	public void downloaderChoiceFollowsNetworkAndSettings() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		SettingsManager settings = service.getSettings();
		Podcast p = Podcast.getNewPodcast(service, null);
		Download update = new Download(service, Host.server + "/f.xml", true, p);
		Download episode = new Download(service, Host.server + "/e.mp3", false, new Episode(p));
		Downloader wifi = Media.downloader(service, AndroidWifiDownloader.class);
		Downloader cell = Media.downloader(service, AndroidCellDownloader.class);
		// Robolectric's own network: a connected mobile one
		assertNull(cell.getDisallowedReason(episode));
		assertEquals(NO, wifi.getDisallowedReason(episode));
		// With this over-the-air setting, cell allows the feed update but refuses the episode.
		settings.setGlobalOtaDownloadWhat(1);
		assertNull(cell.getDisallowedReason(update));
		assertEquals(DISABLED, cell.getDisallowedReason(episode));

		Media.network(service, ConnectivityManager.TYPE_MOBILE, true);
		// With the flag set on the mobile network, cell refuses even the update until allowRoaming
		// is turned on.
		assertEquals(NO, cell.getDisallowedReason(update));
		settings.setAllowRoaming(true);
		assertNull(cell.getDisallowedReason(update));

		AdvSettingsScreen adv = Ui.open(AdvSettingsScreen.class, new Intent(service, AdvSettingsScreen.class)).get();
		// Turning TCP off in the advanced settings disables cell downloads, updates included.
		Ui.choose(adv, "TCP Enabled", "No");
		adv.save();
		assertEquals(DISABLED, cell.getDisallowedReason(update));

		Media.network(service, ConnectivityManager.TYPE_WIFI, false);
		assertNull(wifi.getDisallowedReason(episode));
		// On Wi-Fi the episode is allowed until charging is required; disabling downloads then
		// refuses even the update.
		settings.setOnlyDlWhenCharging(true);
		assertEquals("Not charging", wifi.getDisallowedReason(episode));
		settings.setDownloadsEnabled(false);
		assertEquals("Downloading disabled in settings", wifi.getDisallowedReason(update));
	}
}
