/*
 * Creates or edits a playlist through a settings form. The intent carries a PlaylistRef only when
 * an existing playlist is edited. Once the service connects, that ref is resolved, or a new
 * Playlist is made, and the form fields are filled from it. save() copies the field values back,
 * persists the playlist and registers a newly created one with the podcast manager.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.ref.PlaylistRef;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.widgets.PtEditField;

/**
 * Edits/creates a playlist
 *
 */
public class EditPlaylistScreen extends  SettingsScreen {

	private PodcatcherService service;
	private YesNoField autoSort;
	private PtEditField nameField;
	private YesNoField resetListened;
	private YesNoField repeat;
	private Playlist playlist = null;
	
	public static Intent createIntent(Context ctx, Playlist p) { 
		Intent ret = new Intent().setClass(ctx, EditPlaylistScreen.class);
		// A null playlist adds no extra, which tells the screen to create a new one.
		if (p != null)
			ret.putExtra("playlist", new PlaylistRef(p));
		return ret;
	} 
  
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		connectToService();
	}

	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		try {
			// When the extra is absent, getParcelableExtra returns null and the getPlaylist call
			// throws the NullPointerException caught below.
			playlist = ((PlaylistRef)getIntent().getParcelableExtra("playlist")).getPlaylist(service);
		} catch (NullPointerException npe) {
			// No playlist passed in, so a new one is being created
			playlist = new Playlist(service);
		}
		String name = playlist.getName();
		// A playlist without a name starts with an empty name field.
		if (name == null)
			name = "";
		nameField = new PtEditField(this, "Name: ", name);
		autoSort = new YesNoField(this, "Auto Sort: ", playlist.getAutoSort());
		resetListened = new YesNoField(this, "Reset Listened When Adding: ", playlist.getResetListened());
		repeat = new YesNoField(this, "Auto Repeat: ", playlist.getRepeat());
		addField(nameField);
		addField(autoSort);
		addField(resetListened);
		addField(repeat);
		
	}

	public String save() {
		// The name is trimmed, so a name of only spaces counts as blank and save throws with the
		// message shown.
		String newName = nameField.getText().toString().trim();
		if (newName.length() == 0)
			throw new RuntimeException("Name can't be blank!");
		boolean isNew = false;
		// The id is read before playlist.save(), so only a playlist that started with id 0 is
		// passed to newPlaylist.
		if (playlist.getId() == 0)
			isNew = true;
		playlist.setAutoSort(autoSort.getBoolValue());
		playlist.setName(newName);
		playlist.setRepeat(repeat.getBoolValue());
		playlist.setResetListened(resetListened.getBoolValue());
		playlist.save();
		if (isNew)
			service.getPodcastManager().newPlaylist(playlist);
		return null;

	}

}
