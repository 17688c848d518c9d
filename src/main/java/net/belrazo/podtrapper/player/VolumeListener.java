/*
 * Notified with the new volume value when the volume changes.
 */
package net.belrazo.podtrapper.player;

public interface VolumeListener 
{
	void volumeChanged(int volume);
}
