/*
 * Horizontal LinearLayout that takes FieldWrappers and adds each one's real view in turn.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class HorizontalManager extends LinearLayout implements FieldWrapper {

	public HorizontalManager(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public View getRealField() {
		return this;
	}

	public void add(FieldWrapper w) {
		addView(w.getRealField());
	}
}
