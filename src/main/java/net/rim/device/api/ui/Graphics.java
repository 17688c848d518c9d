/*
 * Translates BlackBerry-style drawing calls into Android Canvas operations, sending each one
 * through a single shared TextPaint. setColor reapplies the stored global alpha, and
 * setGlobalAlpha updates both the paint and the stored value. Shape methods switch the paint's
 * style only for the call and then restore it. pushContext and popContext map to Canvas save and
 * restore, so they must be called in matched pairs.
 */
package net.rim.device.api.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Graphics {
	private TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Canvas c;
	private Paint.FontMetricsInt fm = tp.getFontMetricsInt();
	private Rect bmpRect1 = new Rect();
	private Rect bmpRect2 = new Rect();
	private Rect tempRect = new Rect();
	private float vertCache[];
	/**
	 * Global alpha from 0 to 255, kept separately because setting a color on the paint replaces
	 * its alpha.
	 */
	int alpha = 255;
	private RectF tempRectF = new RectF();

	public Graphics(Canvas canvas) {
		this.c = canvas;
	}

	public void drawBitmap(int x, int y, int width, int height, Bitmap b,
			int left, int top) {
		bmpRect1.left = left;
		bmpRect1.top = top;
		// The source region runs from (left, top) to the bitmap's bottom-right corner and is
		// scaled to fill the width by height destination at (x, y).
		bmpRect1.right = b.getWidth();
		bmpRect1.bottom = b.getHeight();

		bmpRect2.left = x;
		bmpRect2.top = y;
		bmpRect2.right = x + width;
		bmpRect2.bottom = y + height;

		c.drawBitmap(b, bmpRect1, bmpRect2, tp);
	}

	public void setFont(Font fb) {
		// Only size and typeface are copied, so the Font's color is not carried over.
		tp.setTextSize(fb.getTextSize());
		tp.setTypeface(fb.getTypeface());
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		c.drawLine(x1, y1, x2, y2, tp);
	}

	public void getDrawingOffset(XYPoint offset) {
		// getClipBounds returns false when the clip is empty, and the offset then falls back to
		// (0, 0).
		if (c.getClipBounds(tempRect)) {
			offset.x = tempRect.left;
			offset.y = tempRect.top;
		} else {
			offset.x = 0;
			offset.y = 0;
		}
	}

	/**
	 * Set the foreground color used for drawing operations. The current
	 * global alpha is applied on top of it.
	 */
	public void setColor(int foreground) {
		tp.setColor(foreground);
		tp.setAlpha(alpha);
	}

	/**
	 * Sets the global alpha to be used in compositing operations.
	 */
	public void setGlobalAlpha(int transparency) {
		alpha = transparency;
		tp.setAlpha(transparency);
	}

	/**
	 * Strokes the outline of a rounded rectangle with the source color.
	 */
	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		Paint.Style curStyle = tp.getStyle();
		tp.setStyle(Paint.Style.STROKE);
		tempRectF.left = x;
		tempRectF.top = y;
		tempRectF.right = x + width;
		tempRectF.bottom = y + height;
		c.drawRoundRect(tempRectF, arcWidth, arcHeight, tp);
		tp.setStyle(curStyle);
	}

	public void drawShadedFilledPath(int[] xPts, int[] yPts, byte[] pointTypes,
			int[] colors, int[] offsets) {
		Path p = new Path();
		int numPoints = xPts.length;
		// Needs at least one point and coordinate arrays of equal length. The final lineTo closes
		// the outline back to the first point.
		p.moveTo(xPts[0], yPts[0]);
		for (int i = 0; i < numPoints; i++) {
			p.lineTo(xPts[i], yPts[i]);
		}
		p.lineTo(xPts[0], yPts[0]);

		Paint.Style curStyle = tp.getStyle();
		int curColor = tp.getColor();
		tp.setStyle(Paint.Style.FILL);
		// Not actually shaded: the path is filled with the first color only.
		tp.setColor(colors[0]);
		// setColor replaced the paint's alpha with the color's own, so the global alpha is applied
		// again.
		tp.setAlpha(alpha);

		c.drawPath(p, tp);
		tp.setStyle(curStyle);
		// The saved color carries its alpha, so restoring it brings back the earlier alpha as
		// well.
		tp.setColor(curColor);
	}

	public void drawText(String text, int x, int y) {
		// Flags 6 means left alignment, using the width from x to the canvas's right edge.
		drawText(text, x, y, 6, c.getWidth() - x);
	}

	/**
	 * Draws text with its top at the given y and the horizontal alignment
	 * given by the flags within the area starting at x with the given width.
	 */
	public static void drawText(Canvas c, String text, int x, int y, int flags, int width, TextPaint tp) {
		if (text ==  null)
			return;
		Paint.Align currentAlign = tp.getTextAlign();
		// Masks are checked from widest down: flags 6 or 7 align left, 5 aligns right and 4
		// centers. For example, flags 5 with x 10 and width 100 anchors the text's right end at
		// 110. Any other flags keep the paint's current alignment.
		if ((flags & 6) == 6) {
			tp.setTextAlign(Paint.Align.LEFT);
		} else if ((flags & 5) == 5) {
			tp.setTextAlign(Paint.Align.RIGHT);
			x+=width;
		} else if ((flags & 4) == 4) {
			tp.setTextAlign(Paint.Align.CENTER);
			x+=width >> 1;
		}
		// Ascent is negative, so subtracting it moves the baseline below y and the text's top
		// lands at y.
		c.drawText(text, x, y - tp.getFontMetricsInt().ascent, tp);
		tp.setTextAlign(currentAlign);
	}
	
	public void drawText(String text, int x, int y, int flags, int width) {
		drawText(c, text, x, y, flags, width, tp);
	}

	public void pushContext(int x, int y, int width, int height, int xOffset,
			int yOffset) {
		if (xOffset != 0 || yOffset != 0) {
			throw new RuntimeException("Don't support offsets");
		}
		c.save();
		c.clipRect(x, y, x + width, y + height);
	}

	public void popContext() {
		c.restore();
	}

	public int getGlobalAlpha() {
		return alpha;
	}

	public void fillRect(int x, int y, int width, int height) {
		Paint.Style curStyle = tp.getStyle();
		tp.setStyle(Paint.Style.FILL);

		int right = x + width;
		int bottom = y + height;
		c.drawRect(x, y, right, bottom, tp);

		tp.setStyle(curStyle);
	}

	/**
	 * Fills the specified rounded corner rectangle with the current color.
	 */
	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		Paint.Style curStyle = tp.getStyle();
		tp.setStyle(Paint.Style.FILL);

		tempRectF.left = x;
		tempRectF.top = y;
		tempRectF.right = x + width;
		tempRectF.bottom = y + height;
		c.drawRoundRect(tempRectF, arcWidth, arcHeight, tp);

		tp.setStyle(curStyle);
	}

	public void drawRect(int x, int y, int width, int height) {
		Paint.Style curStyle = tp.getStyle();
		tp.setStyle(Paint.Style.STROKE);
		c.drawRect(x, y, x + width, y + height, tp);
		tp.setStyle(curStyle);

	}
}
