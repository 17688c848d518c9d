/*
 * Form for downloading one URL into a folder picked with the file explorer screen. The fields and
 * buttons are built in onCreate but added to the form only once the service connects, because each
 * download is built with the service. The picked folder comes back through onActivityResult and is
 * kept in folderString. Start Download checks that a folder and a URL are present, starts a
 * FileDownload and closes the screen.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.FileDownload;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtTextField;
import net.belrazo.xui.XScreenManager;

public class DownloadFileScreen extends SettingsScreen {

	private PodcatcherService service;
	PtTextField folder;
	PtEditField url;
	PtButton chooseFolder;
	PtButton startDownload;
	public static final int REQUEST_MODE_FOLDER = 100;
	private String folderString = null;

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, DownloadFileScreen.class);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = new PtEditField(this, "URL: ", "");
		folder = new PtTextField(this, "Folder: ");
		chooseFolder = new PtButton(this, "Choose Folder") {
			protected void onClick(PtButton button) {
				super.onClick(button);
				// The explorer's answer arrives in onActivityResult under REQUEST_MODE_FOLDER.
				Intent intent = FileExplorerScreen.createIntent(DownloadFileScreen.this, true,
						false, true);
				DownloadFileScreen.this.startActivityForResult(intent, REQUEST_MODE_FOLDER);
			}
		};
		startDownload = new PtButton(this, "Start Download") {
			protected void onClick(PtButton button) {
				super.onClick(button);
				// The folder is checked before the URL, so when both are missing only the folder
				// alert appears.
				if (folderString == null)
					XScreenManager.doAlert(DownloadFileScreen.this, "Please choose a folder first.");
				else {
					if (url.getText().length() == 0)
						XScreenManager.doAlert(DownloadFileScreen.this,
								"Please enter or paste a URL to download.");
					else {
						FileDownload f = new FileDownload(service, url.getText().toString(), folderString);
						f.startDownload();
						DownloadFileScreen.this.finish();
					}

				}
			}
		};

		setTitle("Download File");
		connectToService();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 carries the chosen path in the "path" extra. Any other result leaves the
		// earlier folder choice in place.
		if (requestCode == REQUEST_MODE_FOLDER && resultCode == 1) {
			folderString = data.getStringExtra("path");
			folder.setText("Folder: " + folderString);
		}
	}

	@Override
	protected void onServiceConnected(final PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		addField(url);
		addField(folder);
		addField(chooseFolder);
		addField(startDownload);
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "downloadfile"));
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
