/*
 * A vertical LinearLayout that holds FieldWrapper children by adding and removing the Android view
 * each one returns from getRealField. It can also follow the focus chain down to the deepest
 * focused FieldWrapper.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class VerticalManager extends LinearLayout implements FieldWrapper {
	
	public VerticalManager(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	
	public View getRealField() {
		return this;
	}

	
	public void add(FieldWrapper child) {
		addView(child.getRealField());
	}
	public void delete(FieldWrapper child) {
		removeView(child.getRealField());		
	}
	/**
	 * The cast throws ClassCastException if the child at this index is a plain view that does not
	 * implement FieldWrapper.
	 */
	public FieldWrapper getFieldAt(int index) {
		return (FieldWrapper) getChildAt(index);
	}
	public int getFieldCount() {
		return getChildCount();
	}
	
	/**
	 * The loop steps down through focused children while each one is both a FieldWrapper and a
	 * ViewGroup. It returns the last focused view if that view is a FieldWrapper, and otherwise
	 * the deepest FieldWrapper group it passed. For example, with this → VerticalManager A → plain
	 * EditText, the result is A. It returns null when nothing here has focus.
	 */
	public FieldWrapper getLeafFocusField() {
		FieldWrapper curLeaf = null;
		View focused = getFocusedChild();

		while (focused instanceof FieldWrapper && focused instanceof ViewGroup) {
			curLeaf = (FieldWrapper)focused;
			focused = ((ViewGroup)focused).getFocusedChild();
		}
		return focused instanceof FieldWrapper ? (FieldWrapper)focused : curLeaf;
	}

	public void insert(FieldWrapper child, int index) {
		addView(child.getRealField(), index);
	}
	
	/**
	 * The second argument goes to removeViews as the number of views to remove, not as an end
	 * index.
	 */
	public void deleteRange(int start, int index) {
		super.removeViews(start, index);
	}
	
	public void add(FieldWrapper child, ViewGroup.LayoutParams params) {
		super.addView(child.getRealField(), params);
	}

}
