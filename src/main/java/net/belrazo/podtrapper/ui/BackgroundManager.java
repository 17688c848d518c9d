/*
 * Colour constants for item drawing, white text and a dark line colour; clear and myPaint do
 * nothing.
 */
package net.belrazo.podtrapper.ui;

import net.rim.device.api.ui.Graphics;

public class BackgroundManager {
	
	public static final int FOREGROUND = 0xffffff;
	public static final int LINE_COLOR = 0x183151;

	public static void clear(Graphics graphics) { }
	
	public static void myPaint(Graphics graphics) { }

}
