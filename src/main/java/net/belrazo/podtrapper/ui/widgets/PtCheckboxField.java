/*
 * Checkbox field with the same behaviour as PtCheckBox, adding only its own constructor.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;

public class PtCheckboxField extends PtCheckBox implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	public PtCheckboxField(Context context, String label, boolean checked) {
		super(context, label, checked);
	}
}
