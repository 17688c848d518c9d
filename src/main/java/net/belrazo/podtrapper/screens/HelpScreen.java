/*
 * Builds a help page of explanatory text, each line followed by a button, opening the per-screen
 * manual, the main manual and the forums in the browser. The per-screen link is the help site
 * address joined with the tag passed in the intent. The final section depends on CorpSettings: it
 * offers either the email-developer item or a note to contact the organization's support
 * representative. The title is set last, after all fields are added.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.MenuItemButton;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtReadOnlyEditField;
import net.belrazo.util.SU;
import net.belrazo.xui.XScreenManager;

public class HelpScreen extends SettingsScreen {
	private String mTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTag = getIntent().getStringExtra("tag");
		
		PtReadOnlyEditField f1 = new PtReadOnlyEditField(this);
		f1.setText("There are several ways to get help. To view the online manual for the current screen click here:");
		addField(f1);
				
		addField(new PtButton(this, "Screen Help") {
			protected void onClick(PtButton b) {
				// Reads mTag when clicked, so the tag set in onCreate from the intent is used.
				XScreenManager.doBrowser(HelpScreen.this, SU.concat(Podcatcher.HELP_SITE, HelpScreen.this.mTag));
			};
		});
		
		f1 = new PtReadOnlyEditField(this);
		f1.setText("For the overall user manual, including common issues, click here:");
		addField(f1);
		
		addField(new PtButton(this, "User Manual") {
			protected void onClick(PtButton b) {
				XScreenManager.doBrowser(HelpScreen.this, SU.concat(Podcatcher.HELP_SITE, "main"));
			};
		});

		f1 = new PtReadOnlyEditField(this);
		f1.setText("You can also check out the online forums. I generally respond to posts there within 24 hours or so, and you need not create an account to post.");
		addField(f1);

		addField(new PtButton(this, "PodTrapper Forums") {
			protected void onClick(PtButton b) {
				XScreenManager.doBrowser(HelpScreen.this, "http://www.forums.example/forums/viewforum.php?f=1");
			}
		});
		
		// Either branch adds exactly one more text field, and only the email branch adds a button.
		if (CorpSettings.displayEmailDeveloperItem()) {
			f1 = new PtReadOnlyEditField(this);
			f1.setText("If you're still stuck you can email me directly. I try to respond within 48 hours but it's just me here, so if I'm out of town it could take a few days.");
			addField(f1);
			addField(new MenuItemButton(this, emailDevItem));
		} else {
			f1 = new PtReadOnlyEditField(this);
			f1.setText("Finally, please contact your organization's " + Podcatcher.APP_NAME + " support representative for help.");
			addField(f1);
		}

		setTitle(Podcatcher.APP_NAME + " Help");
	}
	/**
	 * The tag selects the help page; callers pass names such as "episode" or "folder".
	 */
	public static Intent createIntent(Context context, String tag) {
		Intent intent = new Intent().setClass(context, HelpScreen.class);
		intent.putExtra("tag", tag);
		return intent;
	}
	public String save() {
		return null;
	}
}
