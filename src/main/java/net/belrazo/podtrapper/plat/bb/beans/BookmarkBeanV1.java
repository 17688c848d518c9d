/*
 * Persistable plain data holder with public fields and no methods; filename starts null, and the
 * future IntHashtable is left unset.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.Persistable;

public class BookmarkBeanV1 implements Persistable {
	public int id;
	public int episode;
	public int podcast;
	public long mediaTime;
	public long created;
	public String filename = null;
	public String note;
	public int type;
	public IntHashtable future;
	
}
