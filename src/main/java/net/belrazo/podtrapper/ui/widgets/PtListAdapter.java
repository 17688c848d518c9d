/*
 * Base ListAdapter for list fields: subclasses supply the data and build PtListFieldItem rows. The
 * final getView passes an old view on for reuse only if it is a PtListFieldItem. Observers are
 * kept in an array through ListenerUtilities, and the two notify methods call each one in turn.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import net.rim.device.api.util.ListenerUtilities;

public abstract class PtListAdapter implements ListAdapter {

	private Object[] observers;
	
	public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract long getItemId(int position);

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int pos) {
		return true;
	}

	/**
	 * The parent ViewGroup must implement FieldWrapper, for example PtListField, or this cast
	 * fails with ClassCastException.
	 */
	public final View getView(int position, View oldView, ViewGroup listField) {
		return oldView instanceof PtListFieldItem ? 
				getView(position, (PtListFieldItem) oldView, (FieldWrapper) listField) :
				getView(position, null, (FieldWrapper) listField);
	}
	
	public abstract PtListFieldItem getView(int position, PtListFieldItem oldView, FieldWrapper listField);

	/**
	 * With one view type, Android requires getItemViewType to return 0 for every position.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public abstract boolean hasStableIds();

	public abstract boolean isEmpty();

	public abstract int getItemViewType(int position);

	public void registerDataSetObserver(DataSetObserver arg0) {
		observers = ListenerUtilities.fastAddListener(observers, arg0);
	}

	public void unregisterDataSetObserver(DataSetObserver arg0) {
		observers = ListenerUtilities.removeListener(observers, arg0);
	}
	
	protected final void notifyChange() {
		// The array is read once, and null means no observer has registered.
		Object[] objs = observers;
		int num = objs == null ? 0 : objs.length;
		for (int i = 0; i < num; i++) {
			((DataSetObserver) objs[i]).onChanged();
		}
	}
	
	protected final void notifyInvalid() {
		Object[] objs = observers;
		int num = objs == null ? 0 : objs.length;
		for (int i = 0; i < num; i++) {
			((DataSetObserver) objs[i]).onInvalidated();
		}
	}
}
