/*
 * Base for list rows: holds the backing object (plus an optional weak reference to another), loads
 * three fonts from the font manager, caches the row height and notifies listeners. redraw fires
 * enhancedItemChanged on each registered EnhancedItemListener through WeakListenerUtilities, which
 * keeps them in a WeakReference array.
 */
package net.belrazo.podtrapper.ui;

import java.lang.ref.WeakReference;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.util.WeakListenerUtilities;
import net.belrazo.xui.BitmapWrapper;
import net.rim.device.api.ui.Font;
import net.rim.device.api.ui.Graphics;

public abstract class EnhancedItemBase {
	
	/**
	 * Used three times in the row height and as the left margin by subclasses.
	 */
	protected final static int padding = 10;
	
	public Font fa, fb, fc;
	private WeakReference[] listeners;
	protected int rowHeight;
	protected WeakReference weakObj;
	protected Object object;
	/**
	 * Adapter used by redraw: casts each listener and passes it this item.
	 */
	private final WeakListenerUtilities.WeakListenerEventGun eventGun = new WeakListenerUtilities.WeakListenerEventGun() {
		public void fireEvent(Object listenerObject) {
			((EnhancedItemListener) listenerObject).enhancedItemChanged(EnhancedItemBase.this);
		}
	};
	
	public final Object getObject() {
		return object;
	}
	
	public final Object getWeakObject() {
		// Null when never set or when the referent has been collected.
		return weakObj != null ? weakObj.get() : null;
	}
	
	public final void setWeakObject(Object o) {
		weakObj = new WeakReference(o);
	}
	
	public EnhancedItemBase(Object object) {
		this.object = object;
		loadFonts();
	}
	
	/**
	 * Only fills fonts that are still null, so calling it again changes nothing once all three are
	 * set.
	 */
	protected void loadFonts() {
		if (fa == null) fa = PodcatcherService.getFontManager().getFont(3);
		if (fb == null) fb = PodcatcherService.getFontManager().getFont(4);
		if (fc == null) fc = PodcatcherService.getFontManager().getFont(5);
	}

	public EnhancedItemBase() {
		this(null);
	}

	public void addListener(EnhancedItemListener l) {
		listeners = WeakListenerUtilities.addListener(listeners, l);
	}

	public void removeListener(EnhancedItemListener l) {
		listeners = WeakListenerUtilities.removeListener(listeners, l);
	}

	public void redraw() {
		WeakListenerUtilities.fireEvent(listeners, eventGun);
	}
	
	/**
	 * Computed on the first call and then cached, with 0 meaning not yet computed: three paddings
	 * plus the three font heights, e.g. 30 + 16 + 14 + 12 = 72.
	 */
	public int getRowHeight() {
		if (rowHeight == 0) {
			if (fa == null) loadFonts();
			rowHeight = padding + padding + padding + fa.getHeight() + fb.getHeight() + fc.getHeight();
		}
		return rowHeight;
	}

	/**
	 * Draws the whole bitmap at (x, y); a null wrapper draws nothing.
	 */
	public void drawBitmap(Graphics g, BitmapWrapper b, int x, int y) {
		if (b != null) {
			g.drawBitmap(x, y, b.getWidth(), b.getHeight(), b.getBitmap(), 0, 0);
		}
	}
	
	public abstract void draw(Graphics graphics, int y, int width, int index);
	
	public abstract String getTitle();
}
