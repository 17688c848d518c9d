/*
 * Downloads one URL into a folder as a stand-alone file, acting both as the stakeholder of a
 * queued Download and as the source of a progress list item. The constructor takes the file name
 * from the URL's last path segment. startDownload queues the transfer. downloadEnded reacts to how
 * it ended, downloadProgress refreshes the item, and close removes the download and can delete the
 * file.
 */
package net.belrazo.podtrapper;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

public class FileDownload implements DownloadStakeholder, EnhancedItemContainer {
	private PodcatcherService service;
	private EnhancedProgressItem enhancedItem;
	private String url = null;
	private String folder = null;
	private String filename = null;
	private String path = null;
	private Download d = null;
	private long size = 0;
	private long received = 0;
	
	public FileDownload(PodcatcherService service, String url, String folder) throws IllegalArgumentException {
		this.url = url;
		this.service = service;
		this.filename = getFilenameFromUrl(this.url);
		this.folder = folder;
		// Only the local parameter is trimmed, so this.folder keeps any trailing slashes.
		// "/sd/x//" with "a.mp3" gives the path "/sd/x/a.mp3".
		while (folder.endsWith("/")) {
			folder = folder.substring(0, folder.length()-1);
		}
		this.path = folder+"/"+filename;
		// A URL without a usable name throws here, so no instance exists without one.
		if (filename == null) {
			throw new IllegalArgumentException("Could not determine filename to save as");
		}
	}
	
	public void startDownload() {
		// Each call makes a new Download, and d keeps the latest one for close.
		d = new Download(service, url, path, this);
		service.getDownloadQueue().appendDownload(d);
	}
	
	/**
	 * Finished gives an alert and keeps the file. Cancelled asks on the event thread whether to
	 * delete it. Partial requeues the same Download. Anything else asks whether to retry,
	 * requeuing on yes and closing with deletion on no.
	 */
	public void downloadEnded(final Download d) {
		if (d.isFinished()) {
			XScreenManager.doAlert(service, "Download of "+url+" is complete");
			close(false);
		} else if (d.isCancelled()) {
			XScreenManager.runInEventThread(service.getServiceContext(), new Runnable() {
				public void run() {
					XScreenManager.askYesNo(service.getServiceContext(),  "Download of "+url+" cancelled, delete file?", false, new  Runnable(){ public void run(){close(true);}}, new Runnable(){public void run(){close(false);}});
				}
			});
		} else if (d.isPartial()) {
			service.getDownloadQueue().appendDownload(d);
		} else {
			XScreenManager.runInEventThread(service.getServiceContext(), new Runnable() {
				public void run() {
					XScreenManager.askYesNo(service.getServiceContext(),  "Download of "+url+" failed, reattempt?", false, new  Runnable(){ public void run(){service.getDownloadQueue().appendDownload(d);}}, new Runnable(){public void run(){close(true);}});
				}
			});
		}
	}

	public void close(boolean delete) {
		if (d != null) {
			// An unfinished download is marked cancelled before it leaves the queue.
			if (!d.isFinished()) {
				d.setCancelled();
			}
			service.getDownloadQueue().removeDownload(d);
		}
		// With d cleared, a second close no longer touches the queue.
		d = null;
		if (delete) {
			PFile p = null;
			try {
				p = service.getPlatform().getFile(path);
				p.delete();
			} catch (Exception e) {
				
			} finally {
				Utilities.close(p);
			}
		}
	}
	
	public void downloadManagerChangedState() {
	}
	
	public void downloadProgress(Download d) {
		size = d.getLength();
		received = d.getReceived();
		updateItem();
	}
	
	public void downloadStarted(Download d) {
	}
	
	public static String getFilenameFromUrl(String url) {
		int qIndex = url.indexOf("?");
		if (qIndex != -1){
			url = url.substring(0, qIndex);
		}
		int sIndex = url.lastIndexOf('/');
		if (sIndex != -1) {
			// A trailing '/' leaves no name, so null is returned.
			if (sIndex + 1 >= url.length()) {
				return null;
			}
			url = url.substring(sIndex+1);
		}
		url = url.trim();
		if (url.length() == 0) {
			return null;
		}
		return url;
	}

	public EnhancedItemBase getEnhancedListElement() {
		// Built on first request and filled at once; updateItem does nothing until then.
		if (enhancedItem == null) {
			enhancedItem = new EnhancedProgressItem(this);
			updateItem();
		}
		return enhancedItem;
	}
	
	public String getTitle() {
		return url;
	}
	
	private void updateItem() {
		if (enhancedItem != null) {
			enhancedItem.setTitle(getTitle());
			enhancedItem.setSubtitle("");
			enhancedItem.setMax(100);
			// Example: 512 of 2048 bytes gives 25; a size of 0 gives 0 so there is no division by
			// zero.
			int percentDone = (int) (size == 0 ? 0 : ((100 * received) / size));
			enhancedItem.setValue(percentDone);
			enhancedItem.setStatusLine(String.valueOf(percentDone));
			enhancedItem.setBgColor(0xffffffff);
			enhancedItem.setFgColor(0xa9a9a9);
			enhancedItem.setLeftText(Utilities.bytesToString(received));
			enhancedItem.setRightText(Utilities.bytesToString(size));
			enhancedItem.redraw();
		}
	}

	public String getHumanDescription() {
		return url;
	}

	/**
	 * Never aborts, whatever the content type.
	 */
	public boolean abortDownload(Download d, String contentType, HttpRequest req) {
		return false;
	}

	public int getAllowedTransportTypes() {
		return service.getPodcastManager().getLeastRestrictiveDownloadTransports();
	}
}
