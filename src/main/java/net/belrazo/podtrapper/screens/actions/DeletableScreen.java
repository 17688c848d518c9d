/*
 * Declares the delete action a screen offers, with a force flag.
 */
package net.belrazo.podtrapper.screens.actions;

public interface DeletableScreen
{
	void doDelete(boolean force);
}
