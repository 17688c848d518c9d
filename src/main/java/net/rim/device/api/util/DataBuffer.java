package net.rim.device.api.util;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * The buffer a desktop sync hands to a SyncItem, read and written as Java's DataInput and
 * DataOutput. Android has no such sync, so nothing here creates one; the type keeps SyncItem's
 * signatures.
 */
public abstract class DataBuffer implements DataInput, DataOutput {
}
