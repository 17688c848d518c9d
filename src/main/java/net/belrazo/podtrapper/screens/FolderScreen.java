/*
 * Lists a folder's sub-folders and media files, sorted by Folder's comparator, and lets the user
 * open, play, delete or link items to the home screen. The folder arrives as a FolderRef
 * parcelable and is resolved once the service connects. Opening a sub-folder starts another
 * FolderScreen, so nested folders stack as activities. A media file opens in MediaFileScreen. Only
 * media files can be deleted, after confirmation, and the list is rebuilt afterwards.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Folder;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.ref.FolderRef;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PlayableContainerScreen;
import net.belrazo.podtrapper.screens.actions.PlayableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.foreground.ForegroundRunner;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.SimpleSortingVector;

public class FolderScreen extends ListScreen implements PlayableScreen, PlayableContainerScreen, DeletableScreen, UpdatableScreen {
	private Folder folder;
	private PodcatcherService service;

	public static Intent createIntent(Context context, Folder f) {
		Intent intent = new Intent().setClass(context, FolderScreen.class);
		intent.putExtra("folder", new FolderRef(f));
		return intent;
	}
	
	protected boolean screenNeedsTabs() {
		return true;
	}
	
	

	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 connectToService();
	}
	
	

	/**
	 * The service and folder are stored and the title set before the superclass hook runs.
	 */
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		final Folder folder = ((FolderRef) getIntent().getParcelableExtra("folder")).getFolder(service);
		this.folder = folder;
		setTitle(folder.getTitle());
		super.onServiceConnected(service);				

	}
	
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "folder"));
	}

	protected void onContextMenu(Object item, PtMenu menu) {
		super.onContextMenu(item, menu);
		menu.add(getViewEpisodeItem(item));
		if (item instanceof Folder) {
			menu.add(getAddToHomeItem(item));
		}

		
	}

	/**
	 * If reading the folder fails, an empty list is shown rather than an error. Each entry is cast
	 * to EnhancedItemContainer and replaced by its list element, keeping the sorted order.
	 */
	protected void update() {
	    getSelectedItemIfPresent();
	    Comparator comparator = Folder.getComparator();
	    SimpleSortingVector filesAndFolders;
	    try {
	    	filesAndFolders = folder.getFilesAndFolders();
	    } catch (Exception e) {
	    	filesAndFolders = new SimpleSortingVector();
	    }
	    filesAndFolders.setSortComparator(comparator);
	    filesAndFolders.reSort();
	    Vector newItems = new Vector();
	    for (int i = 0; i < filesAndFolders.size(); i++) {
	        final EnhancedItemContainer eic = (EnhancedItemContainer) filesAndFolders.elementAt(i);
	        newItems.addElement(eic.getEnhancedListElement());
	    }
	    setElements(newItems);
	}
	
	

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
		showItem(obj);
	}
	
	protected void viewItem(Object o) {
		showItem(o);
	}
	
	/**
	 * Folders open behind a "Loading..." foreground runner, and media files open directly. Any
	 * other object is ignored.
	 */
	private void showItem(Object obj) {
		if (obj instanceof Folder) {
			final Folder folder = (Folder) obj;
			ForegroundRunner.go(this, "Loading...", 2000, new Runnable() {
				
				public void run() {
					startActivity(FolderScreen.createIntent(FolderScreen.this, folder));
				}
			});

			
		} else if (obj instanceof MediaFile) {
			startActivity(MediaFileScreen.createIntent(this, (MediaFile) obj));
		}
		
	}

	private ObjectMenuItem getViewEpisodeItem(Object o) {
		return new ObjectMenuItem("View Item", (short)0x64, 1, o) {
			public void myRun() {
				viewItem(getObject());
			}
		};
	}
	private ObjectMenuItem getAddToHomeItem(Object o) {
		return new ObjectMenuItem("Add To Home Screen", (short)0xC8, 1, o) {
			public void myRun() {
				addToHome(getObject());
			}
		};
	}

	
	/**
	 * The root folder is refused, and any other folder is added as a settings shortcut only after
	 * the user says yes. Non-folders get an alert, even though the context menu offers this item
	 * only for folders.
	 */
	private void addToHome(Object o) {
		 if (o instanceof Folder) {
			 final Folder folderToAdd = (Folder) o;
			 if (folderToAdd.isRoot()) {
				 XScreenManager.doAlert(this, "Can't add another link to the root to home screen!");
			 } else {
				 XScreenManager.askYesNo(this, "Add a link to " + folderToAdd.getTitle() + " to the main screen?", true,
						 new Runnable() {
					 		public void run() {
					 			service.getSettings().addFolderShortcut(folderToAdd);
					 		}
				 });
				 
			 }
		 } else {
			 XScreenManager.doAlert(this, "Selected item is not a folder!");
		 }
	}
	
    /**
     * A selected media file toggles its own playback. With nothing playable selected, the player
     * manager's current pause state is toggled instead.
     */
    public void doPlay() {
        EnhancedItemContainer obj = getSelectedItemIfPresent();
        if (obj instanceof MediaFile) {
            MediaFile mf = (MediaFile) obj;
            mf.playOrPause("doPlay on Folder Screen");
        } else {
            service.getPlayerManager().togglePause("doPlay on Folder Screen", true);
        }
    }
	
	/**
	 * A media file yields itself, and a folder yields whatever its getPlayables returns. Anything
	 * else, including null, gives an empty Vector.
	 */
	public Vector getCurrentPlayables(Object obj) {
		Vector playables = new Vector();
		if (obj instanceof MediaFile) {
			playables.addElement(obj);
		} else if (obj instanceof Folder) {
			Folder f = (Folder) obj;
			playables = f.getPlayables();
		}
		return playables;
	}

	public void doDelete(boolean alt) {
		doDelete(alt, getSelectedItemIfPresent());
	}
	
	/**
	 * The screen is refreshed after the attempt whether or not the delete succeeded, and the file
	 * is closed in finally.
	 */
	public void doDelete(boolean alt, final Object o) {
		if (o instanceof MediaFile) {
			final MediaFile mf = (MediaFile) o; 
			PodcatcherOS.askAboutDelete(this, this.service, "Are you sure you want to delete this file?", 
					new Runnable() {
					    public void run() {
							PFile s = null;
					    	try {
					    		s = mf.getFile();
					    		s.delete();
					    	} catch (Exception e) {
								XScreenManager.doError(FolderScreen.this, SU.exceptionToString
									("There was an error deleting this file: ", e));
							} finally {
								Utilities.close(s);
							}
					    	updateScreen(true);
					    }				
				    });
		} else {
			XScreenManager.doAlert(this, Podcatcher.APP_NAME + " doesn't allow deleting this type of item");
		}
		
	}

	
	public Vector getCurrentPlayables() {
		return getCurrentPlayables(list.getSelectedItemIfPresent());
	}
}
