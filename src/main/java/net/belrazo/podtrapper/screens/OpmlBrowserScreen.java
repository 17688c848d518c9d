/*
 * Lets the user walk an OPML category tree in a list screen, starting from the root category
 * passed in the intent. Each update lists the entries of the current category. Choosing a category
 * makes it current and refreshes the list, while choosing a podcast opens its detail screen.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlCategory;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlObject;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlPodcast;

public class OpmlBrowserScreen extends ListScreen implements UpdatableScreen {

    
private OpmlCategory rootCat, currentCat;

public static Intent createIntent(Context context, OpmlCategory root) {
	Intent i = new Intent().setClass(context, OpmlBrowserScreen.class);
	i.putExtra("root", root);
	return i;
}


protected void onCreate(Bundle b) {
	// Set before super.onCreate, because the superclass connects to the service and the update
	// that follows reads currentCat.
	currentCat = rootCat = (OpmlReaderSAX.OpmlCategory) getIntent().getParcelableExtra("root");

	super.onCreate(b);

	connectToService();

	setTitle("Podcast Browser");
}

@Override
protected void onServiceConnected(PodcatcherService service) {
	super.onServiceConnected(service);
}

@Override
protected void onCreateMenu(PtMenu menu) {
	super.onCreateMenu(menu);
	menu.add(new HelpMenuItem(this, "opml_browser"));
}

@Override
protected void onContextMenu(Object o, PtMenu menu) {
	super.onContextMenu(o, menu);
}

@Override
protected void update() {
	Vector newList = new Vector();

	getSelectedIfPresent();

	// Entries are turned into list elements in order. They may be categories or podcasts, since
	// viewItem handles both.
	Vector items = currentCat.getPodcasts();
	int size = items.size();
	OpmlObject newE;
	for(int i = 0; i < size; ++i) {
		newE = (OpmlReaderSAX.OpmlObject) items.elementAt(i);
		newList.addElement(newE.getEnhancedListElement());
	}

	setElements(newList);
}

private OpmlObject getSelectedIfPresent() {
	return ((OpmlObject)list.getSelectedItemIfPresent());
}

@Override
public void doDelete(boolean alt) {
}

@Override
protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
	viewItem(obj);
}

@Override
protected void viewItem(Object current) {
	// Descending only replaces currentCat and keeps no history. Objects of any other type are
	// ignored.
	if(current instanceof OpmlCategory) {
		currentCat = (OpmlCategory)current;
		updateScreen(true);
	} else if(current instanceof OpmlPodcast) {
		startActivity(OpmlPodcastScreen.createIntent(this, (OpmlPodcast)current));			
	}
}
}
