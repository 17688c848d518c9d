package net.belrazo.podtrapper.download;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;

import org.junit.Test;

/** The queue's watchdog reports progress to download listeners while a download runs. */
public class DownloadManagerWatchdogTest extends ProgramTest {
	@Test
	public void listenersGetProgressWhileTheVersionCheckDownloads() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The startup's version check waits on this server until the test has seen progress.
		Host.serve("/version.pl", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		try {
			PodcatcherService service = Host.startService();
			AtomicInteger progress = new AtomicInteger();
			service.getDownloadQueue().registerDownloadListener(new DownloadListener() {
				public void downloadStarted(Download d) {
				}

				public void downloadEnded(Download d) {
				}

				public void downloadProgress(Download d) {
					progress.incrementAndGet();
				}

				public void downloadManagerChangedState() {
				}
			});
			Host.waitFor("progress from the watchdog", () -> progress.get() >= 2);
		} finally {
			release.countDown();
		}
	}
}
