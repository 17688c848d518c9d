/*
 * List row view backed by an EnhancedItemBase. Drawing, row height and the row's object are
 * delegated to the item. The wrapper listens to the item so that a change to it repaints the row.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;

import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemListener;
import net.rim.device.api.ui.Graphics;

public class EnhancedItemWrapper extends PtListFieldItem implements FieldWrapper, EnhancedItemListener {
	
	public EnhancedItemWrapper(Context context, EnhancedItemBase item) {
		super(context);
		setItem(item);
	}
	
	@Override
	public void draw(Graphics graphics, int index, int y, int width) {
		// The item takes its arguments in a different order, with y and width before index.
		item.draw(graphics, y, width, index);
	}

	public Object getItem() {
		return item.getObject();
	}

	public int getRowHeight() {
		return item.getRowHeight();
	}

	private EnhancedItemBase item;

	/**
	 * Unhooks from the previous item first, so a reused row stops repainting for an item it no
	 * longer shows. Returns this for chaining.
	 */
	public EnhancedItemWrapper setItem(EnhancedItemBase item) {
		if (this.item != null) {
			this.item.removeListener(this);
		}
		this.item = item;
		this.item.addListener(this);
		return this;
	}

	public EnhancedItemBase getEnhancedItem() {
		return item;
	}

	public View getRealField() {
		return this;
	}

	public void enhancedItemChanged(EnhancedItemBase item) {
		// The identity check ignores notices from any item other than the one currently wrapped.
		// postInvalidate allows this to be called from a thread other than the UI thread.
		if (this.item == item) {
			postInvalidate();
		}
	}

	public int getTopBottomPadding() {
		return getPaddingBottom() + getPaddingTop();
	}
}
