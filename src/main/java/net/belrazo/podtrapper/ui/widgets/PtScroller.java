/*
 * Scroll container whose addField installs a VerticalManager as its scrolled content; a ScrollView
 * accepts only one direct child.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class PtScroller extends ScrollView implements FieldWrapper {
	public PtScroller(Context context) {
		super(context);
	}

	@Override
	public View getRealField() {
		return this;
	}

	public void addField(VerticalManager content) {
		addView(content);
	}
}
