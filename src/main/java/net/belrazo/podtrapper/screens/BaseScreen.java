/*
 * Activity base that binds each screen to the background PodcatcherService and holds back screen
 * setup until the service is ready. connectToService starts and binds the service once, and the
 * binder callback passes the service to initializeService. serviceInitialized posts
 * onServiceConnected to the event thread unless a connection is already recorded. After a
 * disconnect, or once the service reports that it has stopped, the screen finishes itself on its
 * next resume. The class also opens episode and media file screens, and passes storage folder
 * picker results to threads that wait on a shared lock.
 */
package net.belrazo.podtrapper.screens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import net.belrazo.podtrapper.KeyManager;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.xui.XScreenManager;

public abstract class BaseScreen extends AndroidScreen implements PodcatcherService.ServiceStartupListener {

	private KeyManager keyManagerOS;

	private PodcatcherService service;

	private boolean serviceConnected = false;
	private boolean isBound = false;
	private boolean unBound = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder s) {
			service = ((PodcatcherService.LocalBinder) s).getService();
			PodcatcherService.initializeService(BaseScreen.this, service);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Marks the screen as cut off from the service, so onResume finishes it instead of
			// using a dead reference.
			service = null;
			serviceConnected = false;
			unBound = true;
		}
	};

	// called with the service once it is ready; setup happens only on the first call
	protected void onServiceConnected(PodcatcherService service) {
		if (!serviceConnected) {
			this.service = service;
			serviceConnected = true;
			this.keyManagerOS = service.getKeyManager();
		}
		// Runs on every call, not only the first, so runnables the service has queued for this
		// screen still execute.
		service.runPendingRunnables(this);
	}

	protected final void connectToService() {
		if (!isBound) {
			// bindService is given flag 0, which does not create the service, so startService must
			// create it first. A started service also keeps running after this screen unbinds.
			Intent intent = new Intent().setClass(this, PodcatcherService.class);
			startService(intent);
			intent = new Intent().setClass(this, PodcatcherService.class);
			bindService(intent, serviceConnection, 0);
			isBound = true;
		}
	}

	public void serviceStarting(PodcatcherService service) {
	}

	public final void serviceInitialized(final PodcatcherService service) {
		if (!serviceConnected)
			XScreenManager.runLaterInEventThread(this, new Runnable() {
				public void run() {
					if (!serviceConnected)
						onServiceConnected(service);
				}
			});
	}

	protected final void showMediaFile(MediaFile f) {
		if (f != null)
			startActivity(MediaFileScreen.createIntent(this, f));
	}

	protected void showEpisode(Episode e) {
		if (e != null)
			startActivity(EpisodeScreen.createIntent(this, e));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PodcatcherService.getFontManager().setAppDefaultHeightPercent(
				PodcatcherOS.getDefaultFontSizePercent(this));
		PodcatcherService.getFontManager().setSystemDefaultHeight(
				PodcatcherOS.getSystemDefaultFontSize(this));
	}

	public boolean showPlayable(Playable p) {
		if (p instanceof Episode) {
			showEpisode((Episode) p);
			return true;
		} else if (p instanceof MediaFile) {
			showMediaFile((MediaFile) p);
			return true;
		}
		return false;
	}

	public boolean showLastPlayed() {
		// Prefers what is playing now and falls back to the last played item from settings. A null
		// or unknown type shows nothing and returns false.
		if (service != null) {
			Playable p = service.getPlayerManager().whatsPlaying();
			if (p == null)
				p = service.getSettings().getLastPlayed();
			return showPlayable(p);
		}
		return false;
	}

	// the storage folder picker result is handed to waiting threads through this mutex
	private static Object storageFolderMutex = new Object();

	public static final int RESULT_REQUEST_CODE_STORAGE_DIR = 75;

	private String storageFolderResult;

	/**
	 * Reading the result clears it, so each picker result is taken once.
	 */
	public String getStorageFolderResult() {
		String result = storageFolderResult;
		storageFolderResult = null;
		return result;
	}

	public Object getStorageFolderMutex() {
		return storageFolderMutex;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_REQUEST_CODE_STORAGE_DIR)
			synchronized (storageFolderMutex) {
				// Result code 1 means a folder was chosen and its path is in the "path" extra; any
				// other code stores null. notifyAll then wakes every thread waiting on the shared
				// mutex.
				if (resultCode == 1)
					storageFolderResult = data.getStringExtra("path");
				else
					storageFolderResult = null;
				storageFolderMutex.notifyAll();
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (isBound) {
			unbindService(serviceConnection);
			isBound = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A lost or stopped service closes the screen. Otherwise queued runnables run each time
		// the screen comes back.
		if (unBound || (service != null && service.isStopped())) {
			finish();
		} else {
			if (service != null)
				service.runPendingRunnables(this);
		}
	}

}
