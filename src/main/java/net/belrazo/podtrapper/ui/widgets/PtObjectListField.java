/*
 * Shows arbitrary objects as one-line text rows. ObjAdapter hands each stored element to an
 * ObjectListItem, which displays the element's toString and reports a row height measured once and
 * shared by all rows. add, remove and removeAll edit the adapter's elements directly.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.screens.StandardPtScreen;
import net.belrazo.podtrapper.ui.PtVecListAdapter;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;
import net.rim.device.api.ui.Graphics;

public class PtObjectListField extends PtListField implements FieldWrapper {
	/**
	 * Created during field initialization, so it already exists when the constructor attaches it
	 * with setAdapter.
	 */
	private PtVecListAdapter adapter = new ObjAdapter(); 
	@Override
	public View getRealField() {
		return this;
	}

	public PtObjectListField(StandardPtScreen context) {
		super(context);
		setAdapter(adapter);
	}
	
	public void add(Object element) {
		adapter.addElement(element);
	}
	
	public void remove(int idx) {
		adapter.remove(idx);
	}

	public void removeAll() {
		adapter.removeAllElements();
	}
	
	private static class ObjAdapter extends PtVecListAdapter {
		@Override
		public Object getItem(int position, Object o) {
			return o;
		}

		@Override
		public PtListFieldItem getView(int position, PtListFieldItem oldView, FieldWrapper listField, Object o) {
			// A recycled ObjectListItem is rebound through setObject, which returns the same item;
			// any other old view is replaced by a new item.
			return (oldView instanceof ObjectListItem) ?
					((ObjectListItem) oldView).setObject(o) : new ObjectListItem(listField.getRealField().getContext(), o);
		}
	}

	public static class ObjectListItem extends PtListFieldItem {
		private static TextPaint textPaint = new TextPaint();
		private static int height = -1;
		private static int textHeight = -1;

		private String title;
		private Object o;

		public ObjectListItem(Context context, Object o) {
			super(context);
			setObject(o);
		}

		public ObjectListItem setObject(Object o) {
			this.o = o;
			// A null element is shown as SU.NULL rather than causing a toString call on null.
			title = (o == null) ? SU.NULL : o.toString();
			return this;
		}

		@Override
		public void draw(Graphics graphics, int index, int y, int width) {
			// Centers the text vertically: a 48-pixel row with 10-pixel text gives pad (48 - 10)
			// >> 1 = 19. textHeight is filled by the getRowHeight call just above.
			int height = getRowHeight();
			int fHeight = textHeight;
			int pad = (height - fHeight) >> 1;

			graphics.setColor(0xffffff);
			graphics.drawText(title, 2, pad);
		}

		@Override
		public Object getItem() {
			return o;
		}

		@Override
		public int getRowHeight() {
			// height and textHeight are static, so the first item to measure sets them for every
			// row. Example: 10-pixel text and a 48-pixel minimum clickable size give max(12, 48) =
			// 48.
			if (height == -1) {
				Rect bounds = new Rect();
				textPaint.getTextBounds(SU.M, 0, 1, bounds);
				textHeight = bounds.height();
				// The item's context must be an AndroidScreen for this cast to succeed.
				height = Math.max(textHeight + 2, DeviceUtil.getMinClickableSize((AndroidScreen) getContext()));
			}
			return height;
		}
	}
}
