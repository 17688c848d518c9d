/*
 * Lists the player manager's recently played items and opens the playback screen for an item that
 * is clicked or chosen from the context menu. Once the service connects, update builds the list on
 * a new thread, turning each entry into its list element in the manager's order. Deleting does
 * nothing on this screen.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;

public class RecentlyPlayedScreen extends ListScreen implements UpdatableScreen,
		AdapterView.OnItemClickListener {
	private PodcatcherService service;

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, RecentlyPlayedScreen.class);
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
		setTitle("Recently Played");
		// Runs only after service is set, because update dereferences service without a null
		// check.
		updateInNewThread();
	}

	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "recentlyplayed"));
	}

	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
		menu.add(getViewItem("View Item", o));
	}

	protected void update() {
		Vector recentlyPlayed = service.getPlayerManager().getRecentlyPlayed();
		Vector newItems = new Vector();
		for (int i = 0; i < recentlyPlayed.size(); i++) {
			// Every entry must be an EnhancedItemContainer, otherwise the cast throws.
			EnhancedItemContainer eic = (EnhancedItemContainer) recentlyPlayed.elementAt(i);
			newItems.addElement(eic.getEnhancedListElement());
		}
		setElements(newItems);
	}

	public void doDelete(boolean alt) {
	}

	/**
	 * Objects that are not Playable are ignored, so clicking them does nothing.
	 */
	public void viewItem(Object o) {
		if (o instanceof Playable) {
			startActivity(PlaybackScreen.createIntent(this, (Playable) o));
		}
	}

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
	    viewItem(obj);
    }
}
