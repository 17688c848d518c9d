/*
 * Notified with the Playlist when it is updated.
 */
package net.belrazo.podtrapper.player;

import net.belrazo.podtrapper.media.Playlist;

public interface PlaylistListener
{
	void playlistUpdated(Playlist playlist);
}
