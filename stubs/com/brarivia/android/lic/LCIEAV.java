/*
 * STAND-IN for the licence library and its licence server, which are not part of this build. The
 * stand-in server always refuses, at once.
 */
package com.brarivia.android.lic;

import android.content.Context;

/** ca refuses at once, on the calling thread. */
public class LCIEAV {
	private final Context context;
	private final MyPolicy policy;
	private final String key;
	private final UserV userV;

	public LCIEAV(Context context, MyPolicy policy, String key, UserV userV) {
		this.context = context;
		this.policy = policy;
		this.key = key;
		this.userV = userV;
	}

	public void ca(ERZ2 callback) {
		callback.N();
	}
}
