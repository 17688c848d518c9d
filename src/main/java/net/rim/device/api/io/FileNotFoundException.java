package net.rim.device.api.io;

import java.io.IOException;

/**
 * Thrown when a file that should exist cannot be found or opened.
 */
public class FileNotFoundException extends IOException {

	public FileNotFoundException() {
		super();
	}

	public FileNotFoundException(String message) {
		super(message);
	}
}
