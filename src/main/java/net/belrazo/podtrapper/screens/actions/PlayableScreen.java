/*
 * Declares a single play action that a screen can offer to callers.
 */
package net.belrazo.podtrapper.screens.actions;

public interface PlayableScreen
{
    public void doPlay();
}
