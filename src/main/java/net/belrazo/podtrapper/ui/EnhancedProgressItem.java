/*
 * Row item that draws a title, a subtitle and a progress bar filled to value/max of its inner
 * width. The background and fill colours are codes that drawBar maps to a fill image and a text
 * colour. The bar's texts are drawn once over the background and again clipped to the filled part,
 * so text changes colour where the fill passes under it. Optional icons go at the top-left and a
 * separator closes the row. Layout offsets and fill images are static and set up by the first
 * instance.
 */
package net.belrazo.podtrapper.ui;

import net.belrazo.xui.BitmapWrapper;
import net.rim.device.api.ui.DrawStyle;
import net.rim.device.api.ui.Graphics;

public class EnhancedProgressItem extends EnhancedItem {
	
	private static final int quarterPadding = 2;
	private static final int halfPadding = padding / 2;
	private static final int doublePadding = padding * 2;
	private static int subTitleOffset = 0;
	private static int barOffset = 0;
	private static boolean initialized = false;

	/**
	 * Colour codes for setBgColor and setFgColor. drawBar only recognises the three *_COLOR
	 * values, and the *_FONT values are the text colours drawn over them.
	 */
	public static final int DOWNLOADED_COLOR = 0xa9a9a9;
	public static final int DOWNLOADED_HIGHLIGHT = 0xd3d3d3;
	public static final int DOWNLOADED_FONT = 0x000000;
	public static final int LISTENED_COLOR = 0x00008b;
	public static final int LISTENED_HIGHLIGHT = 0xff;
	public static final int LISTENED_FONT = 0xdddddd;
	public static final int NOT_DOWNLOADED_COLOR = -1;
	public static final int NOT_DOWNLOADED_HIGHLIGHT = -1;
	public static final int NOT_DOWNLOADED_FONT = 0xcccccc;
	private static BitmapWrapper downloadFillImage;
	private static BitmapWrapper listenedFillImage;
	
	protected int value = 0;
	protected int max = 1;
	protected int bgColor = DOWNLOADED_COLOR;
	protected int fgColor = LISTENED_COLOR;
	protected String leftText;
	protected String rightText;
	private BitmapWrapper modifierBitmap = null;
	private BitmapWrapper secondaryBitmap;
	private int transparency = 0xff;
	
    public EnhancedProgressItem(Object o) {
		super(o);
		if (!initialized) {
			initialized = true;
			getRowHeight(); // force row height init
			// With fa 16 and fb 14, the subtitle sits 18 below the title and the bar sits 18 + 14
			// + 5 = 37 below it.
			subTitleOffset = fa.getHeight() + quarterPadding;
			barOffset = subTitleOffset + fb.getHeight() + halfPadding;
			downloadFillImage = BitmapWrapper.getBitmapResource("downloaded_fill.png");
			listenedFillImage = BitmapWrapper.getBitmapResource("listened_fill.png");
		}
	}
	
	private int[] xx = new int[6];
	private int[] yy = new int[6];
	private int[] col = new int[6];
	
	public void draw(Graphics graphics, int y, int width, int index) {
		graphics.setColor(BackgroundManager.FOREGROUND);
		// Applies to everything drawn in this call; 0xff is fully opaque.
		graphics.setGlobalAlpha(transparency);
		
		// Content starts one padding below the row top.
		int drawY = y+padding;
		
		graphics.setFont(fa);
		graphics.drawText(title, padding, drawY);
		
		graphics.setFont(fb);
		graphics.drawText(subtitle, doublePadding, subTitleOffset + drawY);
		
		// A zero max is stored back as 1 so the division below cannot be by zero.
		max = max == 0 ? 1 : max;
		
		// The bar spans from padding to width - padding.
		final int realWidth = (width - doublePadding);
		final int progBarHeight = fc.getHeight();
		final int realBarOffset = barOffset + drawY;
		// The fill area is inset by one pixel on each side, so the rounded border drawn last
		// frames it.
		final int insideWidth = realWidth - 2;
		final int insideHeight = progBarHeight - 2;
		final int iX = padding + 1;
		int iY = realBarOffset + 1;
		
		// Also sets the text colour used by the first pass of texts below.
		drawBar(graphics, bgColor, iX, iY, insideWidth, insideHeight);
		
		// First text pass, in the background's text colour. The status line is centred, and the
		// left and right texts sit at the bar ends.
		graphics.setFont(fc);
		if (statusLine != null) {
			graphics.drawText(statusLine, padding, realBarOffset, DrawStyle.HCENTER, realWidth);
		}

		if (leftText != null) {
			graphics.drawText(leftText, padding + 1, realBarOffset, DrawStyle.LEFT, realWidth);
		}
		
		if (rightText != null) {
			graphics.drawText(rightText, padding, realBarOffset, DrawStyle.RIGHT, realWidth - 1);
		}
		
		// Integer scaling: insideWidth 298, value 50 and max 200 give 74 pixels, while a value of
		// 0 draws no fill.
		final int barWidth = insideWidth * value / max;
		
		if (barWidth > 0) {		
			drawBar(graphics, fgColor, iX, iY, barWidth, insideHeight);
			
			// Clips to the filled region with no translation, so the same text coordinates repaint
			// only the part over the fill, now in the fill's text colour set by drawBar.
			graphics.pushContext(iX, iY, barWidth, insideHeight, 0, 0);			
			
			if (statusLine != null) {
				graphics.drawText(statusLine, padding, realBarOffset, DrawStyle.HCENTER, realWidth);
			}
	
			if (leftText != null) {
				graphics.drawText(leftText, padding + 1, realBarOffset, DrawStyle.LEFT, realWidth);
			}
			
			if (rightText != null) {
				graphics.drawText(rightText, padding, realBarOffset, DrawStyle.RIGHT, realWidth - 1);
			}
			
			// Restores the clip before the border and icons are drawn.
			graphics.popContext();
		}
		
		// Drawn after both fills so the border stays on top.
		graphics.setColor(0xcccccc);
		graphics.drawRoundRect(padding, realBarOffset, realWidth, progBarHeight, 3, 3);
		
		if (modifierBitmap != null) {
			// The icons overlap the title area at the row top; the secondary one sits padding + 6
			// pixels in.
			drawBitmap(graphics, modifierBitmap, 2, y + 2);
		}
		
		if (secondaryBitmap != null) {
			drawBitmap(graphics, secondaryBitmap, padding + 6, y + 2);
		}
		
		graphics.setColor(BackgroundManager.LINE_COLOR);
		// Separator on the last pixel row of the item, using the cached row height.
		graphics.drawLine(0, getRowHeight() + y - 1, width - 1, getRowHeight() + y - 1);
	}
	
	/**
	 * Maps a colour code to a fill image and a text colour; the code itself is never painted.
	 * NOT_DOWNLOADED_COLOR draws no image and only sets the text colour, and any other value
	 * changes nothing, leaving the current colour in place.
	 */
	private void drawBar(Graphics g, int color, int x, int y, int width, int height) {
		BitmapWrapper b = null;
		switch (color) {
			case DOWNLOADED_COLOR:
				b = downloadFillImage;
				g.setColor(DOWNLOADED_FONT);
				break;
			case LISTENED_COLOR:
				b = listenedFillImage;
				g.setColor(LISTENED_FONT);
				break;
			case NOT_DOWNLOADED_COLOR:
				g.setColor(NOT_DOWNLOADED_FONT);
				break;
				
		}
		// Draws the image's top-left width x height region at (x, y).
		if (b != null) g.drawBitmap(x, y, width, height, b.getBitmap(), 0, 0);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getMax() {
		return max;
	}

	/**
	 * Zero is accepted here; draw replaces it with 1.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getFgColor() {
		return fgColor;
	}

	public void setFgColor(int fgColor) {
		this.fgColor = fgColor;
	}

	public String getLeftText() {
		return leftText;
	}

	public void setLeftText(String leftText) {
		this.leftText = null; this.leftText = leftText;
	}

	public String getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {
		this.rightText = null; this.rightText = rightText;
	}

	public void setModifierBitmap(BitmapWrapper modifierBitmap) {
		this.modifierBitmap = modifierBitmap;
	}

	public void setSecondaryBitmap(BitmapWrapper secondaryBitmap) {
		this.secondaryBitmap = secondaryBitmap;
	}

	/**
	 * Alpha passed to setGlobalAlpha at the start of draw.
	 */
	public void setTransparency(int tran) {
		transparency = tran;
	}
}
