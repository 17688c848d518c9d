package net.belrazo.podtrapper.download;

import net.belrazo.podtrapper.plat.HttpRequest;

/**
 * An object that encapsulates data for whom downloads are attempted
 * This could be a podcast (itself, or a feed channel update), or an episode
 *
 */
public interface DownloadStakeholder extends DownloadListener {

  /**
   * Stakeholders are also DownloadListeners: the queue notifies a download's stakeholder after the
   * registered listeners.
   */
  public int getAllowedTransportTypes();
  
  /**
   * @return A string ready to be placed in a sentence like "This (podcast) is being updated over ..."
   */
  public String getHumanDescription();

  /**
   * 
   * @param d
   *          the active download
   * @param msg
   *          the reason sent
   * @param request
   *          the actual HTTP request used to download
   * 
   * @return true if download should be aborted
   */
  public abstract boolean abortDownload(Download d, String msg, HttpRequest request);

}
