/*
 * Button labelled with a menu item's text that runs that item after the base click handling.
 */
package net.belrazo.podtrapper.ui;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.PtButton;

public class MenuItemButton extends PtButton {
	private MyMenuItem mMenuItem;
	
	public MenuItemButton(Context context, MyMenuItem menuItem) {
		super(context, menuItem.getText());
		mMenuItem = menuItem;
	}
	
	@Override
	protected void onClick(PtButton btn) {
		super.onClick(btn);
		mMenuItem.run();
	}
}
