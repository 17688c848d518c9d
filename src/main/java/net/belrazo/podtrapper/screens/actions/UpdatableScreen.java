/*
 * Declares update hooks: a threaded refresh trigger, a check whether to refresh now, and a flag
 * setter.
 */
package net.belrazo.podtrapper.screens.actions;

public interface UpdatableScreen
{
	void updateInNewThread();
	
	boolean shouldUpdateNow();
	
	void setNeedsUpdate(boolean shouldUpdate);
}
