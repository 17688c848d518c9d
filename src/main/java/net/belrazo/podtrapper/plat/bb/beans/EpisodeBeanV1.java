/*
 * Persistable plain episode record with no methods; pubDate starts at -1, and
 * EpisodeBeanV2.versionWrapper copies each of its fields into a V2.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.Persistable;

public class EpisodeBeanV1 implements Persistable {
	public int id;
	public String url;
	public String title;
	public String summary;
	public String subtitle;
	public String guid;
	public long pubDate = -1;
	public String durationString;
	public long size;
	public long downloaded;
	public long listened;
	public long durationLong;
	public int status;
	public int order;
}
