/*
 * Callback interface with one no-argument method signalling that the podcast list has changed.
 */
package net.belrazo.podtrapper.media;

public interface PodcastListListener
{
	public void podcastListUpdated();
}
