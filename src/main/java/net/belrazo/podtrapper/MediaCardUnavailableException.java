/*
 * Subtype of the RIM FileNotFoundException with only the two usual constructors, so handlers for
 * the parent type also catch it.
 */
package net.belrazo.podtrapper;

import net.rim.device.api.io.FileNotFoundException;

public class MediaCardUnavailableException extends FileNotFoundException {

	public MediaCardUnavailableException() {
		super();
	}

	public MediaCardUnavailableException(String message) {
		super(message);
	}

}
