package net.rim.device.api.system;

/**
 * Receives key events. Each method returns true when it consumed the event.
 */
public interface KeyListener {

	public boolean keyChar(char key, int status, int time);

	public boolean keyDown(int keycode, int time);

	public boolean keyRepeat(int keycode, int time);

	public boolean keyStatus(int keycode, int time);

	public boolean keyUp(int keycode, int time);
}
