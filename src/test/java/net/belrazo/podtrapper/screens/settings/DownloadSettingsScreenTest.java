/*
 * Opens the download settings screen and checks that its separator lines are laid out 2 px high
 * across the full width of their parent. It then sets cellular downloads to updates only and
 * saves. A newly subscribed episode must wait in the download queue with a coverage status and
 * priority 11 on the cellular downloader. After the network state changes through Media.network,
 * the same episode must finish downloading, with priority 91 on the wifi downloader.
 */
package net.belrazo.podtrapper.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.List;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.concrete.dl.AndroidCellDownloader;
import net.belrazo.podtrapper.plat.concrete.dl.AndroidWifiDownloader;
import net.belrazo.podtrapper.ui.widgets.PtSeparatorField;

import org.junit.Test;

public class DownloadSettingsScreenTest extends ProgramTest {
	@Test
	public void cellularForUpdatesOnlyHoldsEpisodesUntilWifi() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		DownloadSettingsScreen screen = Ui.open(DownloadSettingsScreen.class, DownloadSettingsScreen.createIntent(service)).get();
		List<PtSeparatorField> lines = Ui.views(Ui.root(screen), PtSeparatorField.class);
		assertFalse(lines.isEmpty());
		for (PtSeparatorField line : lines) {
			// Each separator must have no measured-state flags, a height of 2 and the same width
			// as the view it sits in.
			assertEquals(0, line.getMeasuredState());
			assertEquals(2, line.getHeight());
			assertEquals(((View) line.getParent()).getWidth(), line.getWidth());
		}
		Ui.choose(screen, "Allow downloads over cellular:", "Updates only");
		// The test expects save to return null for this choice.
		assertNull(screen.save());

		Podcast p = Media.subscribe(service, Media.feed("/w.xml", Media.serveMedia("/w.mp3")), 1);
		Episode e = (Episode) p.getEpisodes().elementAt(0);
		// The episode must still be in the queue and the last status must be the coverage message,
		// which shows the cellular downloader held it back.
		Host.waitFor("episode held on cellular", () -> service.getDownloadQueue().hasDownload(e.getDownload(), false)
				&& "Coverage unavailable or disabled".equals(service.getDownloadQueue().getLastStatusString()));
		assertEquals(11, Media.downloader(service, AndroidCellDownloader.class).getPriority());

		Media.network(service, ConnectivityManager.TYPE_WIFI, false);
		Host.waitFor("downloaded over wifi", () -> {
			// The connectivity broadcast is resent on every poll so the queue checks the network
			// again until the download completes.
			service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Host.idle(500);
			return e.isDownloadComplete();
		});
		// 91 on the wifi downloader against 11 on the cellular one.
		assertEquals(91, Media.downloader(service, AndroidWifiDownloader.class).getPriority());
	}
}
