/*
 * Declares how a screen hands out its current playables, optionally for a clicked element.
 */
package net.belrazo.podtrapper.screens.actions;

import java.util.Vector;

public interface PlayableContainerScreen
{
    public Vector getCurrentPlayables();
    
    public Vector getCurrentPlayables(Object clickedElement);
}
