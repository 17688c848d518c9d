/*
 * Base for screens that show a vector of enhanced items in a list field. Once the service
 * connects, an update is started; subclasses implement update to build the vector and pass it to
 * setElements. Clicks, the Enter key and view menu items all end in viewItem or the onItemClick
 * hooks, and the t and b keys jump to the first or last row.
 */
package net.belrazo.podtrapper.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtVecListAdapter;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtListField;
import net.belrazo.podtrapper.ui.widgets.PtListFieldItem;
import net.belrazo.xui.XScreenManager;

abstract public class ListScreen extends StandardPtScreen implements 
DeletableScreen, UpdatableScreen, AdapterView.OnItemClickListener {

	protected PtListField list;
	private EnhancedListAdapter adapter = new EnhancedListAdapter();

	
	/**
	 * Unwraps each element for item lookups. A recycled row is reused when it is already an
	 * EnhancedItemWrapper; otherwise a new one is built. Elements must be EnhancedItemBase.
	 */
	private static class EnhancedListAdapter extends PtVecListAdapter {

		public Object getItem(int position, Object o) {
			return ((EnhancedItemBase)o).getObject();
		}

		public PtListFieldItem getView(int position, PtListFieldItem oldView,
				FieldWrapper listField, Object o) {
			return oldView instanceof EnhancedItemWrapper ? ((EnhancedItemWrapper)oldView).setItem((EnhancedItemBase)o) :
				new EnhancedItemWrapper(listField.getContext(), (EnhancedItemBase) o);
		}}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		connectToService();
	}
	
	@Override
	protected synchronized FieldWrapper getContentView()
	{
		// Created once and reused; registering it here ties long presses on the list to this
		// screen's context menu.
		if(list == null) {
			list = new PtListField(this);
			list.setAdapter(adapter);
			XScreenManager.setFillParentLayoutParams(list);
			list.setOnItemClickListener(this);
			registerForContextMenu(list);
		}
		return list;
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		super.onServiceConnected(service);
		updateInNewThread();
	}

	protected final void setElements(final Vector v) {
		// The update is started from a new thread after connection, so the data swap is posted to
		// the event thread rather than done in place.
		XScreenManager.runInEventThread(this, new Runnable() {
			public void run() {
				adapter.setElements(v);				
			}});
	}
	
	protected final EnhancedItemContainer getSelectedItemIfPresent() {
		Object o = list.getSelectedItemIfPresent(); 
		
		return o instanceof EnhancedItemContainer ? ((EnhancedItemContainer)o) : null;
	}
	
	protected final int getCount() {
		return adapter.getCount();
	}
	
	protected final EnhancedItemContainer elementAt(int i) {
		// Adapter elements wrap their object, and the wrapped object is assumed to be an
		// EnhancedItemContainer; any other type throws ClassCastException.
		return ((EnhancedItemContainer)((EnhancedItemBase) adapter.elementAt(i)).getObject());
	}
	
	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
		
	}	
	/**
	 * By default the position is dropped and the call goes to the two-argument hook, which does
	 * nothing unless it is overridden.
	 */
	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper, int position) {
		onItemClick(obj, wrapper);
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Only clicks from this screen's own list are handled. The row view is taken to be the
		// EnhancedItemWrapper that the adapter builds.
		if(parent == list) {
			EnhancedItemWrapper wrapper = (EnhancedItemWrapper)view;
			onItemClick(wrapper.getItem(), wrapper, position);
		}
	}
	
	protected final int getSelectedIndexIfPresent() {
		return list.getCheckedItemPositionIfPresent();
	}

	abstract protected void update();

	public final int getListHeight() {
		return list.getHeight();
	}
	
	public final ObjectMenuItem getViewItem(String label, Object o) {
		return new ObjectMenuItem(label, (short) 100, 1, o) {
			public void myRun() {
				viewItem(getObject());
			}
		};
	}
	
	abstract protected void viewItem(Object o);
	
	public abstract void doDelete(boolean alt);
	
	protected boolean onKeyDown(int keyCode, int repeatCount, int c, boolean alt, boolean shift, KeyEvent event) {
		// Shortcuts apply only when the parent screen did not consume the key; on an empty list
		// they fall through and return false. For example, with five rows 'b' selects index 4.
		if(!super.onKeyDown(keyCode, repeatCount, c, alt, shift, event)) {
			switch(c) {
			case 't':
			case 'T':
				if(list.getSize() > 0) { 
					list.setSelection(0);
					return true;
				}
				break;
			case 'b':
			case 'B':
				if(list.getSize() > 0) {
					list.setSelection(list.getSize() - 1);
					return true;
				}
				break;
			case '\n':
			case '\r':
				EnhancedItemContainer o = getSelectedItemIfPresent();
				if(o != null) {
					viewItem(o);
					return true;
				}
				break;
			}
		}
		return false;		
	}	
}
