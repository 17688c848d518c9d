package net.rim.device.api.ui;

/**
 * Alignment flags for Graphics.drawText, with the values Graphics.drawText decodes.
 */
public interface DrawStyle {

	/** Text starts at x. */
	public static final int LEFT = 6;

	/** Text ends at x + width. */
	public static final int RIGHT = 5;

	/** Text is centered on x + width / 2. */
	public static final int HCENTER = 4;
}
