/*
 * Base for custom-drawn list rows: subclasses supply a row height and paint through a Graphics
 * wrapper. onDraw builds a new Graphics only when the Canvas changes, resets colour and alpha,
 * then draws at the origin across the full width. The final onMeasure takes its width from the
 * spec, defaulting to screen width, and its height from getRowHeight.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.Graphics;

public abstract class PtListFieldItem extends View {

	private Canvas canvas;
	private Graphics graphics;
	
	public PtListFieldItem(Context context) {
		super(context);
	}
	
	public abstract int getRowHeight();	
	public abstract void draw(Graphics g, int index, int y, int width);
	public abstract Object getItem();
	
	public void ptInvalidate() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The wrapper is cached for a given Canvas and rebuilt when a different one arrives.
		if (this.canvas != canvas) {
			this.canvas = canvas;
			this.graphics = new Graphics(canvas);
		}
		// Colour and alpha are reset so that state left by the previous draw does not carry over
		// into this one.
		graphics.setColor(0xffffff);
		graphics.setGlobalAlpha(255);
		draw(graphics, 0, 0, getWidth());
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = XScreenManager.getConstraints(widthMeasureSpec, XScreenManager.getScreenWidth(getContext()));
		int height = XScreenManager.getConstraints(
				heightMeasureSpec, getRowHeight());
		setMeasuredDimension(width, height);
	}
}
