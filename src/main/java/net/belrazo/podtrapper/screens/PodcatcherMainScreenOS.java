/*
 * Opens the podcast browser, either at the fixed browse address or at an address built from the
 * recommendations address and the settings' anonymous usage id. addPodcastFromBrowser does
 * nothing.
 */
package net.belrazo.podtrapper.screens;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.util.SU;

public class PodcatcherMainScreenOS extends PodcatcherMainScreen {

	public static void addPodcastFromBrowser(String browserUrl) {
	}
	
	public synchronized void doSearchPodcasts() {
		startActivity(PodcastBrowser.createIntent(this, Podcatcher.PODCAST_BROWSE_URL)); 
	}

	public synchronized void doRecommendations() {
    	startActivity(PodcastBrowser.createIntent(this, SU.concat(Podcatcher.PODCAST_RECOMMEND_URL,
    			service.getSettings().getUsageAnonId()))); 
	}

}
