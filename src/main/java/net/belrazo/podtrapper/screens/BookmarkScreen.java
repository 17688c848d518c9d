package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Bookmark;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;

/**
 * Lists the service's bookmarks. A bookmark can be opened in playback at its stored position, or
 * deleted after confirmation.
 */
public class BookmarkScreen extends net.belrazo.podtrapper.screens.ListScreen implements
		DeletableScreen, UpdatableScreen, AdapterView.OnItemClickListener {

	private PodcatcherService service;

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, BookmarkScreen.class);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectToService();
	}

	@Override
	protected void onServiceConnected(final PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		setTitle("Bookmarks");
		// The list is loaded only once the service exists, because update() reads from it.
		updateInNewThread();
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "bookmarks"));

	}

	@Override
	protected void onContextMenu(Object object, PtMenu menu) {
		super.onContextMenu(object, menu);
		// View is offered for any row. Delete is offered only when the row object is a Bookmark.
		menu.add(getViewItem("View Bookmark", object));
		if (object instanceof Bookmark)
			menu.add(getDeleteBookmarkItem((Bookmark) object));
	}

	@Override
	protected void update() {
		Bookmark pushOnScreen = (Bookmark) getSelectedItemIfPresent();
		// Every element must be an EnhancedItemContainer, or the cast fails.
		Vector bookmarks = service.getPodcastManager().getBookmarks();
		Vector listElements = new Vector();

		for (int i = 0; i < bookmarks.size(); i++) {
			EnhancedItemContainer current = (EnhancedItemContainer) bookmarks
					.elementAt(i);
			listElements.addElement(current.getEnhancedListElement());
		}
		setElements(listElements);
	}

	public void viewItem(Object object) {
		if (object instanceof Bookmark) {
			Bookmark bookmark = (Bookmark) object;
			Playable playable = bookmark.getPlayable();
			// Seeking happens before the playback screen opens, so play starts at the bookmark. A
			// null playable (its item is gone) opens nothing; the row already says so.
			if (playable != null) {
				playable.seekTo(bookmark.getPosition());
				startActivity(PlaybackScreen.createIntent(this, playable));
			}
		}
	}

	private ObjectMenuItem getDeleteBookmarkItem(Bookmark bookmark) {
		return new ObjectMenuItem("Delete Bookmark", (short) 500, 20, bookmark) {
			public void myRun() {
				doDelete(false, getObject());
			}
		};
	}

	public void doDelete(boolean speedDelete) {
		// Acts on the current selection. If nothing is selected, or it is not a Bookmark, nothing
		// happens.
		doDelete(speedDelete, getSelectedItemIfPresent());
	}

	public void doDelete(boolean speedDelete, Object object) {
		if (object instanceof Bookmark) {
			final Bookmark bookmark = (Bookmark) object;
			PodcatcherOS
					.askAboutDelete(this, service, "Are you sure you want to delete this bookmark?",
							new Runnable() {
								public void run() {
									// This runs only after the user confirms. The list is then
									// reloaded off the UI thread.
									service.getPodcastManager().deleteBookmark(bookmark);
									updateInNewThread();
								}
							});
		}

	}

	protected void onItemClick(Object obj, EnhancedItemWrapper clicked) {
		viewItem(obj);
	}
}
