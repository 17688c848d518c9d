/*
 * Lists the downloads held by the service's download queue, filtered by one of three views (in
 * progress, completed, failed), and rebuilds that list whenever the queue reports a download
 * starting, ending or changing state. Nothing is shown until the service connects:
 * onServiceConnected stores it, selects the in-progress view, fills the list and only then
 * registers the screen as a queue listener, which onDestroy undoes. Options-menu items switch the
 * view or toggle the global downloads-enabled setting. Context-menu actions, the Delete key and
 * item clicks all map the chosen list entry back to its Download through objectToDownload.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.download.DownloadListener;
import net.belrazo.podtrapper.download.DownloadStakeholder;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.HttpRequest;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.PtListFieldItem;
import net.belrazo.xui.XScreenManager;

/**
 * Screen to show the download queue
 *
 */
public class DownloadScreen extends ListScreen implements DownloadListener,
		UpdatableScreen, DeletableScreen {
	
	// Shown list: 1 = in progress, 2 = completed, 4 = failed
	private int view = 0;
	
	private MyMenuItem updatePodcastsItem = new MyMenuItem("Update All Podcasts", (short) 101, 1) {
		public void myRun() {
			service.getPodcastManager().updateAllPodcasts(true);
		}
	};
	/**
	 * Each view item only sets the view number and rebuilds the list through updateScreen(true),
	 * so update() reads the new view.
	 */
	private MyMenuItem showCurrentItem = new MyMenuItem("Show In Progress", 
				(short) 140, 10) {
		public void myRun() {
			view = 1;
			updateScreen(true);
		}
	};
	
	private MyMenuItem showSucceededItem = new MyMenuItem("Show Completed", 
			(short) 140, 10) {
		public void myRun() {
			view = 2;
			updateScreen(true);
		}
	};
	
	private MyMenuItem showFailedItem = new MyMenuItem("Show Failed", 
			(short) 140, 10) {
		public void myRun() {
			view = 4;
			updateScreen(true);
		}
	};
	
	/**
	 * Disabling affects every episode and podcast, so it asks for confirmation first; enabling
	 * below applies at once.
	 */
	private MyMenuItem disableDownloads = new MyMenuItem("Disable Downloading", (short) 150, 10) {
		public void myRun() {
			XScreenManager.askYesNo(DownloadScreen.this, "Disabling downloading will affect all episodes and podcasts until it is re-enabled, continue disabling?", true, new Runnable() {
				public void run() {
					setDownloadsEnabled(false);
				}				
			});
		}
	};
	
	private MyMenuItem enableDownloads = new MyMenuItem("Enable Downloading", (short) 150, 10) {
		public void myRun() {
			setDownloadsEnabled(true);
		}
	};
		
	/**
	 * Null until onServiceConnected runs, which is why onCreateMenu and onDestroy check it before
	 * use.
	 */
	private PodcatcherService service;
	
	public static Intent createIntent(Context ctx) {
		return new Intent().setClass(ctx, DownloadScreen.class);
	}
	
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setTitle("Download Queue");
		connectToService();
	}

	protected void onServiceConnected(PodcatcherService service) {
		// Stored before anything else because update() and the menu items read the field, not the
		// parameter.
		this.service = service;
		super.onServiceConnected(service);
		view = 1;
		updateScreen(true);
		// Registered after the first fill, so later queue callbacks only refresh an already built
		// list.
		service.getDownloadQueue().registerDownloadListener(this);
	}

	protected int getTabNum() {
		return 3;
	}

	protected boolean screenNeedsTabs() {
		return true;
	}
	
    /**
     * Only one of disable or enable is offered, chosen from the current setting, and neither
     * appears before the service connects.
     */
    protected void onCreateMenu(PtMenu menu) {
    	super.onCreateMenu(menu);    
    	menu.add(updatePodcastsItem);
    	menu.add(showCurrentItem);
    	menu.add(showSucceededItem);
    	menu.add(showFailedItem);
       	if (service != null) {
    		if (service.getSettings().getDownloadsEnabled()) {
    			menu.add(disableDownloads);
    		} else {
    			menu.add(enableDownloads);
    		}
    	}
        menu.add(new HelpMenuItem(this, "downloads"));
    }
    
    protected void onContextMenu(Object o, PtMenu menu) {
    	super.onContextMenu(o, menu);
    	Download d = objectToDownload(o);
    	if (d != null) {
        	DownloadStakeholder parent = d.getStakeHolder();
        	// A playback link is offered only when the download belongs to a Playable.
        	if (parent instanceof Playable) {
        		menu.add(getShowPlaybackItem((Playable)parent));
        	}
    		menu.add(getViewLogItem(d));
    		menu.add(getOverrideMethodsItem(d));
    		// Reordering and cancelling are offered only in the in-progress view (view 1).
    		if (view == 1) {
        		menu.add(getMoveToTopItem(d));    			
        		menu.add(getCancelDownloadItem(d));
        	}
    	}
    }

	protected void onDestroy() {
		// Unregisters so the queue stops calling back into a destroyed screen.
		if (service != null)
			service.getDownloadQueue().unregisterDownloadListener(this);
		super.onDestroy();
	}
	
	/**
	 * Reuses the owner's own list element when the owner is an EnhancedItemContainer, otherwise
	 * builds a plain item titled with the URL. It returns null for a null download or when the
	 * container returns no element.
	 */
	private EnhancedItemBase getItemFromDownload(Download d) {
		EnhancedItemBase item;
		if (d == null)
			return null;
		DownloadStakeholder sh = d.getStakeHolder();
		if (sh instanceof EnhancedItemContainer) {
			EnhancedItemContainer eicSh = (EnhancedItemContainer)sh;
			item = eicSh.getEnhancedListElement();
		} else {
			EnhancedItem newItem = new EnhancedItem(d);
			newItem.setTitle(d.getUrl());
			item = newItem;
		}
		if (item != null) {
			// Attaching the download lets objectToDownload and onItemClick recover it from the
			// list entry later.
			item.setWeakObject(d);
		}
		return item;
	}
	
	protected void update() {
		update(view);
	}
	
	/**
	 * For example, view 2 titles the list "Completed Downloads" and adds no current download, view
	 * 4 gives "Failed Downloads", and any other value (1) puts the current download first under
	 * "Queued Downloads". Any exception is logged and shown as an alert, leaving the previous list
	 * in place.
	 */
	public void update(int view) {
		try {
			Vector newList = new Vector();
			String title = "Queued Downloads";
			if (view != 4) {
				if (view != 2) {
					EnhancedItemBase currentDl = getItemFromDownload(service.getDownloadQueue().getCurrentDownload());
					if (currentDl != null) {
						newList.addElement(currentDl);
					}
				} else {
					title = "Completed Downloads";
				}
			} else {
				title = "Failed Downloads";
			}
			// Remembers the view, so later update() calls from queue events repeat the same
			// filter.
			this.view = view;
			getSelectedDownloadIfPresent();
			
			Vector v = service.getDownloadQueue().getDownloadList(view, false);
			int len = v.size();
			int count = 0;
			for(int i = 0; i < len; i++) {
				Download d = (Download)v.elementAt(i);
				EnhancedItemBase eib = getItemFromDownload(d);
				// Downloads that yield no list item are left out.
				if (eib != null) {
					newList.addElement(eib);
					count++;
				}
			}
			setElements(newList);
			setTitle(title);
			list.redraw();
		} catch (Exception e) {
			service.log().log("Error updating DownloadScreen:");
			service.log().log(e);
			XScreenManager.doAlert(this, "Error updating: " + e.toString());
		}
	}
	
	private ObjectMenuItem getShowPlaybackItem(final Playable p) {
		return new ObjectMenuItem("View item", (short) 105, 10, p) {
			public void myRun() {
				startActivity(PlaybackScreen.createIntent(DownloadScreen.this, 
						(Playable)getObject()));
			}
		};
	}

	private ObjectMenuItem getViewLogItem(final Download d) {
		return new ObjectMenuItem("View log", (short) 200, 10, d) {
			public void myRun() {
				viewLog((Download)getObject());
			}
		};
	}
	
	private ObjectMenuItem getCancelDownloadItem(final Download d) {
		return new ObjectMenuItem("Cancel Download (Del)", (short) 300, 10, d) {
			public void myRun() {
				// The cancel runs only after the user confirms. The download is read again from
				// the menu item's object at that point, and a null object does nothing.
				Podcatcher.askAboutDelete(DownloadScreen.this, service, "Cancel download?", new Runnable() {
					public void run() {
						Download d = (Download)getObject();
						if (d != null)
							d.setCancelled();
					}
				
				});
			}			
		};
	}
	
	private ObjectMenuItem getOverrideMethodsItem(final Download d) {
		return new ObjectMenuItem("Override Methods", (short) 201, 10, d) {
			public void myRun() {
				final Download d = (Download)getObject();
				// Runs on the background processor, off the UI thread. After widening the allowed
				// transports, the queue rechecks its current download so it can proceed under the
				// new types.
				service.getBgProcessor().addTask(new Runnable() {
					public void run() {
						// 7: allow all transport types
						d.overrideTransportTypes(7);
						service.getDownloadQueue().checkCurrentDownload(true);
					}
				});
			}			
		};
	}
	
	private ObjectMenuItem getMoveToTopItem(final Download d) {
		return new ObjectMenuItem("Move To Top", (short) 150, 10, d) {
			public void myRun() {
				final Download d = (Download)getObject();
				if (d != null) {
					// moveToFront runs on its own thread so the menu action returns at once.
					new Thread() {
						public void run() {
							d.moveToFront();
						}
					}.start();
				}
			}			
		};
	}
	
	private void setDownloadsEnabled(boolean enabled) {
		service.getSettings().setDownloadsEnabled(enabled);
		// The queue rechecks its current download right after the setting changes, so enabling or
		// disabling takes effect without waiting for another queue event.
		service.getDownloadQueue().checkCurrentDownload(true);
	}
		
	private Download getSelectedDownloadIfPresent() {
		EnhancedItemContainer o = (EnhancedItemContainer)getSelectedItemIfPresent();
		return objectToDownload(o);
	}
	
	/**
	 * Tries in order: the object itself, the weak object of an EnhancedItemBase, the weak object
	 * of a container's list element, and the download of a Podcast or Episode. As a last step it
	 * uses the weak object of the list view at the object's index. It returns null when none of
	 * these yields a Download.
	 */
	private Download objectToDownload(Object o) {
		Download d = null;
		if (o instanceof Download)
			return (Download)o;
		if (o instanceof EnhancedItemBase) {
			Object weakObj = ((EnhancedItemBase)o).getWeakObject();
			if (weakObj instanceof Download) {
				return (Download)weakObj;				
			}
		}
		if (o instanceof EnhancedItemContainer) {
			Object weakObj =((EnhancedItemContainer)o).getEnhancedListElement().getWeakObject();
			if (weakObj instanceof Download) {
				return (Download)weakObj;						
			}				
		}			
		if (o instanceof Podcast) {
			d = ((Podcast)o).getDownload();
		} else if (o instanceof Episode) {
			d = ((Episode)o).getDownload();
		} else if (o instanceof Podcast) {
			d = ((Podcast)o).getDownload();
		}

		if (d == null) {
			PtListFieldItem listItem = list.getViewAt(list.indexOf(o));
			if (listItem instanceof EnhancedItemWrapper) {
				Object weakObj = ((EnhancedItemWrapper)listItem).getEnhancedItem().getWeakObject();					
				if (weakObj instanceof Download) {
					return (Download)weakObj;					
				}					
			}

		}
		return d;			
	}
	
	private void viewLog(Download d) {
		// A null download is ignored, and a download whose log is gone gives an alert instead of
		// the log screen.
		if (d != null) {
			Log dLog = d.getLog();
			if (dLog != null) {
				startActivity(GenericTextDisplayScreen.createIntent(this, "Download Log", dLog.toString()));					
			} else {
				XScreenManager.doAlert(this, "Download log no longer available");
			}
		}		
	}

	/**
	 * Start, end and state-change events each rebuild the list with updateScreen(false).
	 */
	public void downloadEnded(Download download) {
		updateScreen(false);
	}
	
	/**
	 * Progress events do nothing, so transfer progress never triggers a rebuild.
	 */
	public void downloadProgress(Download download) {		
	}

	public void downloadStarted(Download download) {
		updateScreen(false);
	}

	public void downloadManagerChangedState() {
		updateScreen(false);
	}

	public boolean abortDownload(Download d, String contentType, HttpRequest req) {
		// Always false: this screen never asks for a download to be aborted.
		return false;
	}
	
	/**
	 * The Delete key reuses the context menu's cancel action, including its confirmation. The alt
	 * flag is not used.
	 */
	public void doDelete(boolean alt) { 
		Download d = getSelectedDownloadIfPresent();
		if (d != null) {
			getCancelDownloadItem(d).run();
		}
	}

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
		// The wrapper's attached download is preferred. Without one, the clicked object is
		// resolved through objectToDownload.
		Object weakObj = wrapper != null ? wrapper.getEnhancedItem().getWeakObject() : null;
		if (weakObj instanceof Download) {
			viewLog((Download)weakObj);
			return;
		}
		
		Download d = objectToDownload(obj);
		if (d != null) {
			viewLog(d);
		}
	}
	
	protected void viewItem(Object o) {
		// Passes no wrapper, so the lookup always goes through objectToDownload.
		onItemClick(o, null);
	}

}
