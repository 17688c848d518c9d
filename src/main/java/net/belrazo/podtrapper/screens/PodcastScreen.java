package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.download.Download;
import net.belrazo.podtrapper.media.ContainerListener;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.ref.PodcastRef;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PlayableContainerScreen;
import net.belrazo.podtrapper.screens.actions.PlayableScreen;
import net.belrazo.podtrapper.screens.actions.PreservableScreen;
import net.belrazo.podtrapper.screens.actions.SeekableScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.xui.XScreenManager;

/**
 * Shows one podcast's episodes, filtered by viewMode and ordered by sortMode. The screen listens
 * to the podcast so that changes to its episodes rebuild the list.
 */
public class PodcastScreen extends ListScreen implements ContainerListener, DeletableScreen, SeekableScreen,
		PlayableScreen, UpdatableScreen, PlayableContainerScreen, PreservableScreen {

	private int viewMode;
	private int sortMode;

	public static final int VIEW_ORDER_NEWEST_FIRST = 0;
	public static final int VIEW_ORDER_NEWEST_LAST = 1;

	public static final int VIEW_READY_AVAIL = 0;
	public static final int VIEW_READY_ONLY = 1;
	public static final int VIEW_READY_AVAIL_DELETED = 2;

	private Podcast podcast;
	private PodcatcherService service;

	/**
	 * The podcast is passed as a PodcastRef under the "podcast" key. onServiceConnected reads it
	 * back with the same key, so both places must agree.
	 */
	public static Intent createIntent(Context context, Podcast p) {
		Intent i = new Intent().setClass(context, PodcastScreen.class);
		i.putExtra("podcast", new PodcastRef(p));
		return i;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    connectToService();
    }
	
	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		// podcast stays null until the service connects. That is why onDestroy checks it before
		// removing the listener.
		podcast = ((PodcastRef) getIntent().getParcelableExtra("podcast")).getPodcast(service);
		viewMode = podcast.getViewMode();
		sortMode = podcast.getSortMode();
		setTitle(podcast.getDisplayTitle());
		// This listener must be removed in onDestroy, or the podcast keeps calling back into a
		// finished screen.
		podcast.addContainerListener(this);
		super.onServiceConnected(service);
		updateScreen(true);
	}

	protected void tabLongClicked(int tabNum) {
		switch (tabNum) {
		// A long press on tab 3 updates the podcast feed. Every other tab keeps its default
		// behaviour.
		case 3:
			update.run();
			break;
		default:
			super.tabLongClicked(tabNum);
			break;
		}
	}

	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(update);
		menu.add(updateAndSort);
		menu.add(editPodcastItem);
		menu.add(email);
		menu.add(getSwitchViewItem());
		menu.add(invertSort);
		menu.add(downloadAllItem);
		menu.add(new HelpMenuItem(this, "podcast"));
	}

	protected void onContextMenu(Object o, PtMenu menu) {
		if (o instanceof Episode) {
			Episode e = (Episode) o;
			menu.add(getViewMenuItem(e));
			menu.add(getPlayPauseMenuItem(e));
			menu.add(getRedownloadItem(e));
			menu.add(getMarkListenedItem(e));
			menu.add(getDeleteEpisodeItem(e));
			menu.add(new DeletePriorItem(e));
			menu.add(getEmailEpisodeMenuItem(e));
		}
		super.onContextMenu(o, menu);
	}

	public Podcast getPodcast() {
		return podcast;
	}

	private MyMenuItem downloadAllItem = new MyMenuItem("Download All Episodes", (short) 190, 10) {
		public void myRun() {
			XScreenManager.askYesNo(PodcastScreen.this,
					"Download all undownloaded episodes on this screen?", false,
					new Runnable() {
						public void run() {
							new Thread() {
								public void run() {
									// This runs on its own thread, walking the displayed entries
									// from last to first. Only episodes that are not fully
									// downloaded are reset and queued. getDownload can return null
									// after the reset, and those episodes are skipped.
									for (int i = getCount() - 1; i >= 0; i--) {
										Episode e = (Episode) elementAt(i);
										if (!e.isDownloadComplete()) {
											e.resetDownload(true, false, true, false, false);
											Download d = e.getDownload();
											if (d != null) {
												service.getDownloadQueue().appendDownload(d);
											}
										}

									}
									// Refreshes the list once, after every episode has been
									// queued.
									PodcastScreen.this.update();
								}
							}.start();
						}
					});
		}
	};

	private MyMenuItem update = new MyMenuItem("Update Podcast", (short) 101, 10) {
		public void myRun() {
			podcast.update(true);
		}
	};

	private MyMenuItem updateAndSort = new MyMenuItem("Update and sort", (short) 102, 10) {
		public void myRun() {
			podcast.update(true, true);
		}
	};

	private MyMenuItem editPodcastItem = new MyMenuItem("Podcast Settings", (short) 105, 10) {
		public void myRun() {
			startActivity(EditPodcastScreen.createIntent(PodcastScreen.this, podcast));
		}
	};

	private MyMenuItem email = new MyMenuItem("Email Podcast", (short) 150, 10) {
		public void myRun() {
			PodcatcherService.emailPodcast(PodcastScreen.this, podcast);
		}
	};

	private MyMenuItem invertSort = new MyMenuItem("Invert Sort", (short) 130, 10) {
		public void myRun() {
			// Toggles between 0 and 1, the VIEW_ORDER constants. Any other stored value becomes 0.
			// The new mode is saved on the podcast before the screen is redrawn.
			if (sortMode == 0) {
				sortMode = 1;
			}
			else {
				sortMode = 0;
			}
			podcast.setSortMode(sortMode);
			podcast.save();
			updateScreen(true);
		}
	};

	@Override
    protected void onDestroy() {
		if (podcast != null) {
			podcast.removeContainerListener(this);
		}
	    super.onDestroy();
    }


	/**
	 * VIEW_READY_AVAIL_DELETED shows every episode and VIEW_READY_AVAIL hides deleted ones. Any
	 * other value, VIEW_READY_ONLY included, shows only fully downloaded episodes.
	 */
	private boolean shouldShowEpisode(Episode e) {
	    return viewMode == VIEW_READY_AVAIL_DELETED ? true :
	    	   viewMode == VIEW_READY_AVAIL ? !e.isDeleted() :
	    		   e.isDownloadComplete();
    }


	/**
	 * These parameters shadow the fields of the same name. VIEW_ORDER_NEWEST_FIRST keeps the order
	 * of podcast.getEpisodes(). Any other sortMode walks that list backwards.
	 */
	private void updateList(int viewMode, int sortMode) {
		Vector newList = new Vector();
		getSelectedEpisodeIfPresent();
		Vector eps = podcast.getEpisodes();
		if (sortMode == VIEW_ORDER_NEWEST_FIRST) {
			for (int i = 0; i < eps.size(); i++) {
				Episode newE = (Episode) eps.elementAt(i);
				if (shouldShowEpisode(newE)) {
					newList.addElement(newE.getEnhancedListElement());
				}
			}
		}
		else {
			int j = 0;
			for (int i = eps.size() - 1; i >= 0; i--) {
				Episode newE = (Episode) eps.elementAt(i);
				if (shouldShowEpisode(newE)) {
					newList.addElement(newE.getEnhancedListElement());
					j++;
				}
			}
		}
		setElements(newList);
	}

	/**
	 * Callers treat null as "nothing selected". The cast fails if the selected item is not an
	 * Episode.
	 */
	private Episode getSelectedEpisodeIfPresent() {
		return (Episode) getSelectedItemIfPresent();
	}

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
	    if (obj instanceof Episode) {
	    	showEpisode((Episode) obj);
	    }
    }

	protected void viewItem(Object o) {
		if (o instanceof Episode) {
			showEpisode((Episode) o);
		}
	}

	private MyMenuItem getViewMenuItem(final Episode e) {
        return new ObjectMenuItem("View Episode", (short) 100, 1, e) {
            public void myRun() {
            	showEpisode(((Episode) getObject()));
            }
        };
    }
	
	private MyMenuItem getPlayPauseMenuItem(final Playable e) {
	    String s = e.isPlaying() ? "Pause" : "Play";
		return new ObjectMenuItem(s, (short) 103, 1, e) {
            public void myRun() {
            	Playable ep = (Playable) getObject();
            	ep.playOrPause("Play/Pause menu item");
            }
        };
	}
	
	/**
	 * Returns true even when no episode is selected.
	 */
	protected final boolean doDownload() {
		Episode e = getSelectedEpisodeIfPresent();
		if (e != null) {
			e.reDownload(this);
		}
		return true;
	}
	
	private MyMenuItem getMarkListenedItem(Episode o) {
		return new ObjectMenuItem("Mark Listened", (short) 110, 10, o) {
			public void myRun() {
				PlaybackScreen.markListened(((Episode) getObject()));
			}
		};
	}

	private MyMenuItem getDeleteEpisodeItem(final Episode e) {
		return new ObjectMenuItem("Delete Episode (del)", (short) 105, 10, e) {
			public void myRun() {
				doDelete(false, ((Episode) getObject()));
			}
		};
	}

	private MyMenuItem getRedownloadItem(final Episode e) {
    	return new ObjectMenuItem("Download Episode (G)", (short) 104, 4, e) {
		    public void myRun() {
			    ((Episode) getObject()).reDownload(PodcastScreen.this);
		    }
	    };
    }

	protected void update() {
		updateList(viewMode, sortMode);
	}

	private void doDelete(Vector eps) {
		doDelete(eps, false);
	}

	private void doDelete(Vector eps, boolean completely) {
		service.getPodcastManager().deleteEpisodes(eps, completely, this, true, true);
	}

	private MyMenuItem getSwitchViewItem() {
        return new MyMenuItem("Change View", (short) 110, 2) {
            public void myRun() {
            		String[] names = { "View Standard", "View Downloaded Only", "View Deleted", "Cancel" };
            		int[] values = { VIEW_READY_AVAIL, VIEW_READY_ONLY, VIEW_READY_AVAIL_DELETED, -1 } ;
            		// The current viewMode is preselected. The chosen mode is saved on the podcast
            		// and the list is rebuilt.
            		XScreenManager.askChoices(PodcastScreen.this, "Select View Mode:", names, values, viewMode, new XScreenManager.DlgChoiceHandler() {
						public void handleChoice(Object name, int value) {
							if (value == -1) return;
							viewMode = value;
							podcast.setViewMode(viewMode);
						    podcast.save();
							updateScreen(true);
						}
            		});
            }
        };
	}
	
	private MyMenuItem getEmailEpisodeMenuItem(final Episode e) {
		return new ObjectMenuItem("Email Episode", (short) 115, 10, e) {
			public void myRun() {
				PodcatcherService.emailEpisode(PodcastScreen.this, (Episode) getObject());
			}
		};
	}

	public void doDelete(boolean alt) {
		Episode e = getSelectedEpisodeIfPresent();
		if (e != null) {
			doDelete(alt, e);
		}
	}
	
	public void doDelete(final boolean alt, final Episode e) {
		// alt selects the stronger removal. It changes the prompt wording and is passed on as the
		// "completely" flag.
		PodcatcherOS.askAboutDelete(this, service,
				alt ?
				"Are you sure you want to remove all record of this episode? This may trigger it to be downloaded again during the next feed update." :
				"Are you sure you want to delete this episode?"
                , new Runnable() {
	           		public void run() {
	           			Vector toDelete = new Vector();
	           			toDelete.addElement(e);
	           			doDelete(toDelete, alt);
	           		}
           	}
           );
	}
	
	public void doPlay() {
		Playable e = getSelectedEpisodeIfPresent();
		if (e != null) {
			e.playOrPause("doPlay on PodcastScreen");
		}
	}

	public void doSeek(int direction) {
		doSeek(service, direction, null);
	}
	
	/**
	 * Does nothing for null, so a call with no selection has no effect.
	 */
	public void togglePreserved(Episode e) {
		if (e != null) {
			e.setPreserved(!e.isPreserved());
		}
    }

	public void togglePreserved() {
		togglePreserved(getSelectedEpisodeIfPresent());
    }

	/**
	 * Called when the podcast's contents change. The rebuild runs on another thread instead of the
	 * calling one.
	 */
	public void containerContentChanged() {
		updateInNewThread();
	}

    /**
     * Only an Episode is returned. Anything else gives an empty Vector.
     */
    public Vector getCurrentPlayables(Object toAdd) {
	    Vector v = new Vector();
	    if (toAdd instanceof Episode) {
	    	v.addElement(toAdd);
	    }
	    return v;
    }
    
    /**
     * Always holds exactly one element, which is null when nothing is selected.
     */
    public Vector getCurrentPlayables() {
        Vector v = new Vector();
        v.addElement(getSelectedEpisodeIfPresent());
        return v;
    }

    /**
     * Deletes the chosen episode and every episode after it in the list as currently displayed.
     * Which episodes count as "below" therefore depends on sortMode. Preserved episodes are always
     * kept.
     */
    private class DeletePriorItem extends MyMenuItem {
    	private Episode deleteBelowEpisode;
        public DeletePriorItem(Episode e) {
            super("Delete Below", (short) 600, 10);
            deleteBelowEpisode = e;
        }

        public void myRun() {
            XScreenManager.askDelete(PodcastScreen.this, "Are you sure you want to delete this episode and those below it?", false, new Runnable() {
               public void run() {
            	   int count = list.getSize();
            	   boolean delete = false;
            	   Vector toDelete = new Vector();
            	   for (int i = 0; i < count; i++) {
            		   Playable cur = (Playable) elementAt(i);
            		   // Once the chosen episode is found, the flag stays set. This means the
            		   // chosen episode itself is included. If it is not in the list, nothing is
            		   // deleted.
            		   if (!delete && deleteBelowEpisode.equals(cur)) {
            			   delete = true;
            		   }
            		   // Entries that are not Episodes, and preserved episodes, are never
            		   // collected.
            		   if ((cur instanceof Episode) && !((Episode) cur).isPreserved()) {
            			   if (delete) {
            				   toDelete.addElement(cur);
            			   }
            		   }
            	   }
            	   doDelete(toDelete);
               }
            });
        }

    }
}
