/*
 * Runs as an UpdatingTask that deletes or resets a list of episodes and then refreshes each
 * podcast they belong to. When built from a podcast, it also deletes that podcast afterwards. The
 * list constructor takes a mode and a recycle flag. The podcast constructor takes that podcast's
 * episodes and fixes mode 2. Progress is reported per item. Other errors are logged and shown to
 * the user, while an interrupt ends the run quietly.
 */
package net.belrazo.podtrapper;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.xui.XScreenManager;

public class EpisodeDeleter extends UpdatingTask {
	private PodcatcherService service;
	private Vector eps;
	private int mode;
	private Podcast pToDelete = null;
	private boolean recycle = false;

	public EpisodeDeleter(PodcatcherService service, Vector eps, int mode, boolean recycle) {
		super();
		this.service = service;
		this.eps = eps;
		this.mode = mode;
		this.recycle = recycle;
	}

	public EpisodeDeleter(PodcatcherService service, Podcast podcast) {
		super();
		this.service = service;
		this.pToDelete = podcast;
		eps = podcast.getEpisodes();
		// local-only delete mode
		mode = 2;
	}
	
	public void realRun(){
		try{
			// Returns early only when there are no episodes and no podcast to delete.
			if (eps.size() == 0 && pToDelete == null) {
				return;
			}
			boolean allDeleted = true;
			// Each distinct podcast is collected once, so each is refreshed once however many of
			// its episodes were touched.
			final Vector podcastsAffected = new Vector();
			int size = eps.size();
			int i = 0;
			for (i=0; i<size; i++) {
				updateProgress("Deleting episodes...", i, size);
				Episode e = (Episode)eps.elementAt(i);
				Podcast p = e.getPodcast();
				if (!podcastsAffected.contains(p)) {
					podcastsAffected.addElement(p);
				}
				// Mode 3 resets the download through resetDownload; every other mode calls
				// doDelete, which gets a true flag only in mode 2.
				if (mode == 3) {
					if (!e.resetDownload(false, false, false, recycle, true)) {
						allDeleted = false;
					}
				} else {
					if (!e.doDelete(mode == 2, false, recycle)) {
						allDeleted = false;
					}
				}
				// The pause comes at i = 0, 10, 20 and so on.
				if (i%10 == 0) {
					// Short pause every ten episodes.
					try {
						Thread.sleep(210);
					} catch (Exception ee) {
					}
				}
			}
			size = podcastsAffected.size();
			for (i=0; i<size; i++) {
				updateProgress("Updating source podcasts...", i, size);
				Podcast p = (Podcast) podcastsAffected.elementAt(i);
				p.downloadAndDeleteIfNecessary(null, null);
				p.updateItem();

				service.getPodcastManager().setPodcastAltered(p);
				if (i%10 == 0) {
					// Short pause every ten podcasts.
					try {
						Thread.sleep(200);
					} catch (Exception ee) {
					}
				}
			}
			// The podcast goes last, after its episodes have been handled and its data refreshed.
			if (pToDelete != null) {
				updateProgress("Deleting podcast", 1, 2);
				pToDelete.doDelete();
			}
		}catch(OperationInterruptedException ook){
			//ignore
		}catch(Exception e){
			service.log().log("Error deleting episodes: ");
			service.log().log(e);
			XScreenManager.doError(service, "There was an error deleting episodes: " +e.getClass().getName()+": "+e.getMessage());
		}
		// References are dropped after every run, whether it succeeded or failed.
		pToDelete = null;
		eps = null;
	}
}
