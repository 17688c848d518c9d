package net.rim.device.api.util;

/**
 * Marker for objects the old platform could keep in its persistent store.
 */
public interface Persistable {
}
