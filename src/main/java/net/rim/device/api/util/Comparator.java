package net.rim.device.api.util;

/**
 * The old platform's comparator; it is a java.util.Comparator, so it can be handed to Java's sorts.
 */
public interface Comparator extends java.util.Comparator<Object> {
	int compare(Object o1, Object o2);
}
