/*
 * CheckBox field built with a label and a starting state; getChecked returns isChecked.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

public class PtCheckBox extends CheckBox implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	public PtCheckBox(Context context, String label, boolean checked) {
		super(context);
		setText(label);
		setChecked(checked);
	}
	
	public boolean getChecked() {
		return super.isChecked();
	}
}
