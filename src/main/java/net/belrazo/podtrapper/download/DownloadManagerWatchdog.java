/*
 * Runs as a background thread that watches the download manager for stalls. Callers report
 * progress through setAttempt, which sets a flag and wakes the loop, and each pass clears that
 * flag. If nothing was heard while downloads are queued or active, the loop warns after 100
 * seconds by trying the next downloader or poking the manager. It kills the current download after
 * 120 seconds. The loop ends when setFinished is called or the service stops.
 */
package net.belrazo.podtrapper.download;

import net.belrazo.podtrapper.app.PodcatcherService;

public class DownloadManagerWatchdog extends Thread {
	private PodcatcherService service;
	private DownloadManager manager;
	private Object mutex = new Object();
	public volatile DownloadAttempt attempt;
	private long lastHeardFrom = System.currentTimeMillis();
	private boolean warned = false;
	public boolean heardFromRecently = false;
	private boolean finished = false;
	
	DownloadManagerWatchdog(PodcatcherService service, DownloadManager man) {
		this.service = service;
		this.manager = man;
	}
	
	public void setAttempt(DownloadAttempt attempt) {
		synchronized (mutex) {
			heardFromRecently = true;
			this.attempt = attempt;
			if (attempt != null) {
				mutex.notify();
			}
		}
	}
	
	public void setFinished() {
		finished = true;
		synchronized(mutex) {
			mutex.notifyAll();
		}
	}
	
	public void run() {
		while (!finished && (service == null || !service.isStopped())) {
			DownloadAttempt current = attempt;
			boolean heard;
			// Read and cleared together each pass, so a setAttempt call after this point counts on
			// the next pass.
			synchronized (mutex) {
				heard = heardFromRecently;
				heardFromRecently = false;
			}
			if (heard) {
				lastHeardFrom = System.currentTimeMillis();
				warned = false;
			} else if (!manager.isSleeping()
					&& (manager.queueSize() > 0 || manager
							.getCurrentAttempt() != null)) {
				// Example: if last heard at 0 ms, a pass at 121000 ms kills the download, while
				// one at 105000 ms only warns.
				if (lastHeardFrom + 120000l < System.currentTimeMillis()) {
					manager.killCurrentDownload("Unresponsive");
					lastHeardFrom = System.currentTimeMillis();
					warned = false;
				} else if (!warned && lastHeardFrom + 100000l < System.currentTimeMillis()) {
					warned = true;
					if (current != null) {
						current.tryNextDownloader("Watchdog warning");
					} else {
						manager.poke(true);
					}
				}
			}
			if (current != null) {
				manager.notifyListeners(current, DownloadQueue.NOTIFY_PROG);
			}
			// Poor man's wait:
			synchronized (mutex) {
				try {
					if (finished) {
						break;
					} else if (this.attempt != null) {
						// One-second ticks drive progress notifications while an attempt is set;
						// otherwise the loop sleeps up to 590 seconds unless woken.
						mutex.wait(1000);
					} else {
						mutex.wait(590000l);
					}
				} catch (Exception e) {}
			}
		}
		finished = true;
	}
}
