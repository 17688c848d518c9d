/*
 * Edits the reserved-space, delete-confirmation and feed-size settings and shows the storage
 * folder. It also offers actions that prune files, reset thumbnails, reset all saved data or move
 * storage. Fields are built once the service connects, while the action items are screen fields
 * that reach the service only when run. Changing the folder is a round trip: changeStorage opens a
 * file explorer for a result, onActivityResult checks the chosen path's free space and asks for
 * confirmation, and moveStorageDir starts a StoragePathMover. save copies the enum values to the
 * settings and warns when the feed size becomes unlimited.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.Pruner;
import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.StoragePathMover;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MenuItemButton;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.ForegroundRunner;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.PtReadOnlyEditField;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

/** Storage settings: reserved space, delete confirmation, feed size and the
 * storage folder, plus actions to prune files, reset thumbnails and reset all data.
 */
public class StorageSettingsScreen extends SettingsScreen {
    /**
     * Stored delete-confirmation modes, used as option values below.
     */
    public static final int DELETE_CONFIRMATION_NONE=0;
    public static final int DELETE_CONFIRMATION_DEFAULT_YES=1;
    public static final int DELETE_CONFIRMATION_DEFAULT_NO=2;

    SettingsManager settings;
    EnumField leaveMbFree, confirmationOnDelete;
	EnumField feedSize;
    PtReadOnlyEditField storageDir;

	private PodcatcherService service;

	/**
	 * Request code that ties the file explorer's result back to the folder change.
	 */
	private static final int REQUEST_MODE_CHANGE_STORAGE_FOLDER = 100;
    
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        connectToService();
    }

	@Override
	protected void onServiceConnected(PodcatcherService service) {
        setTitle("Storage Settings");

		this.service = service;
        super.onServiceConnected(service);
		
        settings=service.getSettings();

        // Values are megabytes, with 1 GB stored as 1000 and 2 GB as 2000.
        leaveMbFree=EnumField.build(this, "Always leave space free: ",  new EnumFieldObject[] {
            new EnumFieldObject("0 MB", 0),
            new EnumFieldObject("5 MB", 5),
            new EnumFieldObject("10 MB", 10),
            new EnumFieldObject("50 MB", 50),
            new EnumFieldObject("100 MB", 100),
            new EnumFieldObject("250 MB", 250),
            new EnumFieldObject("500 MB", 500),
            new EnumFieldObject("1 GB", 1000),
            new EnumFieldObject("2 GB", 2000),
        }, settings.getReservedSpace());
        addField(leaveMbFree);
        
        EnumFieldObject[] deleteConfOptions={
            new EnumFieldObject("No", DELETE_CONFIRMATION_NONE),
            new EnumFieldObject("Yes (Default Yes)", DELETE_CONFIRMATION_DEFAULT_YES),
            new EnumFieldObject("No (Default No)", DELETE_CONFIRMATION_DEFAULT_NO),
        };
        confirmationOnDelete=EnumField.build(this, "Delete confirmation: ", deleteConfOptions, settings.getDeleteConfirmation());
        addField(confirmationOnDelete);

        // 0 stands for Unlimited; save warns when it is newly chosen.
        feedSize=EnumField.build(this, "Max episodes to read from feed:", new EnumFieldObject[] {            
                new EnumFieldObject("50", 50),
                new EnumFieldObject("100", 100),
                new EnumFieldObject("150", 150),
                new EnumFieldObject("200", 200),
                new EnumFieldObject("250", 250),
                new EnumFieldObject("400", 400),
                new EnumFieldObject("500", 500),
                new EnumFieldObject("Unlimited", 0),
        }, settings.getMaxFeedSize());
        addField(feedSize);

        // Read-only display of the stored path, filled once when the fields are built.
        storageDir = new PtReadOnlyEditField(this, "Storage folder: ", settings.getStoragePath());
        addField(storageDir);

        // These three actions appear both as buttons and in the menu, while resetting all data is
        // only in the menu.
        addField(new MenuItemButton(this, changeStorage));
        addField(new MenuItemButton(this, prune));
        addField(new MenuItemButton(this, resetThumbnails));
    }
    
    /**
     * Runs under ForegroundRunner, resets each podcast's thumbnail from the last podcast to the
     * first, then tells the user they return on the next start.
     */
    private MyMenuItem resetThumbnails = new MyMenuItem("Reset Thumbnails", (short)100, 1) {
		public void myRun() {
	        ForegroundRunner.go(StorageSettingsScreen.this, "Resetting thumbnails", 10, new Runnable() {
				public void run() {
					Vector v = service.getPodcastManager().getPodcasts();
					for (int i=v.size()-1; i>=0; i--) {
						Podcast p=(Podcast)v.elementAt(i);
						p.resetThumbnail();
					}
					XScreenManager.doAlert(StorageSettingsScreen.this, "Thumbnails reset, they will be redownloaded the next time PodTrapper is started.");
				}
	        });
		}
	};

    /**
     * After a yes answer this stops downloads and deletes every podcast, then resets and saves the
     * data store. It finishes with a modal alert that runs the hard exit runner.
     */
    private MyMenuItem reset = new MyMenuItem("Reset saved data", (short)600, 1) {
		public void myRun() {
			XScreenManager.askYesNo(StorageSettingsScreen.this, "This will delete information about all podcasts and settings, are you sure?", false, new Runnable() {
				public void run() {
					 ForegroundRunner.go(StorageSettingsScreen.this, "Purging data", 10, new Runnable() {
						 public void run() {
							 // Stop the download queue and wait up to ten seconds for it to become safe to close.
							 service.getDownloadQueue().finish();
							 for (int i=0; i<100; i++) {
								 if (service.getDownloadQueue().isSafeToClose()) break;
								 try { Thread.sleep(100); } catch (Exception e) { }
							 }
							 
							 BBDataStoreOS store = service.getPlatform().getDataStore();
							 Vector podcasts = service.getPodcastManager().getPodcasts();
							 for (int i=podcasts.size()-1; i>=0; i--) {
								 ((Podcast)podcasts.elementAt(i)).doDelete();
							 }
			                 store.reset();
			                 store.save(true, true);

							 XScreenManager.doModalAlert(StorageSettingsScreen.this, 
										        "Settings deleted, the application will now close, please restart it to begin again.", 
										        PodcatcherOS.getHardExitRunner());
						 }
					 });
				}
			});
		}
	};

	private MyMenuItem changeStorage = new MyMenuItem("Change storage folder", (short)200, 1) {
		public void myRun() {
			// The result arrives in onActivityResult under REQUEST_MODE_CHANGE_STORAGE_FOLDER.
			StorageSettingsScreen.this.startActivityForResult(FileExplorerScreen.createIntent(StorageSettingsScreen.this, true, false, true), REQUEST_MODE_CHANGE_STORAGE_FOLDER);
		}
	};

    private MyMenuItem prune = new MyMenuItem("Prune orphaned files", (short)150, 1) {
		public void myRun() {
			// Runs a Pruner over the service as a progress task started at once.
			BetterForegroundRunner proc = new BetterForegroundRunner(StorageSettingsScreen.this, "Pruning files", null, null, new Pruner(service, true));
			proc.start();
		}
    };

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(changeStorage);
		menu.add(prune);
		menu.add(resetThumbnails);
		menu.add(reset);
		menu.add(new HelpMenuItem(this, "storagesettings"));
	}

    @Override
    public String save()
	{
    	String msg=null;
    	
        // Values go straight from the chosen options into the settings.
        settings.setReservedSpace((leaveMbFree.getValue()));
        settings.setDeleteConfirmation((confirmationOnDelete.getValue()));

        // The old value must be read before it is overwritten: old 100 and new 0 gives the
        // warning, while old 0 and new 0, or old 0 and new 50, give none.
        int oldMaxFeed = settings.getMaxFeedSize(), newMaxFeed = feedSize.getValue();
        if (newMaxFeed == 0 && oldMaxFeed != 0)
        	msg = "Warning: Episode lists are stored in internal memory. Setting the max episodes to unlimited can severely impact performance.";
        settings.setMaxFeedSize(newMaxFeed);
    
        // Rechecked after every save.
        service.getDownloadQueue().checkCurrentDownload(true);

    	return msg;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1 from the explorer counts as a chosen folder, whose path is read
        // from the path extra.
        if (requestCode == REQUEST_MODE_CHANGE_STORAGE_FOLDER && resultCode == 1) {
			String filename=data.getStringExtra("path");
			PFile p = null;
			long freeSpace = 0;
			try {
				p=service.getPlatform().getFile(filename);
				// Free space is total minus used. Any failure leaves it at 0, and the file handle
				// is closed in finally either way.
				freeSpace = p.totalSize() - p.usedSize();
			} catch (Exception e) {
			} finally {
				Utilities.close(p);
			}
			final long fFreeSpace = freeSpace;
			// A zero result, whether from an error or a full volume, skips the prompt entirely, so
			// nothing is moved.
			if (freeSpace != 0) {
				XScreenManager.askYesNo(
						StorageSettingsScreen.this, 
						"Do you want to switch your storage to " + filename + " (which has " + Utilities.bytesToString(fFreeSpace) + " available)?", 
						true, 
						new Runnable() { public void run() { StorageSettingsScreen.this.moveStorageDir(filename); }});
			}
        }
    }
    
    /**
     * Does nothing if either path is null; otherwise the mover is created with both paths and
     * started on the event thread.
     */
    private void moveStorageDir(String newDir) {
        final String currentStoragePath =  service.getSettings().getStoragePath();
        final String newStoragePath = newDir;
        if (currentStoragePath != null && newStoragePath != null)
        	XScreenManager.runInEventThread(this, new Runnable() { 
        		public void run() {
        			StoragePathMover mover = new StoragePathMover(StorageSettingsScreen.this, service, 
    					currentStoragePath, newStoragePath);
    			mover.start();
			}
    		});
    }
    
    /** Creates an intent that opens this screen. */
    public static Intent createIntent(Context context) {
        return new Intent().setClass(context, StorageSettingsScreen.class);
    }
}
