/*
 * Shows a title and a block of text, both passed as intent extras, in a single read-only field.
 * The log viewer uses it, for example, and it has nothing to save.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.widgets.PtReadOnlyEditField;

public class GenericTextDisplayScreen extends SettingsScreen {
	PtReadOnlyEditField field;
	/**
	 * The "title" and "text" keys must match the ones onCreate reads back.
	 */
	public static Intent createIntent(Context context, String title, String text) {
		Intent intent = new Intent().setClass(context, GenericTextDisplayScreen.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		return intent;
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		field = new PtReadOnlyEditField(this);
		field.setText(getIntent().getStringExtra("text"));
		setTitle(getIntent().getStringExtra("title"));
		addField(field);
	}



	/**
	 * Returns null because the screen holds no editable settings.
	 */
	public String save() {
		return null;
	}


}
