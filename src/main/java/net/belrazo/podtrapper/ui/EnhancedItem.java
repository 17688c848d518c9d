/*
 * Row item that draws a title, an indented subtitle and a status line, with a separator at the
 * row's bottom. The vertical offsets are static: they are computed from the fonts of the first
 * instance built and then shared by every later instance.
 */
package net.belrazo.podtrapper.ui;

import net.rim.device.api.ui.Graphics;

public class EnhancedItem extends EnhancedItemBase {
	
	/**
	 * Set by the first constructor call; later instances reuse the offsets below.
	 */
	private static boolean initialized = false;
	private static int titleOffset = 10;
	private static int subtitleOffsetY = 0;
	private static int subtitleOffsetX = 15;
	private static int statusLineOffsetY = 0;
	private static int lineOffsetY = 0;

	protected String title;
	protected String subtitle;
	protected String statusLine;
	
	public EnhancedItem(Object o) {
		super(o);
		if (!initialized) {
			initialized = true;
			// With font heights of 16, 14 and 12, the row height is 30 + 42 = 72. That puts the
			// subtitle at 36, the status line at 72 - 14 = 58 and the separator at 71.
			subtitleOffsetY = (fa.getHeight() + 20);
			statusLineOffsetY = (getRowHeight() - (fc.getHeight() + 2));
			lineOffsetY = (getRowHeight() - 1);
		}
	}

	/**
	 * y is the top of the row; any null text is skipped.
	 */
	public void draw(Graphics graphics, int y, int width, int index) {
		graphics.setColor(BackgroundManager.FOREGROUND);
		graphics.setFont(fa);
		if (title != null) graphics.drawText(title, padding, titleOffset + y);

		graphics.setFont(fb);
		if (subtitle != null) graphics.drawText(subtitle, subtitleOffsetX, subtitleOffsetY + y);

		graphics.setFont(fc);
		if (statusLine != null) graphics.drawText(statusLine, padding, statusLineOffsetY + y);
		
		graphics.setFont(fa);
		graphics.setColor(BackgroundManager.LINE_COLOR);
		graphics.drawLine(0, lineOffsetY + y, width -1, lineOffsetY + y);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = null; this.title = title;
	}


	public String getSubtitle() {
		return subtitle;
	}


	public void setSubtitle(String subtitle) {
		this.subtitle = null; this.subtitle = subtitle;
	}


	public String getStatusLine() {
		return statusLine;
	}


	public void setStatusLine(String statusLine) {
		this.statusLine = null; this.statusLine = statusLine;
	}
}
