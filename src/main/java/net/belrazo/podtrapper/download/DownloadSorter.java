/*
 * Orders pending downloads for DownloadQueue's resort, first by whether any available downloader
 * currently accepts them, then podcast updates before other downloads, then episodes by their
 * podcast's playback priority. Downloaders are collected once in the constructor and reused for
 * every comparison.
 */
package net.belrazo.podtrapper.download;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.Downloader;
import net.rim.device.api.util.Comparator;

public class DownloadSorter implements Comparator {

  private Downloader[] availableDownloaders;

  /**
   * When an overall disallowed reason exists, the list stays empty, so the first rule ties for
   * every pair. The list is walked backwards, but only whether a downloader exists matters.
   */
  public DownloadSorter(PodcatcherService service) {
    Vector ad = new Vector();
    if (Downloader.getOverallDisallowedReason(service) == null) {
      Vector allDownloaders = service.getPlatform().getDownloaders();
      for (int i = allDownloaders.size()-1; i >= 0; i--) {
        Downloader dler = (Downloader)allDownloaders.elementAt(i);
        if (dler.isAvailable()) {
          ad.addElement(dler);
        }
      }
    }
    availableDownloaders = new Downloader[ad.size()];
    ad.copyInto(availableDownloaders);
  }
  
  public int compare(Object o1, Object o2) {
    Download d1 = null;
    Download d2 = null;
    
    if (o1 instanceof Download) {
      d1 = (Download)o1;
    }

    if (o2 instanceof Download) {
      d2 = (Download)o2;
    }

    int dlerCount = availableDownloaders.length;

    // If one is allowed on one of the downloaders and the other not, 
    // we always prefer ones without disallowed reasons
    int r1 = 0;
    int r2 = 0;
    
    int i;
    
    for (i = 0; i < dlerCount; i++) {
      // A downloader counts only if it allows the download and gives no disallowed reason.
      if (!availableDownloaders[i].isAllowed(d1) || availableDownloaders[i].getDisallowedReason(d1) != null) continue;
      // one allowed for this one!
      r1 = -1;
      break;   
    }

    for (i = 0; i < dlerCount; i++) {
      if (!availableDownloaders[i].isAllowed(d2) || availableDownloaders[i].getDisallowedReason(d2) != null) continue;
      // one allowed for this one!
      r2 = -1;
      break;   
    }
    
    // r is -1 for a download some downloader accepts, so r1 - r2 is negative when only d1 is
    // accepted and d1 sorts first.
    if (r1 - r2 != 0) return r1 - r2;
    
    DownloadStakeholder stakeholder1 = d1.getStakeHolder();
    DownloadStakeholder stakeholder2 = d2.getStakeHolder();
    
    // Podcast updates go before episode downloads
    r1 = 0;
    r2 = 0;
    if (stakeholder1 instanceof Podcast) r1--;
    if (stakeholder2 instanceof Podcast) r2--;
    if (r1 - r2 != 0) return r1 - r2;
    
    // Compare episodes by the playback priority of their podcasts
    if (stakeholder1 instanceof Episode && stakeholder2 instanceof Episode) {
      Episode e1 = (Episode)stakeholder1;
      Episode e2 = (Episode)stakeholder2;
      // Lower playback priority sorts first; for priorities 3 and 1 the result is 2, so the second
      // episode comes first.
      return e1.getPodcast().getPlaybackPriority() - e2.getPodcast().getPlaybackPriority();
    }
    
    return 0;  
  }
}
