package net.belrazo.podtrapper.app;

import android.app.Notification;
import android.app.Service;

/**
 * Base service that puts itself in the foreground, with a notification, while media plays.
 */
public abstract class CompatService extends Service {

	/**
	 * Shows the notification under the given id and keeps the service running in the foreground.
	 */
	public void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	/**
	 * Leaves the foreground and removes the notification. The id is the one passed to
	 * startForegroundCompat; only one foreground notification is ever shown.
	 */
	public void stopForegroundCompat(int id) {
		stopForeground(true);
	}
}
