/*
 * Horizontal row of TabFields. Each tab gets equal weight, and setActiveTab highlights tabs by id.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.widget.LinearLayout;

public class TabSet extends HorizontalManager {
	private TabField[] tabs;

	public TabSet(Context context, TabField[] tabs) {
		super(context);
		// One params object is shared by all tabs; wrap width with weight 1 splits any spare width
		// equally between them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		this.tabs = tabs;
		for (int i = 0; i < tabs.length; ++i) {
			addView(tabs[i], params);
		}
	}

	/**
	 * Each tab is set active only when its id matches, so an unknown id leaves every tab inactive.
	 */
	public void setActiveTab(int tabId) {
		for (int i = 0; i < tabs.length; ++i) {
			TabField tab = tabs[i];
			tab.setActive(tab.getTabId() == tabId);
		}
	}
}
