/*
 * Shows the service's recycle bin and lets the user view or restore an episode from it. update
 * reads every item in the bin, skips null entries and replaces the list. It does nothing while
 * service is still null. Restoring calls undelete on the episode and then rebuilds the list on a
 * new thread. Both doDelete overloads do nothing.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;

public class RecycleBinScreen extends ListScreen implements DeletableScreen, UpdatableScreen,
		AdapterView.OnItemClickListener {
	private PodcatcherService service;

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, RecycleBinScreen.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectToService();
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		setTitle("Recycle Bin");
		updateInNewThread();
	}

	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "recyclebin"));
	}

	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
		// The view item is added for any object, but Restore is offered only for episodes.
		menu.add(getViewItem("View Episode", o));
		if (o instanceof Episode) {
			menu.add(getUndeleteItem((Episode) o));
		}
	}

	protected void update() {
		// update can run before onServiceConnected has set service, and then the list is left
		// unchanged.
		if (service != null) {
			Vector items = service.getRecycleBin().getAll();
			Vector newItems = new Vector();
			for (int i = 0; i < items.size(); i++) {
				EnhancedItemContainer eic = (EnhancedItemContainer) items.elementAt(i);
				if (eic != null) {
					newItems.addElement(eic.getEnhancedListElement());
				}
			}
			setElements(newItems);
		}
	}

	public void doDelete(boolean alt) {
	}

	public void doDelete(boolean alt, Object o) {
	}

	public void viewItem(Object o) {
		if (o instanceof Episode) {
			startActivity(PlaybackScreen.createIntent(this, (Episode) o));
		}
	}

	private ObjectMenuItem getUndeleteItem(Episode e) {
		return new ObjectMenuItem("Restore Episode", (short) 200, 20, e) {
			public void myRun() {
				undelete(getObject());
			}
		};
	}

	/**
	 * Non-episode objects are ignored and do not trigger a refresh.
	 */
	public void undelete(Object o) {
		if (o instanceof Episode) {
			((Episode) o).undelete();
			updateInNewThread();
		}
	}
	
	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
	    viewItem(obj);
    }
}
