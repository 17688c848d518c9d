/*
 * ListView field tied to a StandardPtScreen, showing an "** Empty **" view when the adapter has no
 * rows. indexOf does a linear equals search over the adapter. setSelection is handed to
 * XScreenManager.runInEventThread rather than applied directly. getViewAt looks up visible child
 * views, not adapter positions.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import net.belrazo.podtrapper.screens.StandardPtScreen;
import net.belrazo.xui.XScreenManager;

public class PtListField extends ListView implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	private StandardPtScreen context;
	
	public PtListField(StandardPtScreen context) {
		super(context);
		this.context = context;
		setEmptyView(new PtTextField(context, "** Empty **"));
	}

	public Object getSelectedItemIfPresent() {
		return getSelectedItem();
	}

	public int getCheckedItemPositionIfPresent() {
		return getCheckedItemPosition();
	}

	public int getSize() {
		return getCount();
	}

	/**
	 * Returns the first match, so for items [a, b, a], indexOf(a) gives 0; null or no match gives
	 * -1.
	 */
	public int indexOf(Object o) {
		if (o != null) {
			Adapter a = getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				if (o.equals(a.getItem(i))) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	@Override
	public void setSelection(final int selection) {
		XScreenManager.runInEventThread(getContext(), new Runnable() {
			public void run() {
				PtListField.super.setSelection(selection);
			}
		});
	}

	public void redraw() {
		postInvalidate();
	}

	/**
	 * ListView children are only the rows on screen, so this is a child index, not an adapter
	 * position. The child is assumed to be a PtListFieldItem.
	 */
	public PtListFieldItem getViewAt(int indexOf) {
		return (indexOf >= 0 && indexOf < getChildCount()) ? 
				(PtListFieldItem) getChildAt(indexOf) : null;
	}
}
