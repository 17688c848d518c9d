/*
 * Abstract dialog that asks for one line of text, showing the label, an edit field prefilled with
 * the default value, and Ok and Cancel buttons. Ok dismisses the dialog and then hands the field's
 * text to the subclass through doOk. Cancel only dismisses, so doOk is not called.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtTextField;

public abstract class TextInputScreen extends PtDialog
{
	private String defValue;
	private String label;
	
	PtEditField field;
		
	 public TextInputScreen(Context context, String label, String defValue)
	 {
		 super(context);
		 this.label = label;
		 this.defValue = defValue;
		 
		 add(new PtTextField(context, label));
		 
		 field = new PtEditField(context, "", this.defValue);
		 add(field);
		 add(new PtButton(context, "Ok") {
			@Override
			protected void onClick(PtButton b) {
				doInternalOk();
			}	
		});

		add(new PtButton(context, "Cancel") {
			@Override
			protected void onClick(PtButton b) {
				dismiss();
			}
		});
	} 
	 
	 private void doInternalOk()
	 {
		 // The text is read after dismiss(), so the field must still hold what the user typed once
		 // the dialog is closing.
		 dismiss();
		 doOk(field.getText().toString());		 
	 }
	 
	 protected abstract void doOk(String s);
}
