/*
 * Button field that routes clicks to the overridable onClick(PtButton) hook.
 */
package net.belrazo.podtrapper.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class PtButton extends Button implements FieldWrapper {

	public View getRealField() {
		return this;
	}

	public PtButton(Context context, String label) {
		super(context);
		setText(label);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PtButton.this.onClick(PtButton.this);
			}});
	}

	/**
	 * Empty by default, so a plain PtButton does nothing when clicked; subclasses override this.
	 */
	protected void onClick(PtButton button) {
	}
	
	public void setLabel(String label) {
		setText(label);
	}
}
