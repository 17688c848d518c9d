/*
 * Runs one Download in the foreground under a progress display, acting as the download's
 * stakeholder and as a small download manager for the DownloadAttempt it starts. The constructor
 * uses one cleanup action for both cancel and finish, and installs an inner task. That task starts
 * the attempt, then polls about once a second: it shows the download's last log message until
 * bytes arrive, and a received/total bar after that. Download callbacks set the finished and
 * downloading flags that the loop reads. Cleanup runs the finisher, marks the download cancelled,
 * closes any attempt and drops its references, all at most once.
 */
package net.belrazo.podtrapper.ui.foreground;

import android.content.Context;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadAttempt;
import net.belrazo.podtrapper.download.DownloadManager;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.plat.HttpRequest;

public class ForegroundDownloader extends BetterForegroundRunner implements DownloadStakeholder, DownloadManager {

	PodcatcherService service;
	Download d;
	/**
	 * Monitor the polling loop waits on with a one-second timeout, which sets how often the
	 * display refreshes.
	 */
	Object waitObj = new Object();
	Runnable finisher;
	DownloadAttempt attempt;
	boolean cleanupDone = false;
	boolean finished = false;
	boolean downloading = false;
	String overallMessage;
	
	public ForegroundDownloader(Context parent, PodcatcherService service, String overallMessage, Download d, Runnable finisher) {
		super(parent, overallMessage, null, null);
		
		// The same action serves cancel and finish, so cleanup guards itself with cleanupDone
		// rather than relying on which path fires.
		ContextRunnable r = new ContextRunnable() {
			@Override
			public void run(Context c) {
				cleanup();	
			}
		};
		
		setCancelAction(r);
		setFinishAction(r);
		setTask(new FgDownloader());
		
		this.overallMessage = overallMessage;
		this.d = d;
		this.service = service;
		this.finisher = finisher;
		// Registering as stakeholder is what routes downloadProgress and downloadEnded back into
		// the flags the loop polls.
		d.setStakeHolder(this);
	}
	
	/**
	 * The finisher runs before the fields are cleared. The attempt is closed only if realRun got
	 * far enough to create one.
	 */
	private void cleanup() {
		if (! cleanupDone) {
			cleanupDone = true;
			finisher.run();
			d.setCancelled();
			d = null;
			if (attempt != null) {
				attempt.close("Cancelled by user", false, false);
			}
			attempt = null;
			waitObj = null;
			finisher = null;
			overallMessage = null;
		}
	}
	
	private class FgDownloader extends UpdatingTask {
		public void realRun() {
			// Captured locally because cleanup nulls d and waitObj while this loop may still be
			// running.
			final Download dl = d;
			final Object w = waitObj;
			attempt = new DownloadAttempt(dl, ForegroundDownloader.this);
			attempt.start();

			while (! finished) {
				try {
					synchronized (w) {
						w.wait(1000);
					}
				} catch (Exception e) {}
				if (!downloading) {
					try {
						updateProgress(dl.getLastLogMessage(), 0, 100);
					} catch (OperationInterruptedException oie) {
						finished = true;
						break;
					}
				} else {
					try {
						// A length of 0 is taken as unknown.
						int size = (int) dl.getLength();
						int recv = (int) dl.getReceived();
						// Unknown length: keep the bar short of full
						int max = (size == 0 ? 100000 + recv: size);
						updateProgress("Receiving data...", recv, max);
					} catch (OperationInterruptedException oie) {
						finished = true;
						break;
					}
				}
			}			
		}
	}

	public void downloadEnded(Download download) {
		finished = true;
	}

	public void downloadManagerChangedState() {
	}

	public void downloadProgress(Download download) {
		// Becomes true once any byte has arrived, which switches the loop from log messages to the
		// byte bar.
		downloading = download.getReceived() > 0;
	}

	public void downloadStarted(Download download) {
	}

	public void downloadFinished() {
		finished = true;
	}

	public DownloadAttempt getCurrentAttempt() {
		return attempt;
	}

	/**
	 * Ends the polling loop and runs cleanup, which closes the attempt with its own fixed cancel
	 * message.
	 */
	public void killCurrentDownload(String reason) {
		finished = true;
		cleanup();
	}

	public void notifyListeners(DownloadAttempt watchedDownload, int notifyProg) {
	}

	public void poke(boolean force) {
	}

	public int queueSize() {
		return 0;
	}

	public boolean isSleeping() {
		return false;
	}

	public boolean abortDownload(Download d, String contentType, HttpRequest r) {
		return false;
	}

	public int getAllowedTransportTypes() {
		return service.getPodcastManager().getLeastRestrictiveDownloadTransports();
	}

	public String getHumanDescription() {
		return d.getUrl();
	}

}
