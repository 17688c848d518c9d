/*
 * Plain text view whose setText takes a String and whose getText returns the shown text converted
 * to a String, so any spans are dropped.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class PtTextField extends TextView implements FieldWrapper {
	@Override
	public View getRealField() {
		return this;
	}

	public PtTextField(Context context, String content) {
		super(context);
		setText(content);
	}

	public void setText(String content) {
		super.setText(content);
	}
	
	@Override
	public String getText()	{
		return super.getText().toString();
	}
}
