/*
 * Declares a seek action that takes a signed integer delta from callers.
 */
package net.belrazo.podtrapper.screens.actions;

public interface SeekableScreen
{
    public void doSeek(int delta);
}
