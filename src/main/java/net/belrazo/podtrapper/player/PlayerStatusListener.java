/*
 * Receives player status codes, which are distinct bit values from 1 to 32, each with a number
 * such as a position or duration in seconds.
 */
package net.belrazo.podtrapper.player;

public interface PlayerStatusListener 
{
	static final int STATUS_PLAYING = 1;
	static final int STATUS_STOPPED = 2;
	static final int STATUS_DURATION = 4;
	static final int STATUS_END = 8;
	static final int STATUS_PLAYLIST_CHANGED = 16;
	static final int STATUS_CLOSED = 32;
	
	void playerUpdate(int status, int value);
}
