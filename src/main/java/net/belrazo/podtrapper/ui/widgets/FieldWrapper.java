/*
 * Common view of a UI field: its Context and the real Android View to place in a layout, plus a
 * variant that also exposes text.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;

public interface FieldWrapper {

	public Context getContext();
	public View getRealField();
	
	public interface TextFieldWrapper extends FieldWrapper {
		public String getText();
	}
}
