/*
 * Persistable podcast record with toKeep defaulting to 4; the versionWrapper methods of
 * PodcastBeanV2 and PodcastBeanV3 copy each of its fields when upgrading a stored V1.
 */
package net.belrazo.podtrapper.plat.bb.beans;

import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.Persistable;

public class PodcastBeanV1 implements Persistable {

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

	
}
