/*
 * Persistable podcast record that adds autoDownload, updateInterval and flags1 to the V1 fields;
 * versionWrapper converts a V1 or V2 object into this type.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.Persistable;

public class PodcastBeanV2 implements Persistable {

	public int id;
	public String url;
	public String name;
	public String description;
	public String thumbnailUrl;
	public String userId;
	public String password;
	public int toKeep = 4;
	public IntVector episodeIds;
	public long lastUpdated;
	public int autoDownload = 2;
	public long updateInterval = 1000 * 60 * 60 * 24;
	public long flags1 = 0;

	/**
	 * A V1 is copied into a new V2 whose new fields keep their defaults (2, 86,400,000 and 0);
	 * episodeIds is shared by reference, not copied. Other input, including null, returns null.
	 */
	public static PodcastBeanV2 versionWrapper(Object o) {
		if (o instanceof PodcastBeanV2) {
			return (PodcastBeanV2) o;
		}
		else if (o instanceof PodcastBeanV1) {
			PodcastBeanV1 v1 = (PodcastBeanV1) o;
			PodcastBeanV2 v2 = new PodcastBeanV2();
			v2.id = v1.id;
			v2.url = v1.url;
			v2.name = v1.name;
			v2.description = v1.description;
			v2.toKeep = v1.toKeep;
			v2.lastUpdated = v1.lastUpdated;
			v2.thumbnailUrl = v1.thumbnailUrl;
			v2.userId = v1.userId;
			v2.password = v1.password;
			v2.episodeIds = v1.episodeIds;
			return v2;
		}
		return null;
	}


}
