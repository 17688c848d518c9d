/*
 * Polls every five seconds, up to 100000 times, until the configured storage folder exists, and
 * shows the try number as progress. It stops when the folder appears or when updateProgress
 * throws.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.util.Utilities;

class StoragePathWatcher extends BetterForegroundRunner {
	
	public static String msg = "Waiting for storage folder, press cancel to choose a new one...";
	
	private PodcatcherService service;
	
	public StoragePathWatcher(Context context, PodcatcherService service,
			ContextRunnable finishAction, ContextRunnable cancelAction) {
		super(context, msg, finishAction, cancelAction);
		
		this.service = service;
		this.setTask(new PathWatcherTask());
		
	}
	
	private class PathWatcherTask extends UpdatingTask {
		
		@Override
		public void realRun() {
			for (int i = 0; i < 100000; i++) {
				try {
					updateProgress(StoragePathWatcher.msg, i, 100000);
				} catch (Exception e) {
					// An exception from updateProgress ends the wait.
					return;
				} 
				
				PFile storageDir = null;
				try {
					storageDir = service.platform.getFile(service.getSettings().getStoragePath());
					if (storageDir.exists()) {
						return;
					}
				} catch (Exception e) {
					// Errors while checking are printed and polling continues.
					System.err.println(e.toString());
				} finally {
					Utilities.close(storageDir);
				}
				
				try {
					Thread.sleep(5000);
				} catch (Exception e) {}
			}
		
		}
	}

}
