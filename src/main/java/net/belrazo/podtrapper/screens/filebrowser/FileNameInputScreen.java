/*
 * Abstract dialog with a prompt, an edit field prefilled with the given text (empty when null),
 * and one caller-labelled button. Pressing the button dismisses the dialog and passes the field's
 * text, exactly as typed and possibly empty, to the subclass's onSave.
 */
package net.belrazo.podtrapper.screens.filebrowser;

import android.content.Context;

import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtTextField;

public abstract class FileNameInputScreen extends PtDialog
{
	private PtEditField urlField;
	
	public FileNameInputScreen(Context context, String prompt, String prefill, String buttonText) {
		super(context);
		add(new PtTextField(context, prompt));
    	urlField = new PtEditField(context, "", (prefill != null) ? prefill : "");
    	add(urlField);
    	add(new PtButton(context, buttonText) {
			@Override
			protected void onClick(PtButton button) {
				// The base handler runs first; dismiss then closes the dialog before onSave reads
				// the text, so onSave may safely open another dialog such as a confirmation.
				super.onClick(button);
				dismiss();
				onSave(urlField.getText().toString());
			}
		});
	}
	
	public abstract void onSave(String file);
}
