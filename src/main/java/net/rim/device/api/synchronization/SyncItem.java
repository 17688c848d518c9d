package net.rim.device.api.synchronization;

import net.rim.device.api.i18n.Locale;
import net.rim.device.api.util.DataBuffer;

/**
 * A named, versioned block of application data that can be written to and read back from a
 * backup buffer.
 */
public abstract class SyncItem {

	/** The name the backup shows for this item. */
	public abstract String getSyncName();

	/** The name for the given locale. */
	public abstract String getSyncName(Locale locale);

	/** The version of the data format written by getSyncData. */
	public abstract int getSyncVersion();

	/** Writes the item's data into the buffer; returns false on failure. */
	public abstract boolean getSyncData(DataBuffer data, int version);

	/** Restores the item's data from the buffer; returns false on failure. */
	public abstract boolean setSyncData(DataBuffer data, int version);
}
