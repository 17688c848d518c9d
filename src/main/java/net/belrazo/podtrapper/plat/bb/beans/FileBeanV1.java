/*
 * Persistable plain record of a path with status, size and timing fields; it has no methods or
 * defaults.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.Persistable;

public class FileBeanV1 implements Persistable {
	public String path;
	public int status;
	public long size;
	public long listened;
	public long durationLong;
	public String durationString;
	public long lastSaw;
	public long lastReferenced;
}
