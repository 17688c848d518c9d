/*
 * Callback interface for the queue's status feed: free space, latest status text and downloader
 * icon. DownloadQueue replays cached values when a listener registers.
 */
package net.belrazo.podtrapper.download;

import net.belrazo.xui.BitmapWrapper;

public interface DownloadQueueListener {

  public void spaceAvailableUpdated(long lastUsed, long lastTotal);

  public void downloadQueueStatusChanged(String lastStatusMessage);

  public void downloadMethodIconChanged(BitmapWrapper lastIcon);

}
