/*
 * Callbacks from Playable: position-only updates versus full item changes.
 */
package net.belrazo.podtrapper.media;

public interface PlayableListener {

    public void positionChanged(Playable source);

    public void everythingChanged(Playable source);

}
