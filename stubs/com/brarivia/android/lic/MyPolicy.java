/*
 * STAND-IN for the licence library and its licence server, which are not part of this build. The
 * stand-in server always refuses, at once.
 */
package com.brarivia.android.lic;

import android.content.Context;

public class MyPolicy {
	public static enum LR {
		PTL
	}

	private final Context context;
	private final AIEFAZ aiefaz;

	public MyPolicy(Context context, AIEFAZ aiefaz) {
		this.context = context;
		this.aiefaz = aiefaz;
	}
}
