/*
 * Cuts a source bitmap into nine pieces: four fixed-size corners, four edges and a centre. It then
 * paints a frame of any size by drawing the corners once and tiling the edges and centre to fill
 * the space between them. The corner sizes come from the corners argument, or from padding when
 * corners is null or empty. In MediaButton that means 7 pixels on every side. A fully transparent
 * centre is dropped and is never painted.
 */
package net.belrazo.podtrapper.ui.widgets.media;

import android.graphics.Bitmap;

import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.XYEdges;
import net.rim.device.api.ui.XYRect;

public class NinePatchBitmap {
	XYEdges padding = new XYEdges();
	XYEdges corners = new XYEdges();
	Bitmap tl, t, tr, l, c, r, bl, b, br;
	
	public NinePatchBitmap(XYEdges padding, XYEdges corners, Bitmap b) {
		this.padding.set(padding.top, padding.right, padding.bottom, padding.left);
		if (corners == null || corners.isEmpty()) {
			this.corners.set(padding.top, padding.right, padding.bottom, padding.left);
		} else {
			this.corners.set(corners.top, corners.right, corners.bottom, corners.left);
		}
		generateBitmaps(b);
	}
	
	public void paint(Graphics g, XYRect r) {
		int x1 = 0;
		int y1 = 0;
		// Right and bottom pieces are anchored against the far edges. With width 60 and right
		// corner 7, x2 = 53 and midScaleW = 46.
		int x2 = r.width-corners.right;
		int y2 = r.height-corners.bottom;
		
		int midScaleW = r.width - (corners.left + corners.right);
		int midScaleH = r.height - (corners.top + corners.bottom);

		
		if (tl != null) {
			g.drawBitmap(x1, y1, corners.left, corners.top, tl, 0, 0);
		}
		if (bl != null) {
			g.drawBitmap(x1, y2, corners.left, corners.bottom, bl, 0, 0);
		}
		if (tr != null) {
			g.drawBitmap(x2, y1, corners.right, corners.top, tr, 0, 0);
		}
		if (br != null) {
			g.drawBitmap(x2, y2, corners.right, corners.bottom, br, 0, 0);
		}
		if (l != null) {
			fillRegion(x1, corners.top, corners.left, l.getHeight(), corners.left, midScaleH, l, g);
		}
		if (this.r != null) {
			fillRegion(x2, corners.top, corners.right, this.r.getHeight(), corners.right, midScaleH, this.r, g);
		}
		if (t != null) {
			fillRegion(corners.left, y1, t.getWidth(), corners.top, midScaleW, corners.top, t, g);
		}
		if (b != null) {
			fillRegion(corners.left, y2, b.getWidth(), corners.bottom, midScaleW, corners.bottom, b, g);
		}
		if (c != null) {
			fillRegion(corners.left, corners.top, c.getWidth(), c.getHeight(), midScaleW, midScaleH, c, g);
		}
	}
	
	/**
	 * The source must be larger than the sum of the two corner sizes in each direction. Otherwise
	 * the middle width or height is 0 or less, and createBitmap throws an
	 * IllegalArgumentException.
	 */
	private void generateBitmaps(Bitmap b) {
		int height = b.getHeight();
		int width = b.getWidth();
		// The buffer is sized to the whole source, so it can hold the pixels of any piece,
		// including the centre checked by isAllAlpha.
		int[] rgbData = new int[height*width];
		
		int x1, y1, x2, y2;
		int midLength, midHeight;
		
		x1 = 0;
		y1 = 0;
		x2 = width-corners.right;
		y2 = height-corners.bottom;		
		

		tl = cloneBitmapPiece(b, x1, y1, corners.left, corners.top, rgbData);
		tr = cloneBitmapPiece(b, x2, y1, corners.right, corners.top, rgbData);
		bl = cloneBitmapPiece(b, x1, y2, corners.left, corners.bottom, rgbData);
		br = cloneBitmapPiece(b, x2, y2, corners.right, corners.bottom, rgbData);

		
		midLength = width - (corners.left + corners.right);
		midHeight = height - (corners.top + corners.bottom);
		
		t = cloneBitmapPiece(b, corners.left, y1, midLength, corners.top, rgbData);
		l = cloneBitmapPiece(b, x1, corners.top, corners.left, midHeight, rgbData);
		this.b = cloneBitmapPiece(b, corners.left, y2, midLength, corners.bottom, rgbData);
		r = cloneBitmapPiece(b, x2, corners.top, corners.right, midHeight, rgbData);

		c = cloneBitmapPiece(b, corners.left, corners.top, midLength, midHeight, rgbData);		
		if (isAllAlpha(c, rgbData)) {
			c = null;
		}
	}
	
	/**
	 * Tiles the piece column by column. The inner loop fills downward and clips the last tile with
	 * min. Then y and the height reset and x moves one tile right. With a destination width of 46
	 * and a tile width of 6, this draws seven full columns and one 4-pixel column.
	 */
	public static void fillRegion(int x, int y, int srcWidth, int srcHeight, int dstWidth, int dstHeight, Bitmap b, Graphics g) {
		int startY = y;
		int startH = dstHeight;
		int w, h;

		while (dstWidth > 0) {
			w = Math.min(dstWidth, srcWidth);
			while (dstHeight > 0) {
				h = Math.min(dstHeight, srcHeight);
				g.drawBitmap(x, y, w, h, b, 0, 0);
				y += h;
				dstHeight -= h;
			}
			dstHeight = startH;
			y = startY;
			x += w;
			dstWidth -= w;
		}
	}	
	
	public static Bitmap cloneBitmapPiece(Bitmap src, int x, int y, int width, int height, int[] pixels) {
		Bitmap b = Bitmap.createBitmap(src, x, y, width, height);
		return b;
	}
	
	/**
	 * Reads the bitmap's pixels with a row stride equal to its width. It returns false at the
	 * first pixel whose alpha byte is non-zero, and true only if every pixel is fully transparent.
	 * The pixels array must hold at least width × height entries.
	 */
	public static boolean isAllAlpha(Bitmap b, int[] pixels) {
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int len = b.getWidth() * b.getHeight();
		for (int i = 0; i<len; i++) {
			if ((pixels[i] & 0xFF000000) != 0) {
				return false;
			}
		}
		return true;
	}
}
