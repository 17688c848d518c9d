/*
 * STAND-IN for the licence library and its licence server, which are not part of this build. The
 * stand-in server always refuses, at once.
 */
package com.brarivia.android.lic;

public interface ERZ2 {
	void G();

	void N();

	void X(U errorCode);

	public static final class U {
		private final int code;

		public U(int code) {
			this.code = code;
		}

		public String toString() {
			return "U" + code;
		}
	}
}
