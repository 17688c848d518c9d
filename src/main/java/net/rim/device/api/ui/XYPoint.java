package net.rim.device.api.ui;

/**
 * A point.
 */
public class XYPoint {
	public int x;

	public int y;
}
