package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.ref.PlayableRef;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.RichTextBuilder;
import net.belrazo.xui.XScreenManager;

public class MediaFileScreen extends PlaybackScreen {
	private MediaFile file;
	private PodcatcherService service;


	/**
	 * The file travels as a PlayableRef extra under "playable". It is resolved to a MediaFile only
	 * once the service connects.
	 */
	public static Intent createIntent(Context context, MediaFile f) {
		Intent i = new Intent().setClass(context, MediaFileScreen.class);
		i.putExtra("playable", new PlayableRef(f));
		return i;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		connectToService();
	}

	@Override
	protected boolean screenNeedsTabs() {
		return true;
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		// service and file are stored before calling super and updateScreen, so anything they
		// trigger sees them; update dereferences file.
		this.service = service;
		file = ((PlayableRef)getIntent().getParcelableExtra("playable")).getMediaFile(service);
		super.onServiceConnected(service);
		updateScreen(true);
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		// file is null until the service connects. Until then only the items not tied to a file
		// are offered.
		if(file != null) {
			if(file.isPlaying())
				menu.add(pauseItem);
			else menu.add(playItem);

			// No speed item is offered when the player manager returns null.
			MyMenuItem playbackSpeed = service.getPlayerManager().getPlaybackSpeedMenuItem(file, this, service);

			if(playbackSpeed != null)
				menu.add(playbackSpeed);
			menu.add(BBMediaPlayerItem);
			menu.add(resetListenedItem);
			menu.add(markListenedItem);
		}
		menu.add(addBookmark);
		menu.add(kickPlayer);
		MyMenuItem outputItem = getOutputMethodMenuItem(service);
		if(outputItem != null)
			menu.add(outputItem);
		menu.add(new HelpMenuItem(this, "mediafile"));
	}

	@Override
	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
	}

	@Override
	protected void update() {
		RichTextBuilder b = new RichTextBuilder();
		// Title and filename each get their own line. The title also becomes the screen title.
		b.addText(file.getTitle(), 0);
		b.addNewline();
		b.addText(file.getFilename(), 0);
		b.addNewline();
		realUpdate(file.getTitle(), b);
	}

	private void realUpdate(final String title, final RichTextBuilder b) {
		// Title and text are set on the event thread. Any exception there is dropped.
		XScreenManager.runInEventThread(this, new Runnable() {
			public void run() {
				try {
					setTitle(title);
					setText(b);				
				} catch(Exception e){
				}
			}});
	}

	/**
	 * add a region of formatted text to the screen
	 * @param toAdd1 text to add to the formatted string
	 * @param toAdd2 second part of text to add to formatted string
	 * @param fontToUse the font to use for the region
	 * @param curIdx current index of regions already in the formatted string
	 * @param curOffset current offset into the formatted string
	 * @param buf the formatted string
	 * @param offsets the offset for the region we're adding
	 * @param attributes the attributes for the region we're adding
	 * @return offset into string where this region ends 
	 */
	private int addTextRegion(String toAdd1, String toAdd2, int fontToUse, int curIdx, int curOffset, 
			StringBuffer buf, int []offsets, byte []attributes) {
		if(toAdd1 == null) toAdd1 = "";
		if(toAdd2 == null) toAdd2 = "";
		int length = toAdd1.length();
		length += toAdd2.length();
		offsets[curIdx] = curOffset;
		attributes[curIdx] = (byte)fontToUse;
		buf.append(toAdd1);
		buf.append(toAdd2);
		return curOffset + length;
	}

	@Override
	public Vector getCurrentPlayables(Object o) {
		// Always exactly the one file, whatever o is.
		Vector v = new Vector();
		v.addElement(file);
		return v;
	}

	public void doDelete(boolean alt) {

	}

	/**
	 * Viewing toggles playback of this file and ignores o.
	 */
	protected void viewItem(Object o) {
		file.playOrPause("Click on MediaFileScreen");
	}
}
