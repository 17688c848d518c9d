/*
 * Builds the main podcast list screen. It collects podcasts from the service's podcast manager,
 * groups tagged podcasts under tag entries, adds folder shortcuts and fixed entries, then sorts
 * them and hands them to the list. The list is rebuilt through updateInNewThread when the service
 * connects, when the podcast list changes, when the view mode changes, or when a tag is entered or
 * left. The service arrives asynchronously in onServiceConnected, so the actions here read the
 * service field, and the launch-source check waits until that field is set. The launch source from
 * the intent decides whether the screen jumps straight to playback when it opens.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.EpisodeDeleter;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.StartupTask;
import net.belrazo.podtrapper.media.ContainerListener;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Folder;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.PodcastListListener;
import net.belrazo.podtrapper.media.RecycleBin;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PlayableContainerScreen;
import net.belrazo.podtrapper.screens.actions.UpdatableScreen;
import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MediaContainerItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;
import net.belrazo.podtrapper.xml.opml.OpmlManager;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.SimpleSortingVector;

/**
 * Abstract class. Subclasses supply podcast search and recommendations, and createIntent launches
 * the PodcatcherMainScreenOS class.
 */
public abstract class PodcatcherMainScreen extends ListScreen implements
		 DeletableScreen, UpdatableScreen, PlayableContainerScreen, PodcastListListener {

	private MyMenuItem updatePodcastsItem;
	private MyMenuItem addManyItem;
	private MyMenuItem aboutItem;
	private MyMenuItem downloadFile;

	private AddPodcastsItem addPodcastsListItem;
	private RecentlyPlayedItem recentlyPlayedItem;
	/**
	 * Entry for the file browser. It is kept as a field so the comparator can recognise it by
	 * identity and give it the last sort position.
	 */
	protected Folder rootFolder;
	protected PodcatcherService service;
	/**
	 * Fixed list entry that opens the recently played screen. update shows it only when the player
	 * manager reports at least one recently played item.
	 */
	public static class RecentlyPlayedItem implements EnhancedItemContainer {
		private EnhancedItem mItem = new EnhancedItem(this);
		public RecentlyPlayedItem() {
			mItem.setTitle("Recently Played");
		}
		public EnhancedItemBase getEnhancedListElement() {
			return mItem;
		}

		public String getTitle() {
			return mItem.getTitle();
		}
	}
	/**
	 * Fixed list entry that opens the same add-podcasts choice dialog as the menu item.
	 */
	public static class AddPodcastsItem implements EnhancedItemContainer {
		private EnhancedItem mItem = new EnhancedItem(this);
		public AddPodcastsItem() {
			mItem.setTitle("Add Podcasts...");
			mItem.setSubtitle("Click here to subscribe");
		}
		public EnhancedItemBase getEnhancedListElement() {
			return mItem;
		}

		public String getTitle() {
			return mItem.getTitle();
		}
	}
	PtRichTextField info;
	/**
	 * Launch sources, passed as an int intent extra. checkSource jumps to playback only for the
	 * widget text, foreground notification and unknown values.
	 */
	public static final int SOURCE_NONE = 0;
	public static final int SOURCE_WIDGET_TEXT = 1;
	public static final int SOURCE_UNKNOWN = 2;
	public static final int SOURCE_FOREGROUND_SERVICE_NOTIFICATION = 3;
	public static final int SOURCE_SELF = 4;
	public static final int SOURCE_TABS = 5;
	
	public static final String EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE = "net.belrazo.podtrapper.screens.PodcatcherMainScreen.source";
	/**
	 * Builds an intent for the concrete subclass with the source extra set. An intent that lacks
	 * the extra is treated as SOURCE_UNKNOWN.
	 */
	public static Intent createIntent(Context c, int source) {
		return new Intent().setClass(c, PodcatcherMainScreenOS.class)
			.putExtra(EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE, source);
	}
	
	/**
	 * The menu items are built once here and reused each time the options menu is created. Their
	 * actions run later, after the service is connected.
	 */
	protected PodcatcherMainScreen() {
		updatePodcastsItem = new MyMenuItem("Update All", (short) 101, 1) {
			public void myRun() {
				service.getPodcastManager().updateAllPodcasts(true);
			}
		};
		addManyItem = new MyMenuItem("Add Podcasts", (short) 100, 3) {
			public void myRun() {
				addPodcasts();
			}
		};
		aboutItem = new MyMenuItem("About", (short) 670, 3) {
			public void myRun() {
				String aboutText = "Version "+Podcatcher.APP_VERSION+"\nRegister at "+Podcatcher.REG_WEBSITE+"\nGet support and more information at "+Podcatcher.APP_WEBSITE;
				startActivity(GenericTextDisplayScreen.
						createIntent(PodcatcherMainScreen.this, "About "+Podcatcher.APP_NAME, aboutText));
			}
		};
		 downloadFile = new MyMenuItem("Download File", (short) 180, 3) {
				public void myRun() {
					startActivity(DownloadFileScreen.createIntent(PodcatcherMainScreen.this));
				}
		};
	}

	/**
	 * Bit flags for viewMode. Of these, only VIEW_ALL is tested, by viewEmpty.
	 */
	public static int VIEW_ALL = 1;
	public static int VIEW_WITH_EPISODES = 2;
	public static int VIEW_IN_GROUPS = 4;
	public static String VIEW_ALL_LABEL = "View All";
	public static String VIEW_WITH_EPISODES_LABEL = "Filter for Ready Episodes";

	
	public static String IS_EXISTING =
		"com.example.podtrapper.screens.PodcatcherMainScreen.IS_EXISTING";
	/**
	 * The flag marks a recreated screen so onCreate can tell it apart from a fresh launch.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_EXISTING, true);
	}
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		addPodcastsListItem = new AddPodcastsItem();
		recentlyPlayedItem = new RecentlyPlayedItem();
		rootFolder = new Folder(service, "root");
		// The optional corporate message is added above the list as a header that can't be
		// selected.
		if (CorpSettings.MAIN_SCREEN_MESSAGE != null) {
			PtRichTextField f = new PtRichTextField(this);
			f.setText(CorpSettings.MAIN_SCREEN_MESSAGE);
			list.addHeaderView(f, null, false);
		}
		if (b != null && b.getBoolean(IS_EXISTING, false)) {
			//treat as self invoked so we don't automatically launch playback
			//screen, but we don't keep coming back to main screen on each
			//playback screen back press
			mSource = SOURCE_SELF;
		} else {
			// A launch intent without the extra counts as SOURCE_UNKNOWN, which also jumps to
			// playback.
			mSource = getIntent().getIntExtra(EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE,
				SOURCE_UNKNOWN);
		}
		checkSourceOnResume = true;
		// The list, the title and the source check all wait for onServiceConnected.
		connectToService();
	}

	/**
	 * Loaded from settings once the service connects. It is 0 until then, and viewEmpty treats 0
	 * as filtered.
	 */
	protected int viewMode = 0;
	/**
	 * Null means the top-level list; otherwise the list shows only this tag's podcasts.
	 */
	private Tag currentTag = null;
	/**
	 * Tags are keyed by lower-cased name, so "News" and "news" share one entry. Entries are reused
	 * across rebuilds rather than recreated.
	 */
	private Hashtable tags = new Hashtable();
	/**
	 * The tag title takes precedence over trial status. With no service yet, the plain title is
	 * used.
	 */
	private void setTitle() {
		if (currentTag != null) {
			setTitle("Tag: "+currentTag.getTitle());
		} else if (service != null && !service.isRegistered()) {
			if (!service.isRegistered()) {
				setTitle("Main Screen (Trial)");
			}
		} else {
			setTitle("Main Screen");
		}
	}
	
	/**
	 * Long-pressing tab 3 updates every podcast; other tabs keep the base behaviour.
	 */
	protected void tabLongClicked(int tabNum) {
		switch(tabNum) {
		case 3:
			service.getPodcastManager().updateAllPodcasts(true);
			break;
		default:
			super.tabLongClicked(tabNum);
			break;
		}
	}
	
	protected int getTabNum() {
		return 1;
	}
	protected boolean screenNeedsTabs() {
		return true;
	}
	
	/**
	 * The service field must be set before anything below reads it. Registering the list listener
	 * makes later podcast list changes call podcastListUpdated.
	 */
	protected void onServiceConnected(PodcatcherService svc) {
		this.service = svc;
		viewMode = service.getSettings().getMainViewMode();
		service.getPodcastManager().addPodcastListListener(this);
		super.onServiceConnected(svc);
		updateInNewThread();
		setTitle();
		// Runs the source check that onResume skipped while service was still null.
		checkSource();
		checkSourceOnResume = false;
	}

	/**
	 * Unregisters so the podcast manager stops calling back into a destroyed screen.
	 */
	protected void onDestroy() {
		if (service != null)
			service.getPodcastManager().removePodcastListListener(this);
		super.onDestroy();
	}
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(getSwitchViewItem());			   
		menu.add(updatePodcastsItem);
		menu.add(addManyItem);
		menu.add(downloadFile);
		menu.add(aboutItem);
		menu.add(new HelpMenuItem(this, "main"));
	}
	
	/**
	 * The item carries its container, so the action applies to the entry the menu was opened for,
	 * not to whatever is selected when it runs.
	 */
	private ObjectMenuItem getViewPodcastItem(final EnhancedItemContainer i) {
		return new ObjectMenuItem("View Episodes", (short) 100, 1, i) {
			public void myRun() {
				viewItem(getObject());
			}
		};
	}

	/**
	 * Update and settings apply only to podcasts. Delete is offered for every container, and
	 * doDelete ignores the types it can't remove.
	 */
	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
		if (o instanceof EnhancedItemContainer) {
			EnhancedItemContainer c = (EnhancedItemContainer) o;
			menu.add(getViewPodcastItem(c));
			if (c instanceof Podcast) {
				Podcast p = (Podcast) c;
				menu.add(getUpdatePodcastItem(p));
				menu.add(getEditPodcastItem(p));				
			}
			menu.add(getDeletePodcastItem(c));
		}
	}
	
	/**
	 * Escape first leaves an open tag and rebuilds the top level. Only at the top level does it
	 * ask to move the app to the background; it returns whether the key was handled.
	 */
	protected boolean handleEscape() {
		boolean z;
		if (currentTag != null) {
			currentTag = null;
			updateInNewThread();
			z = true;
		} else {
			z = XScreenManager.requestBackground();
		}
		return z;
	}

	protected boolean onKeyDown(int keycode, int time, int character,
			boolean alt, boolean shift, KeyEvent keyEvent) {
		// 27 is the ASCII escape character. If handleEscape declines it, the key goes on to the
		// base handler.
		return (character == 27 && handleEscape()) ? true
				: super.onKeyDown(keycode, time, character, alt, shift,
						keyEvent);
	}

	/**
	 * Always true here; a subclass may override it to list tagged podcasts directly.
	 */
	public boolean viewInGroups() {
		return true;
	}

	/**
	 * Tests the VIEW_ALL bit. Mode 1 gives true; mode 2 gives false, which filters out podcasts
	 * with nothing left to play.
	 */
	public boolean viewEmpty() {
		return (viewMode & VIEW_ALL) != 0;
	}

	/**
	 * Synchronized so two rebuild threads can't fill the shared tag table at once. The new element
	 * list is built on the side and only then passed to setElements.
	 */
	protected synchronized void update() {
		if (service != null) {
			SimpleSortingVector newList = new SimpleSortingVector();
			Vector podcasts = service.getPodcastManager().getPodcasts();
			getSelectedPodcastIfPresent();
			if (viewInGroups())
				resetTags();
			for (Enumeration e = podcasts.elements(); e.hasMoreElements();) {
				Podcast newP = (Podcast) e.nextElement();
				String tags = newP.getTags();
				// A podcast without tags is listed directly, but only if the view shows
				// everything, if it has episodes left to play, or if it has no episodes at all.
				if (!viewInGroups() || tags == null || tags.length() <= 0) {
					if (viewEmpty() || newP.getNumEpisodesLeftToPlay() > 0 || newP.getEpisodeCount() == 0)
						newList.addElement(newP.getEnhancedListElement());
				} else {
					String[] individualTags = Podcast.parseTags(tags);
					// A podcast with several tags joins each of them. A tag's list entry is added
					// only when its first podcast arrives, so it appears once however many
					// podcasts share it. Tag entries are not filtered by view mode.
					for (int j = individualTags.length - 1; j >= 0; j--) {
						String tagName = individualTags[j];
						Tag tag = getTag(tagName);
						tag.addPodcast(newP);
						if (tag.size() == 1) {
							newList.addElement(tag.getEnhancedListElement());
						}
					}
				}
			}
			// Inside a tag, the list is rebuilt from that tag's podcasts alone, with the same
			// zero-episode case used above.
			if (currentTag != null) {
				newList.removeAllElements();
				// currentTag is the same object that is kept in the table, so its podcasts were
				// just refilled above.
				Vector tagPodcasts = currentTag.getPodcasts();
				for (int j = tagPodcasts.size() - 1; j >= 0; j--) {
					Podcast newP = (Podcast) tagPodcasts.elementAt(j);
					if (viewEmpty() || newP.getNumEpisodesLeftToPlay() > 0 || newP.getEpisodeCount() == 0)
						newList.addElement(newP.getEnhancedListElement());
				}
			}
			setTitle();

			// Folder shortcuts from settings are listed at both levels, including inside a tag.
			Vector shortcuts = service.getSettings().getFolderShortcuts();
			for (Enumeration e = shortcuts.elements(); e.hasMoreElements();) {
				Folder newF = (Folder) e.nextElement();
				newList.addElement(newF.getEnhancedListElement());
			}
			// Fixed entries appear only at the top level. The recycle bin and recently played
			// entries appear only when they have something in them.
			if (currentTag == null) {
				if (service.getRecycleBin().count() > 0)
					newList.addElement(service.getRecycleBin().getEnhancedListElement());
				newList.addElement(rootFolder.getEnhancedListElement());
				newList.addElement(addPodcastsListItem.getEnhancedListElement());
				if (service.getPlayerManager().getRecentlyPlayedCount() > 0)
					newList.addElement(recentlyPlayedItem.getEnhancedListElement());
			}

			if (podcasts.size() <= 0) {
				String text;
				if (service.getAvailableBackupVersions().length > 0)
					text = infoTextBackups;
				else
					text = infoTextNoBackups;
			}

			// Counts are recomputed after all podcasts are assigned, so each tag totals its full
			// set of podcasts.
			if (viewInGroups())
				updateTags();
			// The finished list is sorted with listComparator; see its priority order below.
			newList.setSortComparator(listComparator);
			newList.reSort();
			setElements(newList);
		}
	}

	/**
	 * Looks up the tag, or creates it, by lower-cased name. The first spelling seen becomes the
	 * tag's displayed title.
	 */
	private Tag getTag(String tagName) {
		Tag tag = (Tag) tags.get(tagName.toLowerCase());
		if (tag == null) {
			tag = new Tag(tagName);
			tags.put(tagName.toLowerCase(), tag);
		}
		return tag;
	}

	/**
	 * Groups the podcasts that share a tag into one list entry. It listens to each member, so a
	 * change in any of them refreshes its counts.
	 */
	public static class Tag implements EnhancedItemContainer,
			ContainerListener {
		private Vector podcasts = new Vector();
		private MediaContainerItem mItem = new MediaContainerItem(false, false, this);
		private String mName;

		public Tag(String name) {
			mName = name;
		}

		public Vector getPodcasts() {
			return podcasts;
		}

		public int size() {
			return podcasts.size();
		}

		/**
		 * Listeners are removed before clearing, so podcasts that lose the tag stop refreshing
		 * this entry.
		 */
		public synchronized void reset() {
			for (int i = podcasts.size() - 1; i >= 0; i--)
				((Podcast) podcasts.elementAt(i)).removeContainerListener(this);
			podcasts.removeAllElements();
		}

		public synchronized void addPodcast(Podcast p) {
			podcasts.addElement(p);
			p.addContainerListener(this);
		}

		public EnhancedItemBase getEnhancedListElement() {
			return mItem;
		}

		public String getTitle() {
			return mName;
		}

		public void containerContentChanged() {
			updateItem();
		}

		/**
		 * The same five-slot array, indexed as in the comment below, is passed to every member's
		 * getCounts, and its values are then copied into the item.
		 */
		public synchronized void updateItem() {
			// new, finished, partial, downloading, won't download
			int[] counts = new int[5];
			boolean lastPlayed = false;
			boolean isPlaying = false;
			mItem.setTitle(getTitle());
			for (int i = podcasts.size() - 1; i >= 0; i--) {
				Podcast p = (Podcast) podcasts.elementAt(i);
				p.getCounts(counts);
				// The tag is marked last played if the settings' last played episode belongs to
				// any member, and playing if that episode is playing now. A value that isn't an
				// Episode leaves both flags false.
				Playable e = p.getService().getSettings().getLastPlayed();
				if (e instanceof Episode) {
					if (((Episode) e).getPodcast().equals(p)) {
						if (e.isPlaying()) {
							lastPlayed = isPlaying = true;
						} else {
							lastPlayed = true;
						}
					}
				}
			}
			mItem.setNumNew(counts[0]);
			mItem.setNumFinished(counts[1]);
			mItem.setNumPartial(counts[2]);
			mItem.setNumDownloading(counts[3]);
			mItem.setNumWontDownload(counts[4]);
			mItem.setPlaying(isPlaying);
			mItem.setLastPlayed(lastPlayed);
			mItem.redraw();
		}
	}

	/**
	 * Podcasts, folders, the recycle bin and recently played each open their own screen. A tag
	 * opens in place by setting currentTag and rebuilding the list. Other types do nothing.
	 */
	protected void viewItem(Object p) { 
		if (p instanceof Podcast) {
			startActivity(PodcastScreen.createIntent(this, (Podcast)p));
		} else if (p instanceof Folder) {
			startActivity(FolderScreen.createIntent(this, (Folder) p));
		} else if (p instanceof RecycleBin) {
			startActivity(RecycleBinScreen.createIntent(this));
		} else if (p instanceof Tag) {
			currentTag = (Tag) p;
			updateInNewThread();
		} else if (p instanceof AddPodcastsItem) {
			addPodcasts();
		} else if (p instanceof RecentlyPlayedItem) {
			startActivity(RecentlyPlayedScreen.createIntent(this));
		}
	}

	/**
	 * Returns the selection only if it is a list container, otherwise null, so callers can rely on
	 * an instanceof check.
	 */
	protected EnhancedItemContainer getSelectedPodcastIfPresent() {
		EnhancedItemContainer o = getSelectedItemIfPresent();
		if (o instanceof EnhancedItemContainer) {
			return (EnhancedItemContainer) o;
		} else {
			return null;
		}
	}

 	  private MyMenuItem getSwitchViewItem() {
 		return new MyMenuItem("Change View", (short) 150, 2) {
 			public void myRun() {
 			      // The two runnables store the chosen mode. The third argument is true whenever
 			      // the current mode isn't exactly VIEW_ALL.
 			      XScreenManager.askYesNo(PodcatcherMainScreen.this,
 			    	      "Select View Mode:", viewMode != VIEW_ALL,
 			    	      VIEW_ALL_LABEL,
 			    	      VIEW_WITH_EPISODES_LABEL,
 			    	      new Runnable() {
 			    	    	  public void run() {
 			    	    		  setViewMode(VIEW_ALL);
 			    	    	  }
 			    	      },
 			    	      new Runnable() {
 			    	    	  public void run() {
 			    	    		  setViewMode(VIEW_WITH_EPISODES);
 			    	    	  }
 			    	      });
 			}
 		};
 	}

	/**
	 * Saves the mode to settings when the service exists, and always applies it locally and
	 * rebuilds.
	 */
	private void setViewMode(int viewMode) {
		if (service != null)
			service.getSettings().setMainViewMode(viewMode);
		this.viewMode = viewMode;
		updateInNewThread();
	}

	private ObjectMenuItem getEditPodcastItem(final Podcast p) {
		return new ObjectMenuItem("Podcast Settings", (short) 105,2, p) {
			public void myRun() {
				podcastAction(false, (Podcast) getObject());
			}
		};
	}

	private ObjectMenuItem getUpdatePodcastItem(final Podcast p) {
		return new ObjectMenuItem("Update Podcast (G)", (short) 104,1, p) {
				public void myRun() {
					doDownload((Podcast)getObject());
				}
		};
	}

	private ObjectMenuItem getDeletePodcastItem(final EnhancedItemContainer c) {
		return new ObjectMenuItem("Delete Podcast (Del)", (short) 500,4, c) {
				 public void myRun() {					 
					 doDelete(false, (EnhancedItemContainer) getObject());
				 }
		};
 }
 
	/**
	 * Labels and values grow in step, and each choice keeps a fixed value, so the switch works
	 * whether or not the recommendations option is shown. For example, with usage not allowed the
	 * labels are Browse/Search, manual entry and Cancel, and the values are 0, 2 and -1.
	 */
	private void addPodcasts() {
		boolean showRecommend = service.getSettings().getAllowUsage();
		Vector labels = new Vector();
		IntVector values = new IntVector();
		labels.addElement("Browse/Search");
		values.addElement(0);
		if (showRecommend) {
			labels.addElement("Your Recommendations");
			values.addElement(1);
		}
		labels.addElement("Enter feed urls manually");
		values.addElement(2);
		labels.addElement("Cancel");
		values.addElement(-1);

		String labAr[] = new String[labels.size()];
		labels.copyInto(labAr);
		XScreenManager.askChoices(this, "How would you like to add podcasts?",
				labAr, values.toArray(), 0,
				new XScreenManager.DlgChoiceHandler() {
					public void handleChoice(Object name, int value) {
						// Cancel sends -1, which lands in default and does nothing.
						switch (value) {
						case 0:
							doSearchPodcasts();
							break;
						case 1:
							doRecommendations();
							break;
						case 2:
							startActivity(AddManyPodcastsScreen.createIntent(PodcatcherMainScreen.this));
							break;
						case 3:
							launchOpmlBrowser(service);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * A podcast is deleted with its downloaded episodes after confirmation. The root folder link
	 * can't be removed, and any other folder only loses its shortcut. Any other container is
	 * ignored.
	 */
	private void doDelete(boolean alt, final EnhancedItemContainer p) {
		if (p instanceof Podcast) {
			Utilities.deleteConfirmation(this, "Are you sure you want to delete this podcast and all downloaded episodes?", false, new Runnable() {
				public void run() {
					EpisodeDeleter deleter = new EpisodeDeleter(service, (Podcast) p);
					service.getPodcastManager().deleteEpisodes(deleter, PodcatcherMainScreen.this, true);
				}
			});
		} else if (p instanceof Folder) {
			final Folder f = (Folder) p;
			if (f.isRoot()) {
				XScreenManager.doAlert(this,
						"Can't remove file browser link!");
			} else {
				Utilities.deleteConfirmation(this, "Are you sure you want to remove this folder link from the main screen?", false, new Runnable() {
					public void run() {
						service.getSettings().removeFolderShortcut(f);
					}
				});
			}
		}
	}

	public void doDelete(boolean alt) {
		EnhancedItemContainer p = getSelectedPodcastIfPresent();
		doDelete(alt, p);
	}

	private void doDownload(Podcast p) {
		p.update(true);
	}

	/**
	 * Returns true only when a podcast is selected, so callers can fall back to other handling for
	 * folders and other entries.
	 */
	protected boolean doDownload() {
		EnhancedItemContainer p = getSelectedPodcastIfPresent();
		if (p instanceof Podcast) {
			doDownload((Podcast) p);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called by the podcast manager once this screen is registered in onServiceConnected; it
	 * requests a screen refresh.
	 */
	public void podcastListUpdated() {
		updateScreen(true);
	}

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
		viewItem(obj);
	}
	
	/**
	 * When newItem is true, a fresh podcast is built from the manager's default podcast. A null
	 * result opens nothing.
	 */
	void podcastAction(boolean newItem, Podcast p) {
		if (newItem)
			p = Podcast.getNewPodcast(service, service.getPodcastManager()
					.getDefaultPodcast());
		if (p != null)
			startActivity(EditPodcastScreen.createIntent(this, p));
	}

	/**
	 * Fetches the OPML root asynchronously. The listener either shows the error or opens the
	 * category browser.
	 */
	public void launchOpmlBrowser(PodcatcherService service) {
		OpmlManager.OpmlListener l = new OpmlManager.OpmlListener() {
			public void opmlFailed(String message) {
				XScreenManager.doError(PodcatcherMainScreen.this, message);
			}

			public void opmlReceived(OpmlReaderSAX.OpmlCategory root) {
				startActivity(OpmlBrowserScreen.createIntent(PodcatcherMainScreen.this, root));
			}
		};
		OpmlManager.getRootCategory(this, service, l);
	}

	/**
	 * Podcasts yield their ready episodes and folders yield their playables. Anything else,
	 * including null, yields null.
	 */
	public Vector getCurrentPlayables(Object i) {
		return (i instanceof Podcast) ? ((Podcast) i).getReadyEpisodes()
				: (i instanceof Folder) ? ((Folder) i).getPlayables() : null;

	}

	public Vector getCurrentPlayables() {
		EnhancedItemContainer i = getSelectedPodcastIfPresent();
		return getCurrentPlayables(i);
	}

	protected abstract void doSearchPodcasts();
	protected abstract void doRecommendations();

	private void resetTags() {
		for (Enumeration e = tags.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			((Tag) tags.get(key)).reset();
		}
	}

	private void updateTags() {
		for (Enumeration e = tags.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			((Tag) tags.get(key)).updateItem();
		}
	}

	/**
	 * Sorts ascending by priority, so lower values come first: tags and folder shortcuts at 50,
	 * then recently played, add podcasts and the recycle bin, and finally the root folder at 60.
	 * Podcasts use their own view priority.
	 */
	private Comparator listComparator = new Comparator() {
		private int getPriority(EnhancedItemContainer e) {
			return (e instanceof Podcast) ? ((Podcast) e).getViewPriority()
					: (e == rootFolder) ? 60
							: (e instanceof RecycleBin) ? 59
									: (e instanceof AddPodcastsItem) ? 58
											: (e instanceof RecentlyPlayedItem) ? 57
													: 50;
		}

		// The fixed keys for the root folder and the recycle bin matter only when their priority
		// ties with another item's.
		private String getTitle(EnhancedItemContainer e) {
			return (e instanceof Podcast) ? e.getTitle().toLowerCase()			
					: (e == rootFolder) ? "zzzzzzzzzzz2"
							: (e instanceof RecycleBin) ? "zzzzzzzzzzz1" :
									e.getTitle().toLowerCase();
		}

		// sort by view priority, then by title
		public int compare(Object object1, Object object2) {
			int dif = 0;
			// Any element that isn't an EnhancedItemBase compares as equal, returning 0.
			if (object1 instanceof EnhancedItemBase) {
				EnhancedItemContainer e0 = (EnhancedItemContainer) ((EnhancedItemBase) object1)
						.getObject();
				if (object2 instanceof EnhancedItemBase) {
					EnhancedItemContainer e1 = (EnhancedItemContainer) ((EnhancedItemBase) object2)
							.getObject();
					// For example, a shortcut at 50 against the root folder at 60 gives -10, so
					// the shortcut sorts first.
					dif = getPriority(e0) - getPriority(e1);
					if (dif == 0) {
						String title1 = getTitle(e0);
						String title2 = getTitle(e1);
						dif = title1.compareTo(title2);
					}
				}
			}
			return dif;
		}
	};

	/**
	 * A new intent to the running screen replaces the pending source, which is acted on in
	 * onResume.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mSource = intent.getIntExtra(EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE,
				SOURCE_UNKNOWN);
		checkSourceOnResume = true;
	}
	private boolean checkSourceOnResume = true;
	@Override
	protected void onResume() {
		super.onResume();
		// A one-shot static request: the next resume of any instance switches to VIEW_ALL and
		// saves that mode.
		if (resetViewMode) {
			resetViewMode = false;
			setViewMode(VIEW_ALL);
		}
		// While service is null, checkSource leaves mSource untouched, so the source waits for
		// onServiceConnected.
		checkSource();
		checkSourceOnResume = false;
	}
	private int mSource = SOURCE_NONE;
	private boolean startupMessagesRun = false;
	/**
	 * Consumes the pending source once by resetting it to SOURCE_NONE. SOURCE_SELF, SOURCE_TABS
	 * and SOURCE_NONE never jump to playback.
	 */
	private void checkSource() {
		if (service != null) {
			int source = mSource;
			mSource = SOURCE_NONE;
			
				switch (source) {
				case SOURCE_FOREGROUND_SERVICE_NOTIFICATION :
				case SOURCE_WIDGET_TEXT:  //go to whatever is last playing if we've backgrounded
				case SOURCE_UNKNOWN:
					// Prefers whatever is playing now; otherwise it uses the last played item,
					// unless that item is already finished.
					Playable p = service.getPlayerManager().whatsPlaying();
					if (p == null) {
						p = service.getSettings().getLastPlayed();
						if (p != null && p.isFinishedListening()) {
							p = null;
						}
					}
				if (p != null) {
					// The playback screen gets true only if startup messages haven't run yet. Once
					// the playback screen is launched, startup messages are not run here.
					startActivity(PlaybackScreen.createIntent(this, p, !startupMessagesRun));
					startupMessagesRun = true;
				}				
					break;
				}
			// Startup messages run at most once per screen instance.
			if (!startupMessagesRun) {
				startupMessagesRun = true;
				StartupTask.doStartupMessages(service, this);
			}
		}
	}
	/**
	 * Static, so the request applies across instances.
	 */
	private static boolean resetViewMode = false;
	public static void resetViewMode() {
		resetViewMode = true;
	}

	/**
	 * Welcome text for an empty podcast list. update picks this when no backup versions are
	 * available, and infoTextBackups otherwise.
	 */
	private static String infoTextNoBackups = "Welcome to "+Podcatcher.APP_NAME+"! You can use the menu to add podcasts. If you get stuck try the comprehensive built in help via the menu"+(CorpSettings.displayEmailDeveloperItem() ? " or the 'Email Developer' menu item." : ".");
	private static String infoTextBackups = "You don't have any podcasts but there appears to be "+
		Podcatcher.APP_NAME+
		" backup data on your SD card, see http://www.support-site.example/wiki/Backing_up_and_restoring_PodTrapper_settings for help restoring if you need to.";

	public static String BROWSER_URL_ID_PREFIX = "pid=";
}
