package net.rim.device.api.system;

import android.os.Build;

/**
 * Static facts about the device, read from android.os.Build.
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	/** The model name, e.g. "Pixel 7". */
	public static String getDeviceName() {
		return Build.MODEL;
	}

	/** The Android release (e.g. "14"); falls back to the SDK level, so it is never null. */
	public static String getPlatformVersion() {
		String release = Build.VERSION.RELEASE;
		return (release != null) ? release : String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	/** True on an emulator or under Robolectric, judged by the build's fingerprint and hardware. */
	public static boolean isSimulator() {
		String fp = String.valueOf(Build.FINGERPRINT);
		String hw = String.valueOf(Build.HARDWARE);
		return fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("robolectric")
				|| hw.equals("goldfish") || hw.equals("ranchu") || hw.equals("robolectric");
	}

	/**
	 * Android phones have no holster sensor, so this is always false; the locked state is asked
	 * separately (DeviceUtil.isLocked).
	 */
	public static boolean isInHolster() {
		return false;
	}
}
