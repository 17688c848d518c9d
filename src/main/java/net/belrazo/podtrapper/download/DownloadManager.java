package net.belrazo.podtrapper.download;

/**
 * Provides an abstraction for concrete managers to display one view
 * of all download progress
 */
public interface DownloadManager {
	
	public int queueSize();
	
	public void poke(boolean fromThreadPoke);
	
	public void killCurrentDownload(String reason);
	
	public DownloadAttempt getCurrentAttempt();
	
	public void notifyListeners(final DownloadAttempt da, final int action);

	public boolean isSleeping();
}
