/*
 * STAND-IN for the licence library and its licence server, which are not part of this build. The
 * stand-in server always refuses, at once.
 */
package com.brarivia.android.lic;

public class AIEFAZ {
	private final byte[] salt;
	private final String applicationId;
	private final String deviceId;

	public AIEFAZ(byte[] salt, String applicationId, String deviceId) {
		this.salt = salt == null ? new byte[0] : (byte[]) salt.clone();
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
