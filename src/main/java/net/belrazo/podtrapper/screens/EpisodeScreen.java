/*
 * Shows one episode's details (podcast title, episode title, subtitle, download and listened
 * status, length, summary, filename, URL) with the podcast thumbnail, and offers playback,
 * download, delete, email, save-as and log actions. The episode is resolved from the launching
 * intent only once the service connects, and is registered as a listener so episode changes
 * refresh the screen. Text is built on the calling thread and applied on the event thread through
 * realUpdate. Thumbnails are scaled on the service's background processor and shared across
 * instances in a static cache keyed by podcast id.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.PlayableListener;
import net.belrazo.podtrapper.media.ref.PlayableRef;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PreservableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.RichTextBuilder;
import net.belrazo.util.Utilities;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.EncodedImageWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.XYDimension;
import net.rim.device.api.util.IntHashtable;

public class EpisodeScreen extends PlaybackScreen implements DeletableScreen, UpdatableScreen, PreservableScreen, PlayableListener {
	private PodcatcherService service; 
	private Episode episode;
	private boolean thumbnailAttempted = false;
	/**
	 * Shared by every EpisodeScreen and keyed by podcast id. Each value is a WeakReference to a
	 * scaled BitmapWrapper, so a cached image can be reclaimed, after which a lookup yields null.
	 */
	private static IntHashtable bitmapCache = new IntHashtable();
	private static final int REQUEST_CODE_SAVE_FILE = 100;
	
	private MyMenuItem redownloadItem = new MyMenuItem("Download episode (G)", (short)0xB9, 4){
		public void myRun() {
			episode.reDownload(EpisodeScreen.this);
		}
	};
	
	private MyMenuItem email = new MyMenuItem("Email episode", (short)0x73, 4) {
		public void myRun() {
			PodcatcherService.emailEpisode(EpisodeScreen.this, episode);
		}
	};
	
	/**
	 * Only offered when the downloaded file exists. It opens the file explorer with the episode's
	 * save filename and a PlayableRef as extras; the move itself happens in onActivityResult.
	 */
	private MyMenuItem saveAs = new MyMenuItem("Save As...", (short)0x74, 4) {
		public void myRun() {
			if (!episode.fileExists()) {
				XScreenManager.doError(EpisodeScreen.this, "Download doesn't exist!");
			} else {
				startActivityForResult(FileExplorerScreen.createIntent(
									EpisodeScreen.this, true, false, true)
										.putExtra("episodeSaveFilename", episode.getSaveFileName())
										.putExtra("episode", new PlayableRef(episode)),
				   REQUEST_CODE_SAVE_FILE);
			}
		}
	};
	
	/**
	 * The episode travels as a parcelable PlayableRef under "playable", which onServiceConnected
	 * turns back into an Episode.
	 */
	public static Intent createIntent(Context context, Episode episode) {
		Intent intent = new Intent().setClass(context, EpisodeScreen.class);
		intent.putExtra("playable", new PlayableRef(episode));
		return intent;
	}
	
	/**
	 * The log goes both to System.err and to a text screen. If there is no download, or the
	 * download has no log, the fallback message is shown instead.
	 */
	private MyMenuItem log = new MyMenuItem("View download log", (short)0xB4, 4) {
		public void myRun() {
			System.err.println("***************** DL LOG ******************");
			String log = "Download log not available";
			Download download = episode.getDownload();
			if (download != null) {
				Log dLog = download.getLog();
				if (dLog != null) {
					log = dLog.toString();
				}
			}
			System.err.println(log);
			System.err.println("***************** END    ******************");
			startActivity(GenericTextDisplayScreen.createIntent(EpisodeScreen.this, "Download log", log));
		}
	};


	/**
	 * Screen widgets are touched only inside the posted Runnable on the event thread. A null
	 * bitmap leaves the current image in place, and any Throwable is reported through the service
	 * rather than propagated.
	 */
	private void realUpdate(final String title, final RichTextBuilder s, final BitmapWrapper bitmap) {
		XScreenManager.runInEventThread(this, 
				new Runnable() {
					public void run() {
						try {
							setTitle(title);
							setText(s);
							if (bitmap != null)  setBitmap(bitmap);
						} catch (Throwable t) {
							service.report("Error updating text in EpisodeScreen: ", t);
						}
					}
				});
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    connectToService();
	}

	/**
	 * A long press on tab 3 starts a re-download; every other tab keeps the superclass behaviour.
	 */
	protected void tabLongClicked(int tabNum) {
		switch (tabNum) {
			case 3: redownloadItem.run(); break;
			default: 
				super.tabLongClicked(tabNum);
				break;
		}
	}
	
	
	/**
	 * The episode is assigned before delegating to the superclass. If the reference no longer
	 * resolves, the user is alerted and the activity finishes, so no listener is registered.
	 */
	protected void onServiceConnected(PodcatcherService service) {
	    this.service = service;
	    episode = ((PlayableRef) getIntent().getParcelableExtra("playable")).getEpisode(service);
	    super.onServiceConnected(service);
	    if (episode != null) {
	    	episode.addListener(this);
	    	updateScreen(true);
	    } else {
	    	XScreenManager.doAlert(this, "The episode requested doesn't seem to exist!");
	    	finish();
	    }
	}

	protected void onDestroy() {
		// Pairs with the addListener in onServiceConnected; the null check covers a screen whose
		// episode never resolved.
		if (episode != null) episode.removeListener(this);
		super.onDestroy();
	}
	
	protected boolean screenNeedsTabs() {
		return true;
	}

	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		// No items beyond the superclass ones are added until the service has connected.
		if (service != null) {
			if (episode != null) {
				if (episode.isPlaying()) {
					menu.add(pauseItem);
				} else {
					menu.add(playItem);
				}
				// The playback-speed item is optional: the player manager may return null, in
				// which case it is left out.
				final MyMenuItem playbackSpeed = service.getPlayerManager().getPlaybackSpeedMenuItem(episode, this, service);
				if (playbackSpeed != null) {
					menu.add(playbackSpeed);
				}
			}
			menu.add(BBMediaPlayerItem);
			menu.add(email);
   		    menu.add(saveAs);
			menu.add(resetListenedItem);
			menu.add(markListenedItem);
			menu.add(redownloadItem);
			menu.add(log);
			menu.add(addBookmark);
			menu.add(kickPlayer);
			final MyMenuItem outputItem = PlayerManagerOS.getOutputMethodMenuItem(this, service);
			if (outputItem != null) {
				menu.add(outputItem);
			}
			menu.add(new HelpMenuItem(this, "episode"));
		}
	}
	
	protected void onContextMenu(Object item, PtMenu menu) {
		super.onContextMenu(item, menu);
		// While the episode plays, the context menu offers only pause plus the bookmark, kick and
		// output items. Otherwise it adds play and the file and download actions.
		if (episode.isPlaying()) {
			menu.add(pauseItem);
		} else {
			menu.add(playItem);
			menu.add(BBMediaPlayerItem);
			menu.add(email);
			menu.add(saveAs);
			menu.add(resetListenedItem);
			menu.add(markListenedItem);
			menu.add(redownloadItem);
			menu.add(log);
		}
		menu.add(addBookmark);
		menu.add(kickPlayer);
		final MyMenuItem outputItem = PlayerManagerOS.getOutputMethodMenuItem(this, service);
		if (outputItem != null) {
			menu.add(outputItem);
		}
	}



	protected final boolean doDownload() {
		episode.reDownload(this);
		return true;
	}
	public void togglePreserved() {
		episode.setPreserved(!episode.isPreserved());		
	}
	
	/**
	 * The delete runs only after the user confirms. It passes a one-element Vector so the podcast
	 * manager's bulk delete handles this single episode.
	 */
	public void doDelete(boolean alt) {
		PodcatcherOS.askAboutDelete(this, this.service, "Are you sure you want to delete this episode?", 
				new Runnable() {
				    public void run() {
				    	Vector toDelete = new Vector();
				    	toDelete.addElement(episode);
				    	service.getPodcastManager().deleteEpisodes(toDelete, false, EpisodeScreen.this, true, true);
				    }				
			    });
		
	}

	protected void update() {
		update(null);
	}
	/**
	 * Bitmap precedence is the argument first, then the shared cache, then a background load.
	 * thumbnailAttempted makes that load happen at most once per screen instance, so a podcast
	 * without a thumbnail, or a cache entry later reclaimed, is not retried. loadThumbnail calls
	 * back here with a non-null bitmap, which skips the load branch and avoids a loop.
	 */
	public void update(BitmapWrapper bitmap) {
	    if (bitmap == null) {
	    	WeakReference ref = (WeakReference) bitmapCache.get(episode.getPodcast().getId());
	    	if (ref != null) {
	    		bitmap = (BitmapWrapper) ref.get();
	    	}
	    }
	    if ((bitmap == null) && !thumbnailAttempted) {
	    	thumbnailAttempted = true;
	    	loadThumbnail();
	    }
	    RichTextBuilder builder = new RichTextBuilder();
	    builder.addText(this.episode.getPodcast().getDisplayTitle(), RichTextBuilder.PLAIN);
	    builder.addNewline();
	    builder.addText(this.episode.getTitle(), RichTextBuilder.BOLD);
	    builder.addNewline();
	    builder.addText(this.episode.getSubtitle(), RichTextBuilder.ITALIC);
	    builder.addNewline(2);
	    builder.addText("Download: ", RichTextBuilder.BOLD);
	    builder.addText(this.episode.getDownloadStatus(), RichTextBuilder.PLAIN);
	    builder.addNewline();
	    builder.addText("Listened: ", RichTextBuilder.BOLD);
	    builder.addText(this.episode.getListenedStatus(), RichTextBuilder.PLAIN);
	    builder.addNewline();
	    builder.addText("Length: ", RichTextBuilder.BOLD);
	    builder.addText(this.episode.getDurationString(), RichTextBuilder.PLAIN);
	    builder.addNewline();
	    builder.addText("Summary:", RichTextBuilder.BOLD);
	    builder.addNewline();
	    builder.addText(this.episode.getSummary(), RichTextBuilder.PLAIN);
	    builder.addNewline(2);

	    builder.addText("Filename:", RichTextBuilder.BOLD);
	    builder.addNewline();
	    builder.addText(this.episode.getFilename(), RichTextBuilder.PLAIN);
	    builder.addNewline(2);
	    builder.addText("URL:", RichTextBuilder.BOLD);
	    builder.addNewline();
	    builder.addText(this.episode.getUrl(), RichTextBuilder.PLAIN);
	    realUpdate(episode.getTitle(), builder, bitmap);
	}
	
	
	/**
	 * Runs off the UI thread. The target height comes from the first frame's width and height and
	 * the bitmap constraints. In car mode those constraints are computed with null in place of
	 * mcField. The scaled image is cached for other screens of the same podcast, then passed to
	 * update.
	 */
	public void loadThumbnail() {
		service.getBgProcessor().addTask(new Runnable () {
			
			public void run() {
				EncodedImageWrapper thumbnail = episode.getPodcast().getThumbnail();
				if (thumbnail != null) {
					final XYDimension dim = getBitmapConstraints((service.getSettings().getCarMode() ? null : mcField));
					final int newHeight = Utilities.calcNewHeight(thumbnail.getFrameWidth(0), 
									thumbnail.getFrameHeight(0), dim.width, dim.height);

					final BitmapWrapper bmp = thumbnail.scaleImage(newHeight, null, null);
					bitmapCache.put(episode.getPodcast().getId(), new WeakReference(bmp));
					update(bmp);
				}
			}
		});
	}
	
	public Vector getCurrentPlayables() {
		Vector playables = new Vector();
		playables.addElement(episode);
		return playables;
	}

	/**
	 * Only the save-as request with result code 1 proceeds. The folder comes from "path", and the
	 * filename and episode from the same extra keys saveAs put into the request. For example,
	 * "/sdcard/Podcasts" and "ep1.mp3" give "/sdcard/Podcasts/ep1.mp3". The move runs only after a
	 * yes, with true passed to move. Failures are shown as an error, and the file is closed in
	 * finally either way.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SAVE_FILE) {
			if (resultCode == 1) {
				final String foldername = data.getStringExtra("path");
				final String filename = data.getStringExtra("episodeSaveFilename");
				final String fullPath = foldername + "/" + filename;
				final Episode episode = ((PlayableRef)
						data.getParcelableExtra("episode")).getEpisode(service);
				XScreenManager.askYesNo(this, "Move file to " + fullPath + "?", true,
					new Runnable() {
						public void run() {
							PFile f = null;
							try {
								f = episode.getFile();
								f.move(fullPath, true);
							} catch (Exception e) {
								XScreenManager.doError(EpisodeScreen.this, "There was an error moving the file: " +
										e.toString());
							} finally {
								Utilities.close(f);
							}
						}
					}
				);
			}
		}
		
	}

	
	protected void viewItem(Object item) {
		episode.playOrPause("Click on EpisodeScreen");
	}

	public void togglePreserved(Episode episode) {
		togglePreserved();
	}

	
	public Vector getCurrentPlayables(Object toAdd) {
		return getCurrentPlayables();
	}
	
	public void positionChanged(Playable playable) {
	}

	
	/**
	 * Position ticks are ignored; only a full change to this screen's own episode triggers a
	 * refresh.
	 */
	public void everythingChanged(Playable playable) {
		if ((playable != null) && playable.equals(episode)) {
			updateInNewThread();
		}
	}
	
	
	
	
}
