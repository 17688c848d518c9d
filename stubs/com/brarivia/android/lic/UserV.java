/*
 * STAND-IN for the licence library and its licence server, which are not part of this build. The
 * stand-in server always refuses, at once.
 */
package com.brarivia.android.lic;

public interface UserV {
	MyPolicy.LR userIsValid(String userId);
}
