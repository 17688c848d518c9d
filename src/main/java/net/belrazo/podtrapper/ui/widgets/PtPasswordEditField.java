/*
 * Edit field whose inner edit view gets a password transformation, so its characters are masked on
 * screen while the stored text stays unchanged.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PtPasswordEditField extends PtEditField implements FieldWrapper {
	@Override
	public View getRealField() {
		return this;
	}

	public PtPasswordEditField(Context context, String label, String initialValue) {
		super(context, label, initialValue);
		edit.setTransformationMethod(new PasswordTransformationMethod());
	}
}
