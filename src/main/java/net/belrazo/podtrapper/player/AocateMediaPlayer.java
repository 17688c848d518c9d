package net.belrazo.podtrapper.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

import net.belrazo.xui.XScreenManager;

/**
 * Facts about the third-party player app that plays mp3 and ogg files at adjustable speed: which
 * content types it takes, whether it is installed, and its page in the market.
 */
public class AocateMediaPlayer {
	/**
	 * Package name of the speed-player app.
	 */
	public static final String PACKAGE_NAME = "com.aocate.presto";

	private static final String[] MIME_TYPES = {
		"audio/mpeg", "audio/mp3", "audio/mpeg3", "audio/x-mpeg", "audio/x-mp3", "audio/x-mpeg3",
		"audio/mpg", "audio/ogg", "audio/x-ogg", "application/ogg", "application/x-ogg",
		"audio/vorbis", "audio/x-vorbis"
	};

	/**
	 * True for mp3 and ogg content types. Case and parameters such as "; charset=..." are ignored;
	 * null gives false.
	 */
	public static boolean supportedMimeType(String contentType) {
		if (contentType == null) {
			return false;
		}
		int semi = contentType.indexOf(';');
		String type = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim()
				.toLowerCase(Locale.US);
		for (int i = 0; i < MIME_TYPES.length; i++) {
			if (MIME_TYPES[i].equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the PackageManager whether the speed-player app is installed.
	 */
	public static boolean isAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the speed-player app's page in the market, or says so where no market app is
	 * installed.
	 */
	public static void doMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			XScreenManager.doAlert(context, "No market app is available to show " + PACKAGE_NAME + ".");
		}
	}
}
