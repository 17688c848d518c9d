/*
 * Moves the contents of the old storage folder into a new one in a foreground runner that shows
 * progress. The task pauses the download queue and blocks the player using PAUSE_REASON, then
 * waits about four seconds. It saves the new path to settings, makes the folder if needed, and
 * moves each listed entry, collecting failures for one alert. Its finally block always lifts the
 * pause and block and saves the data store, including after the early return or an error.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

public class StoragePathMover extends BetterForegroundRunner {
	
	public static String PAUSE_REASON = "Moving storage folder";
	
	int progressCount = 0;
	
	String oldPath = null;
	String newPath = null;
	/**
	 * Progress total; it starts at 10 and grows, so progress never exceeds it.
	 */
	int size = 10;
	
	PodcatcherService service;
	private Context context;
	
	public StoragePathMover(Context context, PodcatcherService service, String oldPath, String newPath) { 
		super(context, "Moving files", null, null);
		this.setTask(new StorageMoverTask());
		
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.service = service;
		this.context = context;
	}
	
	/**
	 * Empty body, so the base cancel behaviour is replaced by nothing.
	 */
	@Override
	public void cancel() {
	}
	
	private void update(String message) throws Exception {
		progressCount++;
		if (size <progressCount) {
			size = progressCount; 
		}
		updateProgress("Moving files...\n" + message, progressCount, size);
	}
	
	private class StorageMoverTask extends UpdatingTask {
		
		@Override
		public void realRun() {
			
			PFile newDir = null;
			PFile oldDir = null;
			
			@SuppressWarnings("unchecked") 
			Vector fileList = new Vector();
			@SuppressWarnings("unchecked") 
			Vector errorFiles = new Vector();
			try {
				update("Stopping download manager");
				service.getDownloadQueue().pause(PAUSE_REASON);
				update("Stopping player");
				service.getPlayerManager().setBlockReason(PAUSE_REASON);
				
				// Four one-second sleeps, each shown as a step; interruptions are ignored.
				update("Waiting for things to settle");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {};

				update("Waiting for things to settle");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {};
				
				update("Waiting for things to settle");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {};
				
				update("Waiting for things to settle");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {};
	
				// The setting changes before the folder is opened or created, so an error below
				// leaves it already set to newPath.
				service.getSettings().setStoragePath(newPath);
				update("Opening new folder");
				newDir = service.platform.getFile(newPath);
				update("Creating new storage dir");
				if (!newDir.exists()) {
					newDir.mkdir();
				}
				
				// Checked again after mkdir; the exception reaches the error alert.
				if (!newDir.exists()) {
					throw new RuntimeException("Error creating new directory: Unknown");
				}
				
				update("Opening old folder");
				oldDir = service.platform.getFile(oldPath);
				// A missing or non-directory old path ends the move here, but the finally block
				// still runs.
				if (!oldDir.exists() || !oldDir.isDirectory()) {
					return;
				}
				
				Enumeration fileEnum = oldDir.list();
				
				while (fileEnum.hasMoreElements()) {
					fileList.addElement(fileEnum.nextElement());
				}
				// The count is already 9 at this point, so with 5 files the first file step raises
				// size to 10 and each later step shows count of count.
				size = fileList.size();
				for (int i = 0; i < fileList.size(); i++) {
					String toCopyString = (String)fileList.elementAt(i);
					PFile toCopy = null;
					try {	
						toCopy = service.platform.getFile(toCopyString);
						update(toCopy.getName());
						// Directory entries raise DirectoryMoveException and are skipped. Any
						// other failure records the name and the loop goes on to the next entry.
						toCopy.move(newDir, true);
					} catch (PFile.DirectoryMoveException e) {	
						// directories are skipped
					} catch (Exception e) {
						errorFiles.addElement(toCopyString);
					} finally {
						Utilities.close(toCopy);
					}
				}
				if (errorFiles.size() > 0) {
					// All failed names are reported together in one message.
					throw new Exception("Could not move: " + errorFiles);
				}
			} catch (Exception e) {
				XScreenManager.doModalGlobalAlert(context, SU.exceptionToString(
						"There was an error moving files: ", e), PodcatcherOS.getHardExitRunner());
			} finally {
				Utilities.close(newDir);
				Utilities.close(oldDir);
				service.getDownloadQueue().unPause(PAUSE_REASON);
				service.getPlayerManager().removeBlockReason(StoragePathMover.PAUSE_REASON);
				service.getPlatform().getDataStore().save(true, false);
			}
			
		}
		
	}


}
