package net.rim.device.api.ui;

/**
 * Key code helpers.
 */
public final class Keypad {

	private Keypad() {
	}

	/**
	 * Returns the key of a key code. The key codes passed here are Android's KeyEvent codes,
	 * which already name the key, so the code is returned as it is.
	 */
	public static int key(int keycode) {
		return keycode;
	}
}
