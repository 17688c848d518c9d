/*
 * Read-only text view that shows a label followed by a value. Both parts are stored separately,
 * and every setter rebuilds the displayed string through updateText. The getters return SU.EMPTY
 * instead of null.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.belrazo.util.SU;

public class PtReadOnlyEditField extends TextView implements FieldWrapper.TextFieldWrapper {
	private String label;
	private String text;
	
	@Override
	public View getRealField() {
		return this;
	}

	/**
	 * Leaves label and text null, so the view shows nothing until setText or setLabel is called.
	 */
	public PtReadOnlyEditField(Context context) {
		super(context);
	}

	public PtReadOnlyEditField(Context context, String label, String initialValue) {
		super(context);
		this.label = label;
		this.text = initialValue;
		updateText();
	}

	public void setText(String text) {
		this.text = text;
		updateText();
	}

	public void setLabel(String label) {
		this.label = label;
		updateText();
	}
	
	@Override
	public String getText() {
		return (text == null) ? SU.EMPTY : text;
	}
	
	public String getLabel() {
		return (label == null) ? SU.EMPTY : label;
	}
	
	/**
	 * Covers the four null combinations: both parts are joined with SU.concat, a lone part is
	 * shown as is, and SU.EMPTY is shown when both are null.
	 */
	private void updateText() {
		if (label != null) {
			if (text != null) {
				super.setText(SU.concat(label, text));
			} else {
				super.setText(label);
			}
		} else {
			if (text != null) {
				super.setText(text);
			} else {
				super.setText(SU.EMPTY);
			}
		}
	}
}
