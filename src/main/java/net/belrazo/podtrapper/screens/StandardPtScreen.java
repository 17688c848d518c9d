/*
 * Base class for screens that sit inside a PtMainView with tabs, a title, a status line, a
 * downloader icon, a space gauge, a clock and a volume display. onCreate builds the main view
 * around the subclass's content view and tabs, then binds the service. After connection and on
 * each resume, the screen subscribes to download-queue, volume and clock updates, and on pause it
 * unsubscribes. Each listener callback forwards its value to the main view.
 */
package net.belrazo.podtrapper.screens;

import android.os.Bundle;
import android.view.Window;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.DownloadQueue;
import net.belrazo.podtrapper.download.DownloadQueueListener;
import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.player.VolumeListener;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtMainView;
import net.belrazo.util.DeviceUtil;
import net.belrazo.xui.BitmapWrapper;

public abstract class StandardPtScreen extends MenuParentScreen implements DownloadQueueListener,
		DeviceUtil.RealTimeClockListener, VolumeListener {

	private PodcatcherService service;
	private PtMainView mainManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mainManager must exist before setStatus and setTitle are called, because both write
		// straight to it.
		mainManager = new PtMainView(this, getContentView(), getTabs());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setStatus(Podcatcher.APP_NAME + " is Starting");
		super.setContentView((FieldWrapper) mainManager);
		connectToService();
	}


	/**
	 * Supplies the view placed inside the main view, and is called once during onCreate.
	 */
	protected abstract FieldWrapper getContentView();

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		registerListeners(true);
	}

	public void setActiveTab(int tabId) {
		mainManager.setActiveTab(tabId);
	}
	
	/**
	 * Does nothing while service is null, as on a resume before the first connection. On
	 * registering, it copies the queue's last status so the status line is current at once.
	 */
	private void registerListeners(boolean register) {
		if (service != null) {
			DownloadQueue queue = service.getDownloadQueue();
			PlayerManager man = service.getPlayerManager();
			if (register) {
				man.addVolumeListener(this);
				queue.addQueueListener(this);
				setStatus(queue.getLastStatusString());
			}
			else {
				man.removeVolumeListener(this);
				queue.removeQueueListener(this);
			}
		}
	}

	/**
	 * Listeners are dropped before super.onPause and re-added after super.onResume, so no updates
	 * reach the view while the screen is paused.
	 */
	protected void onPause() {
		registerListeners(false);
		DeviceUtil.removeRealTimeClockListener(this);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		registerListeners(true);
		DeviceUtil.addRealTimeClockListener(this);
	}

	/**
	 * Titles go to the main view's title area, because the window title bar is turned off in
	 * onCreate.
	 */
	public void setTitle(String title) {
		mainManager.setTitle(title);
	}

	public void downloadQueueStatusChanged(String newStatus) {
		setStatus(newStatus);
	}

	public void downloadMethodIconChanged(BitmapWrapper icon) {
		mainManager.setDownloaderIcon(icon);
	}

	public void spaceAvailableUpdated(long used, long total) {
		mainManager.setSpace(used, total);
	}

	public void clockUpdated() {
		mainManager.updateTime();
	}

	public void setStatus(String status) {
		mainManager.setStatus(status);
	}

	
	public void volumeChanged(int volume) {
		mainManager.setVolume(volume);
	}


	public PtMainView getPtMainView() {
		return mainManager;
	}
}
