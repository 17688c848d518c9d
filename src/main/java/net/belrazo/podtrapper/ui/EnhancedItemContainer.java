/*
 * Gives access to an object's list row item and its title.
 */
package net.belrazo.podtrapper.ui;

public interface EnhancedItemContainer {
	public abstract EnhancedItemBase getEnhancedListElement();
	public abstract String getTitle();
}
