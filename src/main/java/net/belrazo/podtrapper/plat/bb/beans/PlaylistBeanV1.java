/*
 * Persistable plain playlist record; items is an untyped Vector, and flags1 is the only field with
 * an explicit default, 0.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import java.util.Vector;

import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.Persistable;

public class PlaylistBeanV1 implements Persistable {
	public int id;
	public String name;
	public Vector items;
	public String sortSettings;
	public boolean autoSort;
	public IntHashtable future;
	public long flags1 = 0;
}
