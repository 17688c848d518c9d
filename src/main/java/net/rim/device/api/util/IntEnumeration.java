package net.rim.device.api.util;

/**
 * Enumeration of primitive ints.
 */
public interface IntEnumeration {
	boolean hasMoreElements();

	int nextElement();
}
