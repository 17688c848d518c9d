package net.rim.device.api.ui;

/**
 * A width and a height.
 */
public class XYDimension {
	public int width;

	public int height;

	public XYDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
