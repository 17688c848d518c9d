/*
 * Persistable episode record that adds flags1 to the EpisodeBeanV1 fields; versionWrapper turns a
 * stored object of either version into this type.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.Persistable;

public class EpisodeBeanV2 implements Persistable {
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
	public long flags1 = 0;
	
	/**
	 * A V2 is returned as is; a V1 is copied field by field into a new V2 whose flags1 stays 0.
	 * Anything else, null included since instanceof is false for it, gives null.
	 */
	public static EpisodeBeanV2 versionWrapper(Object o) {
		if (o instanceof EpisodeBeanV2) {
			return (EpisodeBeanV2) o;
		}
		else if (o instanceof EpisodeBeanV1) {
			EpisodeBeanV1 ep1 = (EpisodeBeanV1) o;
			EpisodeBeanV2 ep2 = new EpisodeBeanV2();
			ep2.id = ep1.id;
			ep2.url = ep1.url;
			ep2.title = ep1.title;
			ep2.summary = ep1.summary;
			ep2.subtitle = ep1.subtitle;
			ep2.guid = ep1.guid;
			ep2.durationString = ep1.durationString;
			ep2.size = ep1.size;
			ep2.downloaded = ep1.downloaded;
			ep2.status = ep1.status;
			ep2.listened = ep1.listened;
			ep2.durationLong = ep1.durationLong;
			ep2.pubDate = ep1.pubDate;
			ep2.order = ep1.order;
			return ep2;
		}
		return null;
	}
}
