/*
 * Receives the previous and the new Playable when the current track changes.
 */
package net.belrazo.podtrapper.player;

import net.belrazo.podtrapper.media.Playable;

public interface TrackChangeListener 
{
	void trackChanged(Playable oldTrack, Playable newTrack);
}
