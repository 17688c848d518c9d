/*
 * Shows the items of one playlist as a list and lets the user play, view, move, remove and delete
 * them, with menu actions that work on whole playlists. The playlist is read from the launching
 * intent only once the service connects, so until then service and playlist are null and update()
 * returns early. The screen registers as a listener on its playlist, and playlistUpdated redraws
 * through update(), which rebuilds the list elements and the title from playlist.getItems(). The
 * listener is added on connect and on resume and removed on pause and on destroy, and
 * switchPlaylists moves it to the newly active playlist. Moving an item takes two steps: startMove
 * records the item, and the next item click supplies the destination position.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.ref.PlaylistRef;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.player.PlaylistListener;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PlayableScreen;
import net.belrazo.podtrapper.screens.actions.PreservableScreen;
import net.belrazo.podtrapper.screens.actions.SeekableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;

public class PlaylistScreen extends ListScreen implements SeekableScreen, DeletableScreen, UpdatableScreen, PlaylistListener,
		PlayableScreen, PreservableScreen {

	/**
	 * Resolved in onServiceConnected from the PlaylistRef extra; switchPlaylists can replace it
	 * and moves the listener registration along with it.
	 */
	private Playlist playlist;
	private PodcatcherService service;

	/**
	 * Wraps the playlist in a PlaylistRef so it can travel as a parcelable extra under the
	 * "playlist" key, which onServiceConnected reads back.
	 */
	public static Intent createIntent(Context context, Playlist p) {
		Intent i = new Intent().setClass(context, PlaylistScreen.class);
		i.putExtra("playlist", new PlaylistRef(p));
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Anything that needs the service is set up in onServiceConnected, not here.
		connectToService();
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		// Set before calling super, so anything the base class triggers from here already sees the
		// playlist; update() returns early while it is null.
		playlist = ((PlaylistRef)getIntent().getParcelableExtra("playlist")).getPlaylist(service);
		super.onServiceConnected(service);
		setTitle(playlist.getName());
		playlist.addPlaylistListener(this);
	}

	@Override
	protected int getTabNum() {
		return 2;
	}


	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(startNextItem);
		menu.add(startNextItemKeepCurrent);
		menu.add(startNextItemDelete);
		// The output-method item is optional, and a null result is simply left out of the menu.
		MyMenuItem outputItem = PlayerManagerOS.getOutputMethodMenuItem(this, service);
		if (outputItem != null) {
			menu.add(outputItem);
		}
		menu.add(addItems);
		menu.add(quickAdd);
		menu.add(editPlaylistItem);
		menu.add(createPlaylistItem);
		menu.add(switchPlaylistItem);
		menu.add(deletePlaylistItem);
		menu.add(emptyPlaylistItem);
		menu.add(new HelpMenuItem(this, "playlist"));
	}

	@Override
	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
		// Per-item actions are offered only when the context object is a Playable; each item
		// stores p, so it acts on that entry even if the selection changes later.
		if (o instanceof Playable) {
			Playable p = (Playable)o;
			menu.add(getPlayPauseItem(p));
			menu.add(getViewEpisodeItem(p));
			menu.add(getMoveItem(p));
			menu.add(getDeleteEpisodeItem(p));
			menu.add(getReallyDeleteEpisodeItem(p));
		}
	}

	private MyMenuItem startNextItem = new MyMenuItem("Play Next", (short)100, 1) {
		public void myRun() {
			service.getPlayerManager().playNext();
		}
	};

	/**
	 * Same as Play Next but passes true to playNext, the variant the label calls reQueue.
	 */
	private MyMenuItem startNextItemKeepCurrent = new MyMenuItem("Play Next (reQueue)", (short)101, 1) {
		public void myRun() {
			service.getPlayerManager().playNext(true);
		}
	};

	private MyMenuItem startNextItemDelete = new MyMenuItem("Play Next (Delete)", (short)102, 1) {
		public void myRun() {
			service.getPlayerManager().playNextDelete();
		}
	};


	private MyMenuItem emptyPlaylistItem = new MyMenuItem("Empty Playlist", (short)125, 10) {
		public void myRun() {
			// Every change this class makes to the playlist is followed by save(), so it is stored
			// right away.
			playlist.clear();
			playlist.save();
		}
	};

	private MyMenuItem editPlaylistItem = new MyMenuItem("Edit Playlist", (short)151, 10) {
		public void myRun() {
			startActivity(EditPlaylistScreen.createIntent(PlaylistScreen.this, playlist));
		}
	};

	private MyMenuItem  createPlaylistItem = new MyMenuItem("New Playlist", (short)155, 10) {
		public void myRun() {
			startActivity(EditPlaylistScreen.createIntent(PlaylistScreen.this, null));
		}
	};


	private MyMenuItem switchPlaylistItem = new MyMenuItem("Switch Playlists (N)", (short)105, 10) {
		public void myRun() {
			switchPlaylists(PlaylistScreen.this, service);
		}
	};

	private MyMenuItem deletePlaylistItem =  new MyMenuItem("Delete A Playlist", (short)160, 10) {
		public void myRun() {
			Playlist.choosePlaylist(PlaylistScreen.this, service, "Delete which playlist?", new Playlist.PlaylistChoiceHandler() {
				public void playlistChosen(Playlist p) {
					final Playlist newPlaylist = p;

					// Compared by reference with this screen's playlist, which may not be deleted;
					// a null choice falls through both branches and does nothing.
					if (newPlaylist == playlist) {
						XScreenManager.doError(PlaylistScreen.this, "Can't delete the active playlist, please switch to another one before deleting.");
					} else if (newPlaylist != null) {
						XScreenManager.askDelete(PlaylistScreen.this, "Are you sure you want to delete playlist " + newPlaylist.getName() + "?", false, new Runnable() {
							public void run() {
								service.getPodcastManager().deletePlaylist(newPlaylist);
								XScreenManager.doAlert(PlaylistScreen.this, "Playlist deleted");
							}
						});
					}
				}
			});
		}
	};

	private MyMenuItem quickAdd = new MyMenuItem("Quick Add", (short)121, 10) {
		public void myRun() {
			// Results 1 to 3 are passed straight to quickAdd as its mode; 4 (Cancel) or any other
			// result matches no case and does nothing.
			XScreenManager.askChoices(PlaylistScreen.this, "Quick add which episodes?", new String[] {"New", "Unfinished", "Both", "Cancel"},
					new int[]{1,2,3,4}, 1, new XScreenManager.DlgChoiceHandler() {
				public void handleChoice(Object name, int result) {
					switch (result) {
					case 1: quickAdd(1, playlist);break;
					case 2: quickAdd(2, playlist);break;
					case 3: quickAdd(3, playlist);break;
					}
				}});
		}};


		private MyMenuItem addItems = new MyMenuItem("Add / Sort Episodes", (short)120, 10) {
			public void myRun() {
				startActivity(PlaylistAddScreen.createIntent(PlaylistScreen.this, playlist));
			}
		};



		/**
		 * A null p opens nothing; the method returns true in both cases.
		 */
		private boolean showSelection(Playable p) {
			if (p != null) {
				startActivity(PlaybackScreen.createIntent(this, p));
			}

			return true;
		}

		/**
		 * Move mode: startMove sets these, and the next item click in onItemClick moves 'moving'
		 * to the clicked position and clears both.
		 */
		private boolean isMoving = false;
		private Playable moving = null;

		@Override
		protected void update() {
			if (playlist == null || service == null) {
				return;
			}

			// Each Playable adds its enhanced list element, and its byte size is added to a
			// running total for the title; for example, items of 10 MB and 5 MB give 15 MB for
			// bytesToString.
			Vector newList = new Vector();
			getSelectedIfPresent();

			Playable[] items = playlist.getItems();
			long size = 0;

			for (int i = 0; i < items.length; i++) {
				Playable newE = items[i];
				size = size +  newE.getSize();
				newList.addElement(newE.getEnhancedListElement());
			}
			// While in move mode, the title prompts for a destination instead of showing the name
			// and total size.
			final String title = isMoving ? "Click destination" : SU.concat("Playlist: ", playlist.getName(), " (", Utilities.bytesToString(size), ")");
			// setTitle is posted to the event thread because update() can run on another thread,
			// as playlistUpdated calls updateInNewThread.
			XScreenManager.runInEventThread(this, new Runnable() { public void run() { setTitle(title); } });

			setElements(newList);

		}

		private Playable getSelectedIfPresent()
		{
			// Yields the selection only when it is a Playable and null otherwise, so callers must
			// check for null.
			Object o = list.getSelectedItemIfPresent();

			if (o instanceof Playable) {
				o = (Playable)o;
			} else {
				o = null;
			}

			return (Playable)o;
		}


		private ObjectMenuItem getViewEpisodeItem(Playable p) {
			return new ObjectMenuItem("View Selected", (short) 100, 1, p) {
				public void myRun() {
					showSelection((Playable)getObject());
				}
			};
		}

		private ObjectMenuItem getPlayPauseItem(Playable p) {
			return new ObjectMenuItem("Play/Pause", (short)103, 1, p) {
				public void myRun() {
					doPlay((Playable)getObject());
				}
			};
		}

		private ObjectMenuItem getMoveItem(Playable p) {
			return new ObjectMenuItem("Move item (M)", (short) 106, 1, p) {
				public void myRun() {
					startMove((Playable)getObject());
				}
			};
		}

		/**
		 * Redraws at once so that update() puts the move prompt in the title.
		 */
		private void startMove(Playable p) {
			isMoving = true;
			moving = p;
			updateScreen(true);
		}



		private ObjectMenuItem getDeleteEpisodeItem(Playable p) {
			return new ObjectMenuItem("Remove Selected (del)", (short) 475, 10, p) {
				public void myRun() {
					doDelete(false, (Playable)getObject());
				}
			};
		}

		private ObjectMenuItem getReallyDeleteEpisodeItem(Playable p) {
			return new ObjectMenuItem("Remove and Delete (alt+del)", (short) 476, 10, p) {
				public void myRun() {
					doDelete(true, (Playable)getObject());
				}
			};
		}


		/**
		 * Accepts any AndroidScreen; it always changes the service's active playlist, and it
		 * repoints the caller's playlist only when the caller is a PlaylistScreen.
		 */
		public static void switchPlaylists(final AndroidScreen context, final PodcatcherService service) {

			Playlist.choosePlaylist(context, service, "Switch to which playlist?", new Playlist.PlaylistChoiceHandler() {
				public void playlistChosen(Playlist newPlaylist) {
					// Choosing the playlist that is already active does nothing.
					if (newPlaylist == service.getPodcastManager().getActivePlaylist()) {
						return;
					}

					if (newPlaylist != null) {
						service.getPodcastManager().setActivePlaylist(newPlaylist);
						if (context instanceof PlaylistScreen) {
							PlaylistScreen s = (PlaylistScreen)context;
							// The listener moves from the old playlist to the new one before the
							// redraw, so only the new playlist triggers updates on this screen.
							s.playlist.removePlaylistListener(s);
							s.playlist = newPlaylist;
							s.playlist.addPlaylistListener(s);
							s.updateScreen(true);
						}
					}
				}

			});
		}


		/**
		 * what is the mode chosen in the Quick Add dialog (1 New, 2 Unfinished, 3 Both). The work
		 * is queued on the background processor, and the fill itself runs under a
		 * BetterForegroundRunner titled "Adding content to playlist".
		 */
		private void quickAdd(final int what, final Playlist playlist) {
			service.getBgProcessor().addTask(new Runnable() { public void run() {
				Playlist.PlaylistSortSettings settings = Playlist.PlaylistSortSettings.getDefault(playlist);
				// If the playlist names no source podcasts, every podcast the manager holds is
				// used instead.
				Vector podcasts = playlist.getSourcePodcasts();
				if (podcasts.size() == 0) {
					podcasts = service.getPodcastManager().getPodcasts();
				}

				PlaylistAddScreen.PlaylistFiller f = new PlaylistAddScreen.PlaylistFiller(service, playlist, what, settings.lastPlayedFirst, settings, podcasts);

				BetterForegroundRunner runner = new BetterForegroundRunner(PlaylistScreen.this, "Adding content to playlist", null, null, f);
				runner.start();
			}
			});
		}


		/**
		 * Acts on the current selection and ignores the call when nothing Playable is selected.
		 */
		public void doDelete(boolean alt)
		{
			Playable p = getSelectedIfPresent();
			if (p != null) {
				doDelete(alt, p);
			}
		}
		public void doDelete(boolean alt, Playable p)
		{
			// With alt and an Episode, the user is asked first, and then the episode is dequeued,
			// the playlist saved and the episode deleted through the podcast manager; in every
			// other case (no alt, or a Playable that is not an Episode) the item is only removed
			// from the playlist, without asking.
			if (alt && p instanceof Episode) {
				final Episode e = (Episode)p;
				PodcatcherOS.askAboutDelete(this, service, "Are you sure you want to delete this episode?", new Runnable() {
					public void run() {
						playlist.dequeue(e, "PlaylistScreen.doDelete on playlist screen (1)");
						playlist.save();
						Vector<Episode> v = new Vector<Episode>();
						v.addElement(e);
						service.getPodcastManager().deleteEpisodes(v, false, PlaylistScreen.this, true, true);
					}
				});

			} else {
				playlist.dequeue(p, "PlaylistScreen.doDelete on playlist screen (2)");
				playlist.save();
			}

			// In the alt case this runs as soon as the question is shown, before the user answers.
			updateScreen(true);
		}

		public void doSeek(int direction) {
			doSeek(service, direction, null);
		}

		@Override
		protected void onDestroy() {
			// playlist is still null if the service never connected.
			if (playlist != null) {
				playlist.removePlaylistListener(this);
			}
			super.onDestroy();
		}

		/**
		 * Invoked by the playlist when it changes; the redraw goes through updateInNewThread and
		 * not the caller's thread.
		 */
		public void playlistUpdated(Playlist playlist) {
			updateInNewThread();
		}

		public void doPlay() {
			doPlay(getSelectedIfPresent());
		}

		/**
		 * While anything is playing, the call toggles pause whichever item p is; only when nothing
		 * is playing does it start p.
		 */
		public void doPlay(Playable p) {
			if (p != null) {
				if (service.getPlayerManager().isPlaying()) {
					service.getPlayerManager().togglePause("doPlay on PlaylistScreen1", true);
				} else  {
					if (p != null) {
						service.getPlayerManager().play(p);
					} else {
						service.getPlayerManager().togglePause("doPlay on PlaylistScreen2", true);
					}
				}
			}
		}

		protected void showPlaylist() {
			switchPlaylists(this, service);
		}

		@Override
		protected boolean onKeyDown(int keyCode, int time, int character, boolean alt, boolean shift,
				KeyEvent e) {

			// m or M puts the current selection into move mode.
			if (character == 'm' || character == 'M') {
				startMove(getSelectedIfPresent());
				return true;
			}

			return super.onKeyDown(keyCode, time, character, alt, shift, e);
		}

		public void togglePreserved(Episode e) {
			if (e != null) {
				e.setPreserved(!e.isPreserved());
			}


		}

		public void togglePreserved() {
			Playable p = getSelectedIfPresent();
			// Only Episodes carry a preserved flag; other Playables, or no selection, are ignored.
			if (p instanceof Episode) {
				Episode e = (Episode)p;
				togglePreserved(e);
			}
		}

		/**
		 * In move mode the clicked position is the destination index for playlist.move, and the
		 * mode is cleared even when no item was recorded.
		 */
		protected void onItemClick(Object obj, EnhancedItemWrapper wrapper, int position) {
			if (isMoving) {
				if (moving != null) {
					playlist.move(moving, position);
				}
				moving = null;
				isMoving = false;
				updateScreen(true);
			} else {
				viewItem(obj);
			}
		}

		protected void viewItem(Object o) {
			if (o instanceof Playable) {
				showSelection((Playable)o);
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			// The listener is removed while the screen is paused so that changes made then do not
			// rebuild it; onResume registers it again.
			if (playlist != null) {
				playlist.removePlaylistListener(this);
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (playlist != null) {
				playlist.addPlaylistListener(this);
			}
		}

}
