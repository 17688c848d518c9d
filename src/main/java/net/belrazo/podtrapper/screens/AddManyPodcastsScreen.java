/*
 * Form screen that takes one or more feed URLs, typed or pasted from the clipboard, and passes
 * them to the podcast model in a single call. The edit field is built in onCreate, but it and its
 * Paste and Add buttons are added to the form only when the service connects, so saving always has
 * a service to pass along.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.xui.XScreenManager;

public class AddManyPodcastsScreen extends SettingsScreen {

	private PodcatcherService service;
	PtEditField field;

	public AddManyPodcastsScreen() {

	}

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, AddManyPodcastsScreen.class);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before the service binds so doPaste and doSave can refer to it. It appears on
		// screen only after onServiceConnected adds it.
		field = new PtEditField(this, "Feed Url[s]: ", "");
		setTitle("Add Podcasts");
		connectToService();
	}

	@Override
	protected void onServiceConnected(final PodcatcherService service) {
		// Stored before the superclass call so the service is in place for the buttons added
		// below.
		this.service = service;
		super.onServiceConnected(service);
		addField(field);
		addField(new PtButton(this, "Paste") {
			protected void onClick(PtButton button) {
				doPaste();
			}
		});
		addField(new PtButton(this, "Add Podcast[s]") {
			protected void onClick(PtButton button) {
				doSave();
			}
		});
	}

	private void doPaste() {
		String clipboard = XScreenManager.getClipboard(this);
		// Missing or empty clipboard text leaves the field unchanged and only shows an alert.
		if (clipboard == null || clipboard.length() == 0)
			XScreenManager.doAlert(this, "No text in clipboard!");
		else
			field.setText(clipboard);
	}

	private void doSave() {
		// The whole field text, which may hold several URLs, goes to Podcast.addMany as one
		// string, and then the screen closes.
		String toAdd = field.getText().toString();
		Podcast.addMany(this, service, toAdd);
		finish();
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "addmanypodcasts"));
	}

	@Override
	protected void onContextMenu(Object object, PtMenu menu) {
		super.onContextMenu(object, menu);
	}

	@Override
	public String save() {
		return null;
	}

}
