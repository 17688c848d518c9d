/*
 * Read-only TextView field, either empty or holding the given text.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class PtLabelField extends TextView implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	public PtLabelField(Context context) {
		super(context);
	}

	public PtLabelField(Context context, String text) {
		super(context);
		super.setText(text);
	}
}
