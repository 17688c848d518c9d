/*
 * STAND-IN: the third-party speed-player app (and the library that binds to it) is absent on these
 * machines. This class keeps its place in AbstractMediaPlayer.createPlayer: it cannot be built
 * unless that app is installed, so createPlayer falls back to AndroidMediaPlayer.
 */
package net.belrazo.podtrapper.player;

import android.content.Context;

import net.belrazo.podtrapper.test.Log;

/**
 * Stand-in for the player backed by the third-party speed-player app. Without the app the
 * constructor throws; with it, playback runs through the stock player and speed stays
 * unavailable, because the binding to the app is not part of this build.
 */
public class AocateMediaPlayerDirect extends AndroidMediaPlayer {

	public AocateMediaPlayerDirect(Log log, Context context) {
		super(requireApp(log, context));
	}

	/**
	 * Throws before the stock player is created when the speed-player app is missing.
	 */
	private static Log requireApp(Log log, Context context) {
		if (!isAvailable(context)) {
			throw new IllegalStateException("The speed-player app " + AocateMediaPlayer.PACKAGE_NAME
					+ " is not installed");
		}
		return log;
	}

	/**
	 * False unless the speed-player app is installed.
	 */
	public static boolean isAvailable(Context context) {
		return AocateMediaPlayer.isAvailable(context);
	}

	public static boolean supportedMimeType(String contentType) {
		return AocateMediaPlayer.supportedMimeType(contentType);
	}
}
