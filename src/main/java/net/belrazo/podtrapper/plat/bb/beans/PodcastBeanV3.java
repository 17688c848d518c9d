/*
 * Persistable podcast record that adds playlistDestination and future to the V2 fields;
 * versionWrapper accepts a stored V1, V2 or V3 object and returns a V3.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.Persistable;

public class PodcastBeanV3 implements Persistable {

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
	public IntVector playlistDestination;
	public IntHashtable future;

	/**
	 * Unrecognised objects and null return null. In each conversion playlistDestination and future
	 * stay null, and episodeIds is shared with the old object.
	 */
	public static PodcastBeanV3 versionWrapper(Object o) {
		if (o instanceof PodcastBeanV3) {
			return (PodcastBeanV3) o;
		}
		else if (o instanceof PodcastBeanV2) {
			// Copies every V2 field, so autoDownload, updateInterval and flags1 keep their stored
			// values.
			PodcastBeanV2 v2 = (PodcastBeanV2) o;
			PodcastBeanV3 v3 = new PodcastBeanV3();
			v3.id = v2.id;
			v3.url = v2.url;
			v3.name = v2.name;
			v3.description = v2.description;
			v3.toKeep = v2.toKeep;
			v3.lastUpdated = v2.lastUpdated;
			v3.thumbnailUrl = v2.thumbnailUrl;
			v3.userId = v2.userId;
			v3.password = v2.password;
			v3.episodeIds = v2.episodeIds;
			v3.autoDownload = v2.autoDownload;
			v3.updateInterval = v2.updateInterval;
			v3.flags1 = v2.flags1;
			return v3;
		}
		else if (o instanceof PodcastBeanV1) {
			// A V1 lacks autoDownload, updateInterval and flags1, so these keep the V3 defaults:
			// 2, 86,400,000 and 0.
			PodcastBeanV1 v1 = (PodcastBeanV1) o;
			PodcastBeanV3 v3 = new PodcastBeanV3();
			v3.id = v1.id;
			v3.url = v1.url;
			v3.name = v1.name;
			v3.description = v1.description;
			v3.toKeep = v1.toKeep;
			v3.lastUpdated = v1.lastUpdated;
			v3.thumbnailUrl = v1.thumbnailUrl;
			v3.userId = v1.userId;
			v3.password = v1.password;
			v3.episodeIds = v1.episodeIds;
			return v3;
		}
		return null;
	}

}
