/*
 * Declares toggling the preserved state, either without an argument or for a given Episode.
 */
package net.belrazo.podtrapper.screens.actions;

import net.belrazo.podtrapper.media.Episode;

public interface PreservableScreen
{
    public void togglePreserved();
    
    public void togglePreserved(Episode e);
}
