/*
 * Text input field made of a label followed by an EditText, in a LinearLayout with its default
 * horizontal orientation. A null label or initial value becomes an empty string. A LengthFilter
 * caps the input length; the three-argument constructor passes Integer.MAX_VALUE, which sets no
 * practical limit. getText returns the current contents as a String.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PtEditField extends LinearLayout implements FieldWrapper.TextFieldWrapper {
	protected TextView label;
	protected EditText edit;

	public View getRealField() {
		return this;
	}

	public PtEditField(Context context) {
		super(context);
		label = new TextView(context);
		edit = new EditText(context);
		addView(label);
		addView(edit);
	}

	public PtEditField(Context context, String label, String initialValue,
			int maxNumChars) {
		this(context);
		this.label.setText(label == null ? "" : label);
		edit.setText(initialValue == null ? "" : initialValue);
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNumChars) });
	}

	public PtEditField(Context context, String label, String initialValue) {
		this(context, label, initialValue, Integer.MAX_VALUE);
	}

	public String getText() {
		return edit.getText().toString();
	}

	public void setText(String text) {
		edit.setText(text);
	}
}
