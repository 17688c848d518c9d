/*
 * Refreshes a screen once: it starts the screen's update in a new thread, clears its needs-update
 * flag, then drops the reference so any later run does nothing.
 */
package net.belrazo.podtrapper.ui.foreground;

import net.belrazo.podtrapper.screens.MenuParentScreen;

public class ScreenUpdater implements Runnable {

	private MenuParentScreen screen;

	public ScreenUpdater(MenuParentScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		if (screen != null) {
			screen.updateInNewThread();
			screen.setNeedsUpdate(false);
		}
		screen = null;
	}
}
