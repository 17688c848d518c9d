/*
 * Callback fired by EnhancedItemBase.redraw when an item needs repainting.
 */
package net.belrazo.podtrapper.ui;

public interface EnhancedItemListener {
	
	public void enhancedItemChanged(EnhancedItemBase item);

}
