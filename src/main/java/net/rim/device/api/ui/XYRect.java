package net.rim.device.api.ui;

/**
 * Represents a rectangle.
 */
public class XYRect {
	/** X of the top-left */
	public int x;

	/** Y of the top-left */
	public int y;

	/** Width of the rectangle */
	public int width;

	/** Height of the rectangle */
	public int height;
}
