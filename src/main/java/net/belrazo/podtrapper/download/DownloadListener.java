package net.belrazo.podtrapper.download;

/**
 * Interested in knowing lifecycle of downloads.
 */
public interface DownloadListener {

	/**
	 * Called when the given download has started.
	 */
	public void downloadStarted(Download download);
	
	/**
	 * Called when the given download has terminated, regardless of success or failure.
	 */
	public void downloadEnded(Download download);
	
	/**
	 * Called when progress has been made on the download
	 */
	public void downloadProgress(Download download);
	
	/**
	 * Unlike the other callbacks this one carries no download, so it reports manager-wide changes.
	 */
	public void downloadManagerChangedState();
}
