/*
 * Base class for the app's main screens. It adds a shared options menu, context-menu entries, a
 * four-tab strip and single-key shortcuts, which map to seeking, downloads, bookmarks and playlist
 * actions. onCreate starts the service connection, and the service reference and its key manager
 * arrive later through onServiceConnected, so many paths check for null first. Key presses go
 * first to the static keyChar dispatcher, then to the superclass, then to the service's
 * KeyManager. Screen refreshes either run a ScreenUpdater in the background or only set a flag
 * while the screen is inactive.
 */
package net.belrazo.podtrapper.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Vector;

import net.belrazo.podtrapper.KeyManager;
import net.belrazo.podtrapper.app.LogGatherer;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.StartupTask;
import net.belrazo.podtrapper.media.Bookmark;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.screens.actions.DeletableScreen;
import net.belrazo.podtrapper.screens.actions.PlayableContainerScreen;
import net.belrazo.podtrapper.screens.actions.PlayableScreen;
import net.belrazo.podtrapper.screens.actions.PreservableScreen;
import net.belrazo.podtrapper.screens.actions.SeekableScreen;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.ForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.ScreenUpdater;
import net.belrazo.podtrapper.ui.widgets.TabField;
import net.belrazo.podtrapper.ui.widgets.TabSet;
import net.belrazo.util.DelayedRunner;
import net.belrazo.util.DeviceUtil;
import net.belrazo.xui.XScreenManager;

public abstract class MenuParentScreen extends BaseScreen {

	/**
	 * Menu ordering values passed to MyMenuItem and ObjectMenuItem constructors; several share a
	 * value, for example MAIN_EXPIRED and MAIN_STOP are both 1 and both downloading toggles are
	 * 150.
	 */
	public static final short MENU_PRIORITY_MAIN_EXPIRED = 1;
	public static final short MENU_PRIORITY_MAIN_LAST_PLAYED = 2;
	public static final short MENU_PRIORITY_MAIN_HELP = 600;
	public static final short MENU_PRIORITY_MAIN_STOP = 1;
	public static final short MENU_PRIORITY_MAIN_SHOW_PLAYLIST = 4;
	public static final short MENU_PRIORITY_MAIN_VIEW_DOWNLOADS = 550;
	public static final short MENU_PRIORITY_MAIN_SETTINGS_UPDATE = 100;
	public static final short MENU_PRIORITY_MAIN_EMAIL_DEVELOPER = 650;
	public static final short MENU_PRIORITY_MAIN_SETTINGS = 200;
	
	public static final short MENU_PRIORITY_ENABLE_DOWNLOADING = 150;
	public static final short MENU_PRIORITY_DISABLE_DOWNLOADING = 150;
	
	public static final short MENU_PRIORITY_MAIN_EXIT = 700;
	
	public static final short MENU_PRIORITY_PLAYBACK_MARK_LISTENED = 149;
	public static final short MENU_PRIORITY_PLAYBACK_PLAY = 100;
	public static final short MENU_PRIORITY_PLAYBACK_PAUSE = 101;
	public static final short MENU_PRIORITY_PLAYBACK_ADD_BOOKMARK = 101;
	public static final short MENU_PRIORITY_PLAYBACK_SPEED = 105;
	public static final short MENU_PRIORITY_PLAYBACK_NATIVE_PLAYER = 121;
	public static final short MENU_PRIORITY_PLAYBACK_FIX_PLAYER = 120;
	public static final short MENU_PRIORITY_PLAYBACK_RESTART_PLAYBACK = 150;
	
	public static final short MENU_PRIORITY_EPISODES_VIEW_LOG = 180;
	public static final short MENU_PRIORITY_EPISODES_EMAIL = 115;
	public static final short MENU_PRIORITY_EPISODES_REDOWNLOAD = 185;
	public static final short MENU_PRIORITY_EPISODES_SAVE_AS = 116;
	
	public static final short MENU_PRIORITY_PODCAST_SETTINGS = 105;
	public static final short MENU_PRIORITY_PODCAST_UPDATE = 101;
	public static final short MENU_PRIORITY_PODCAST_CHANGE_VIEW = 110;
	public static final short MENU_PRIORITY_PODCAST_DOWNLOAD_ALL = 190;
	
	public static final short MENU_PRIORITY_NETWORK_SETTINGS_ADVANCED = 100;
	public static final short MENU_PRIORITY_NETWORK_SETTINGS_DIAGNOSTIC = 100;
	
	public static final short MENU_PRIORITY_GENERAL_SETTINGS_RESTORE = 500;
	public static final short MENU_PRIORITY_GENERAL_SETTINGS_EXPORT = 100;
	public static final short MENU_PRIORITY_GENERAL_SETTINGS_RESET = 600;

	public static final short MENU_PRIORITY_STORAGE_CHANGE_FOLDER = 200;
	public static final short MENU_PRIORITY_STORAGE_PRUNE = 150;
	public static final short MENU_PRIORITY_STORAGE_RESET_THUMBS = 100;

	public static final short MENU_PRIORITY_EXPLORER_MAKE_DIR = 500;
	public static final short MENU_PRIORITY_EXPLORER_BACK = 500;
	
	public static final short MENU_PRIORITY_OPML_SUBSCRIBE = 100;
	public static final short MENU_PRIORITY_PLAYLIST_EMPTY = 125;
	
	public static final short MENU_PRIORITY_PLAYLIST_DELETE = 160;
	
	public static final short MENU_PRIORITY_PLAYLIST_NEW = 155;
	public static final short MENU_PRIORITY_PLAYLIST_EDIT = 151;
	public static final short MENU_PRIORITY_PLAYLIST_SWITCH = 105;
	
	
	public static final short MENU_PRIORITY_PLAYLIST_ADD_SORT_ONLY = 101;
	public static final short MENU_PRIORITY_PLAYLIST_ADD_ADD_SORT = 100;
	public static final short MENU_PRIORITY_PLAYLIST_ADD_SORT = 120;
	
	public static final short MENU_PRIORITY_DOWNLOADS_UPDATE_ALL_PODCASTS = 101;
	public static final short MENU_PRIORITY_DOWNLOADS_SHOW_FAILED = 140;
	public static final short MENU_PRIORITY_DOWNLOADS_SHOW_CURRENT = 140;
	public static final short MENU_PRIORITY_DOWNLOADS_SHOW_COMPLETED = 140;
	
	public static final short MENU_PRIORITY_CONTEXT_VIEW_ITEM = 100;
	public static final short MENU_PRIORITY_CONTEXT_PLAYLIST_PLAY_PAUSE = 103;
	public static final short MENU_PRIORITY_CONTEXT_UPDATE_PODCAST = 104;
	public static final short MENU_PRIORITY_CONTEXT_PLAYLIST_MOVE = 106;
	public static final short MENU_PRIORITY_CONTEXT_MARK_LISTENED = 110;
	public static final short MENU_PRIORITY_CONTEXT_DOWNLOAD_EPISODE = 104;
	public static final short MENU_PRIORITY_CONTEXT_DELETE_EPISODE = 105;
	public static final short MENU_PRIORITY_CONTEXT_DELETE_PODCAST = 500;
	public static final short MENU_PRIORITY_CONTEXT_PODCAST_SETTINGS = 105;
	public static final short MENU_PRIORITY_CONTEXT_CANCEL_DOWNLOAD = 300;
	public static final short MENU_PRIORITY_CONTEXT_SHARE = 115;
	public static final short MENU_PRIORITY_CONTEXT_EXPLORER_SELECT = 100;
	public static final short MENU_PRIORITY_CONTEXT_EXPLORER_LINK_TO_HOME = 200;
	public static final short MENU_PRIORITY_CONTEXT_EXPLORER_DELETE = 500;
	public static final short MENU_PRIORITY_CONTEXT_EXPLORER_GO_INTO = 101;
	public static final short MENU_PRIORITY_CONTEXT_PLAYLIST_REMOVE_AND_DELETE = 476;
	public static final short MENU_PRIORITY_CONTEXT_PLAYLIST_REMOVE_SELECTED = 475;
	public static final short MENU_PRIORITY_CONTEXT_DOWNLOAD_MOVE_TO_TOP= 150;
	public static final short MENU_PRIORITY_CONTEXT_DOWNLOAD_LOGS = 200;
	public static final short MENU_PRIORITY_CONTEXT_RECYCLE_RESTORE = 200;
	public static final short MENU_PRIORITY_CONTEXT_ADD_TO_PLAYLIST = 101;
	public static final short MENU_PRIORITY_CONTEXT_DOWNLOAD_OVERRIDE_METHODS = 201;
	public static final short MENU_PRIORITY_CONTEXT_BOOKMARK_DELETE = 500;
	public static final short MENU_PRIORITY_CONTEXT_DOWNLOAD_VIEW_ITEM = 105;
	public static final short MENU_PRIORITY_CONTEXT_TOGGLE_PRESERVED = 102;
	
	public static final short MENU_PRIORITY_APPLY_TO_MANY = 150;
			
	public static final short MENU_PRIORITY_HOME_CHANGE_VIEW = 150;
	public static final short MENU_PRIORITY_HOME_SUBSCRIBE = 100;
	public static final short MENU_PRIORITY_HOME_UPDATE_ALL = 101;
	public static final short MENU_PRIORITY_HOME_ABOUT = 670;
	public static final short MENU_PRIORITY_HOME_DOWNLOAD_FILE = 180;
	
	
	public static final short MENU_PRIORITY_PLAYLIST_PLAY_NEXT = 100;
	public static final short MENU_PRIORITY_PLAYLIST_PLAY_NEXT_REQUEUE = 101;
	public static final short MENU_PRIORITY_PLAYLIST_PLAY_NEXT_DELETE = 102;

	public static final short MENU_PRIORITY_PLAYLIST_QUICK_ADD = 121;
	
	public static final short MENU_PRIORITY_SYNC_NOW = 100;
	
	public static final short MENU_PRIORITY_OUTPUT_METHOD = 110;
	
	public static final short MENU_PRIORITY_PODCAST_UPDATE_SORT = 102;
	public static final short MENU_PRIORITY_PODCAST_EMAIL = 150;
	public static final short MENU_PRIORITY_PODCAST_INVERT = 130;
	public static final short MENU_PRIORITY_PODCAST_DELETE_PRIOR = 600;	
	
	/**
	 * Null until onServiceConnected runs; menu builders, shortcuts and showPlaylist check it
	 * before use.
	 */
	private PodcatcherService service;

	/**
	 * Taken from the connected service; stays null before connection, which is why onKeyDown and
	 * onKeyUp test it.
	 */
	private KeyManager keyManagerOS;

	/**
	 * Tab ids are not in array order: getTabs puts Now Playing (4) third and Downloads (3) fourth,
	 * and the default getTabNum of 0 matches none of them.
	 */
	public static final int TAB_MEDIA = 1;
	public static final int TAB_PLAYLIST = 2;
	public static final int TAB_NOW_PLAYING = 4;
	public static final int TAB_DOWNLOADS = 3;
	
	/**
	 * Seek codes given to SeekableScreen.doSeek and translated by the static doSeek; negative
	 * values rewind, positive ones move forward, FF_END jumps to the end.
	 */
	public static final int RW_LOTS = -2;
	public static final int RW_LITTLE = -1;
	public static final int FF_LITTLE = 1;
	public static final int FF_LOTS = 2;
	public static final int FF_END = 3;
	
	
	/**
	 * Added to the menu only when service.isExpired() reports true.
	 */
	private MyMenuItem expired = new MyMenuItem("Trial expired",MENU_PRIORITY_MAIN_EXPIRED,0) {
		@Override
		public void myRun() {
			trialExpired();
		}
	};
	
	/**
	 * Shares its priority and action with lastPlayedItem; onCreateMenu adds at most one of the
	 * two, preferring this label when something is playing.
	 */
	private MyMenuItem nowPlaying = new MyMenuItem("Now playing (C)",MENU_PRIORITY_MAIN_LAST_PLAYED,5) {
		@Override
		public void myRun() {
			showLastPlayed();
		}
	};
	
	private MyMenuItem stop = new MyMenuItem("Stop",MENU_PRIORITY_MAIN_STOP,5) {
		@Override
		public void myRun() {
			service.getPlayerManager().closeCurrent("Stop called from menu");
		}
	};
	
	private MyMenuItem settingsItem = new MyMenuItem("Settings", MENU_PRIORITY_MAIN_SETTINGS, 3) {
		@Override
		public void myRun() {
			// Any exception from building the intent or starting the activity is shown as an error
			// with its class name and message, instead of escaping the menu callback.
			try {
				startActivity(MainSettingsScreen.createIntent(MenuParentScreen.this));
			} catch (Exception e) {
				XScreenManager.doError(MenuParentScreen.this,"There was an error loading the settings screen: " + e.getClass().getName() + "/" + e.getMessage());
			}
		}
	};

	private MyMenuItem lastPlayedItem = new MyMenuItem("Last Played (C)",MENU_PRIORITY_MAIN_LAST_PLAYED,5) {
		@Override
		public void myRun() {
			showLastPlayed();
		}
	};
	
	private MyMenuItem playlistItem = new MyMenuItem("Show Playlist (N)",MENU_PRIORITY_MAIN_SHOW_PLAYLIST,5) {
		@Override
		public void myRun() {
			showPlaylist();
		}
	};
	
	private MyMenuItem exitItem = new MyMenuItem("Exit",MENU_PRIORITY_MAIN_EXIT,500) {
		@Override
		public void myRun() {
			doExit();
		}
	};
	
	private MyMenuItem downloadsItem = new MyMenuItem("View Downloads (D)",MENU_PRIORITY_MAIN_VIEW_DOWNLOADS,500) {
		@Override
		public void myRun() {
			doDownloads();
		}
	};
	
	
	/**
	 * The yes branch gathers diagnostic logs under a progress runner, and LogGatherer is told to
	 * email them. The no branch opens the developer email with only the subject from the service
	 * and an empty body.
	 */
	public MyMenuItem emailDevItem = new MyMenuItem("Email developer",MENU_PRIORITY_MAIN_EMAIL_DEVELOPER,500) {
		@Override
		public void myRun() {
			XScreenManager.askYesNo(MenuParentScreen.this, "Would you like to attach diagnostic logs to your email?",true,new Runnable() {
				@Override
				public void run() {
					LogGatherer g = new LogGatherer(MenuParentScreen.this,service,LogGatherer.ACTION_EMAIL_DEV);
					new BetterForegroundRunner(MenuParentScreen.this,"Gathering Logs",null,null,g).start();
				}
			},new Runnable() {
				@Override
				public void run() {
					DeviceUtil.emailDev(MenuParentScreen.this, service.getEmailDeveloperSubject(false), "");
				}
			});
		}
	};
	
	/**
	 * connectToService only starts the connection; the service field is filled in later by the
	 * onServiceConnected callback.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectToService();
	};
	
	/**
	 * The shortcut table is tried before the superclass, so a letter bound in keyChar never
	 * reaches the base handling; the service key manager sees only keys that both earlier steps
	 * leave unhandled.
	 */
	protected boolean onKeyDown(int keyCode, int repeatCount, int keyChar, boolean altPressed, boolean shiftPressed, KeyEvent event) {
		if(keyChar(((char)keyChar))) {
			return true;
		} else if(super.onKeyDown(keyCode, repeatCount, keyChar, altPressed, shiftPressed, event)) {
			return true;
		} else if(keyManagerOS != null && keyManagerOS.onKeyDown(keyCode, repeatCount, keyChar, altPressed, shiftPressed, event)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Key-up events skip keyChar entirely, so shortcuts act on key-down only.
	 */
	protected boolean onKeyUp(int keyCode, int repeatCount, int keyChar, boolean altPressed, boolean shiftPressed, KeyEvent event) {
		if(super.onKeyUp(keyCode, repeatCount, keyChar, altPressed, shiftPressed, event)) {
			return true;
		} else if(keyManagerOS != null && keyManagerOS.onKeyUp(keyCode, repeatCount, keyChar, altPressed, shiftPressed, event)) {
			return true;
		} else {
			return false;
		}
	};
	
	@Override
	protected void onServiceConnected(PodcatcherService service) {
		// Assigned before the superclass call, so any overridden method that call reaches already
		// sees a non-null service.
		this.service = service;
		super.onServiceConnected(service);
		keyManagerOS = service.getKeyManager();
		StartupTask.doRegistrationMessage(service,this);
	}
	
	
	/**
	 * Returns null when the screen does not want tabs. A tab is built selected only when its id
	 * equals getTabNum(), so with the default of 0 none is selected.
	 */
	protected TabSet getTabs() {
		TabSet t = null;
		if(screenNeedsTabs()) {
			int tabNum = getTabNum();
			TabField[] tabs = new TabField[4];
			tabs[0] = new TabField(this,"Media",tabNum == TAB_MEDIA,TAB_MEDIA,getTabClickListener(TAB_MEDIA));
			tabs[1] = new TabField(this,"Playlist",tabNum == TAB_PLAYLIST,TAB_PLAYLIST,getTabClickListener(TAB_PLAYLIST));
			tabs[2] = new TabField(this,"Now Playing",tabNum == TAB_NOW_PLAYING,TAB_NOW_PLAYING,getTabClickListener(TAB_NOW_PLAYING));
			tabs[3] = new TabField(this,"Downloads",tabNum == TAB_DOWNLOADS,TAB_DOWNLOADS,getTabClickListener(TAB_DOWNLOADS));
			t = new TabSet(this,tabs);
		}
		return t;
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void setActiveTab(int id) {
	}

	/**
	 * Each listener captures its own tab id; the long click returns true so the event counts as
	 * consumed.
	 */
	private TabField.TabClickListener getTabClickListener(final int tabNum) {
		return new TabField.TabClickListener() {
			public void onClick(TabField tab) {
				tabClicked(tabNum);
			}
			public boolean onLongClick(TabField tab) {
				tabLongClicked(tabNum);
				return true;
			}
		};
	}
	
	
	/**
	 * A long press gives each tab a secondary action: Playlist lets the user switch playlists,
	 * Media opens settings, and Now Playing toggles pause. The default branch forwards to
	 * tabClicked and is reached only for ids outside the four tabs.
	 */
	protected void tabLongClicked(int tabNum) {
		switch(tabNum) {
		case TAB_DOWNLOADS:
			XScreenManager.doAlert(this, "Nothing to download on this screen!");
			break;
		case TAB_PLAYLIST:
			PlaylistScreen.switchPlaylists(this,service);
			break;
		case TAB_MEDIA:
			startActivity(MainSettingsScreen.createIntent(this));
			break;
		case TAB_NOW_PLAYING:
			service.getPlayerManager().togglePause("Tab long click",true);
			break;
		default:
			tabClicked(tabNum);
		}
	}
	
	/**
	 * A click on the tab this screen already reports does nothing. Other tabs open their screen
	 * and then close this one unless it is the main screen. For example, on a playlist screen (tab
	 * 2), tapping Downloads (3) starts the download screen and finishes the playlist screen.
	 */
	protected void tabClicked(int tabNum) {
		if(tabNum != getTabNum()) {
			switch(tabNum) {
			case TAB_DOWNLOADS:
				doDownloads();
				finishIfNotMain();
				break;
			case TAB_PLAYLIST:
				showPlaylist();
				finishIfNotMain();
				break;
			case TAB_MEDIA:
				startActivity(PodcatcherMainScreenOS.createIntent(this, 5));
				finishIfNotMain();
				break;
			case TAB_NOW_PLAYING:
				// The screen is finished only when showLastPlayed reports it opened something;
				// otherwise the user stays here and gets an alert.
				if(showLastPlayed()) {
					finishIfNotMain();
				} else {
					XScreenManager.doAlert(this, "Nothing currently playing...");
				}
				break;
			}
		}
	}
	
	

	/**
	 * Keeps the main screen on the back stack while other screens are replaced during tab
	 * navigation.
	 */
	private void finishIfNotMain() {
		if(!(this instanceof PodcatcherMainScreenOS)) {
			this.finish();
		}
	}

	protected int getTabNum() {
		return 0;
	}
	
	/**
	 * Tabs need both the screen's consent and a touch screen. Without tabs, onCreateMenu offers
	 * now-playing, playlist and downloads entries instead.
	 */
	protected final boolean showTabs() {
		return(screenNeedsTabs() && DeviceUtil.isTouchScreen());
	}
	
	/**
	 * Each block has its own try so that a failure, for example in isExpired, still lets the later
	 * items be added. Settings screens get only the expired item. The playback and navigation
	 * items appear only when tabs are hidden. A playing episode that is not shown on this screen
	 * gives "Now playing"; otherwise a last-played episode different from the current one gives
	 * "Last Played".
	 */
	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		if(service != null) {
			try {
				if(service.isExpired()) {
					menu.add(expired);				
				}					
			} catch (Exception e) {}
			if(this instanceof SettingsScreen) {
				return;
			}
			try {
				menu.add(settingsItem);
				menu.add(exitItem);
				if(service.getPlayerManager().whatsPlaying() != null) {
					menu.add(stop);
				}
				if(!showTabs()) {
					if(!showTabs() && shouldShowNowPlaying()) {
						menu.add(nowPlaying);
					} else if(shouldShowLastPlayed()) {
						menu.add(lastPlayedItem);
					}
					if(showPlaylistItem()) {
						menu.add(playlistItem);
					}
				}
			} catch (Exception e) {}
			try {
				if(!showTabs() && showDownloads()) {
					menu.add(downloadsItem);
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Adds the preserve toggle only for Episode objects on a PreservableScreen, and the
	 * add-to-playlist item on any PlayableContainerScreen; a failure in the second is swallowed.
	 */
	@Override
	protected void onContextMenu(Object o, PtMenu menu) {
		super.onContextMenu(o, menu);
		if((this instanceof PreservableScreen) && o instanceof Episode) {
			menu.add(getPreserveItem(((Episode)o)));
		}
		try {
			if(this instanceof PlayableContainerScreen) {
				menu.add(getAddToPlaylistItem(o));
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Opens a text screen built from the Podcatcher app name, registration site and email
	 * constants.
	 */
	private void trialExpired() {
		String msg = "The trial period for " + Podcatcher.APP_NAME + " has expired. Please visit " + Podcatcher.REG_WEBSITE + " to register your copy. If you have a registration key, enter it on the 'Settings' menu from the main screen. If you're getting this message in error, please use the 'Email developer' menu option from most screens or email " + Podcatcher.APP_EMAIL + " to help me determine why it's broken. Thanks for using " + Podcatcher.APP_NAME + "!";
		Intent i = GenericTextDisplayScreen.createIntent(this, "Trial Expired", msg);
		startActivity(i);
	}

	/**
	 * Adds to the active playlist without asking, because it passes choose as false.
	 */
	protected ObjectMenuItem getAddToPlaylistItem(Object o) {
		return new ObjectMenuItem("Add To Playlist (A)",MENU_PRIORITY_CONTEXT_ADD_TO_PLAYLIST,5,o) {
			public void myRun() {
				addToPlaylist(false,getObject());
			}
		};
	}
	
	/**
	 * The instanceof test is repeated at run time before the cast, since the item object outlives
	 * the check made when the menu was built.
	 */
	private ObjectMenuItem getPreserveItem(Episode e) {
		return new ObjectMenuItem("Toggle Preserved (L)",MENU_PRIORITY_CONTEXT_TOGGLE_PRESERVED,5,e) {
			public void myRun() {
				if(MenuParentScreen.this instanceof PreservableScreen) {
					((PreservableScreen)MenuParentScreen.this).togglePreserved((Episode)getObject());
				}
			}
		};
	}
	
	/**
	 * Does nothing before the service is connected; otherwise it opens the playlist screen on the
	 * service's active playlist.
	 */
	protected void showPlaylist() {
		if(service != null) {
			startActivity(PlaylistScreen.createIntent(this, service.getPodcastManager().getActivePlaylist()));
		}
	}
	
	/**
	 * With choose true the user picks a playlist first; with false the active playlist is used at
	 * once. A null playlist adds nothing. A Vector argument is enqueued as is; any other object is
	 * turned into playables by the screen's getCurrentPlayables. The playlist is saved only after
	 * a non-null vector is enqueued, and any exception during this is swallowed.
	 */
	private void addToPlaylist(boolean choose,final Object toAdd) {
		final Playlist.PlaylistChoiceHandler handler = new Playlist.PlaylistChoiceHandler() {
			public void playlistChosen(final Playlist playlist) {
				if(playlist != null) {
					ForegroundRunner.go(MenuParentScreen.this, "Adding items to playlist", 10, new Runnable() {
						public void run() {
							try {
								Vector v;
								if(toAdd instanceof Vector) {
									v = (Vector)toAdd;
								} else {
									v = ((PlayableContainerScreen)MenuParentScreen.this).getCurrentPlayables(toAdd);
								}
								if(v != null) {
									playlist.enqueue(v);
									playlist.save();
								}
							} catch(Exception e) {}
						}
					});
				}
			}
		};
		
		if(choose) {
			Playlist.choosePlaylist(this, service, "Add to which playlist?", handler);
		} else {
			handler.playlistChosen(service.getPodcastManager().getActivePlaylist());
		}
	}
	
	/**
	 * False only on the download screen itself, so it never offers a link to itself.
	 */
	private boolean showDownloads() {
		return !(this instanceof DownloadScreen);
	}
	
	/**
	 * Starts the download screen unless this already is one, so repeated requests do not stack
	 * copies.
	 */
	protected void doDownloads() {
		if(!(this instanceof DownloadScreen)) {
			startActivity(DownloadScreen.createIntent(this));
		}
	}
	
	/**
	 * Subclasses return false to get no tab strip and the menu-based navigation instead.
	 */
	protected boolean screenNeedsTabs() {
		return true;
	}



	/**
	 * Hides the playlist menu entry on the playlist screen.
	 */
	private boolean showPlaylistItem() {
		return !(this instanceof PlaylistScreen);
	}

	/**
	 * If the exit-without-asking setting is on, shutdown starts at once; otherwise it starts only
	 * when the user confirms, and declining does nothing.
	 */
	private void doExit() {
		if(service.getSettings().getExitNoAsk()) {
			PodcatcherOS.performShutdown(this, service);
		} else {
			XScreenManager.askYesNo(this, "Are you sure you want to exit? New episodes will not be downloaded.", false, new Runnable() {
				public void run() {
					PodcatcherOS.performShutdown(MenuParentScreen.this, service);
				}
			});
		}
	}

	/**
	 * Offers last played only if there is one, it is not what is playing now, and it is not what
	 * this playback screen already shows.
	 */
	private boolean shouldShowLastPlayed() {
		Playable lastPlayed = service.getSettings().getLastPlayed();
		Playable nowPlaying = service.getPlayerManager().whatsPlaying();
		if(lastPlayed == null) {
			return false;
		} else if(nowPlaying != null && lastPlayed.equals(nowPlaying)) {
			return false;
		} else if((this instanceof PlaybackScreen) && lastPlayed.equals(((EpisodeScreen)this).getPlayable())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when something is playing and this screen is not the playback screen for that same
	 * item.
	 */
	private boolean shouldShowNowPlaying() {
		Playable nowPlaying = service.getPlayerManager().whatsPlaying();
		if(nowPlaying != null) {
			if((this instanceof PlaybackScreen) && nowPlaying.equals(((PlaybackScreen)this).getPlayable())) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Default for the download shortcut; returning false lets the key fall through as unhandled
	 * unless a subclass overrides it.
	 */
	protected boolean doDownload() {
		return false;
	}
	
	/**
	 * Shortcut table for SureType keyboards, where several letters and a digit share one action.
	 * Each case acts only if the screen implements the needed interface, and otherwise breaks to
	 * return false. For example, 'e' on a SeekableScreen calls doSeek(RW_LITTLE) and returns true,
	 * while on any other screen it returns false.
	 */
	private static boolean keyCharSureType(Object me,PodcatcherService service,char ch) {
		switch(ch) {
		case 'q':
		case 'Q':
		case '!':
		case 'W':
		case 'w':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(RW_LOTS);
				return true;
			}
			break;
		case '1':
		case 'E':
		case 'e':
		case 'R':
		case 'r':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(RW_LITTLE);
				return true;
			}
			break;
		case 'i':
		case '3':
		case 'I':
		case 'u':
		case 'U':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(FF_LITTLE);
				return true;
			}
			break;
		case 'o':
		case '.':
		case 'O':
		case 'p':
		case 'P':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(FF_LOTS);
				return true;
			}
			break;
		case 'g':
		case '5':
		case 'G':
		case 'h':
		case 'H':	
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).doDownload();
			}
			break;
		case 'm':
		case '9':
		case 'M':
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).doBookmark();
			}
			break;
		case '7':
		case 'v':
		case 'C':
		case 'c':
		case 'V':
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).showLastPlayed();
			}
			break;
		case 's':
		case 'A':
		case 'a':
		case 'S':
		// Only '?' asks which playlist to use; the other keys of this group add to the active
		// playlist.
		case '?':	
			if(me instanceof PlayableContainerScreen && me instanceof MenuParentScreen) {
				PlayableContainerScreen pcs = (PlayableContainerScreen)me;
				((MenuParentScreen)me).addToPlaylist(ch == '?',pcs.getCurrentPlayables());
				return true;
			}
			break;
		case 'b':
		case '8':
		case 'B':
		case 'n':
		case 'N':
			if(me instanceof MenuParentScreen) {
				((MenuParentScreen)me).showPlaylist();
				return true;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Shortcut table for full keyboards: one letter pair in both cases plus a symbol per action.
	 * For example, 'q', '#' or 'Q' rewind a lot, and '*' adds to a chosen playlist while 'a' uses
	 * the active one.
	 */
	private static boolean keyCharFull(Object me,PodcatcherService service,char ch) {
		switch(ch) {
		case 'w':
		case '1':
		case 'W':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(RW_LITTLE);
				return true;
			}
			break;
		case 'o':
		case '+':
		case 'O':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(FF_LITTLE);
				return true;
			}
			break;
		case 'p':
		case '@':
		case 'P':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(FF_LOTS);
				return true;
			}
			break;
		case 'q':
		case '#':
		case 'Q':
			if(me instanceof SeekableScreen) {
				((SeekableScreen)me).doSeek(RW_LOTS);
				return true;
			}
			break;	
		case 'g':
		case '/':
		case 'G':
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).doDownload();
			}
			break;
		case 'm':
		case '.':
		case 'M':
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).doBookmark();
			}
			break;
		case 'c':
		case '9':
		case 'C':
			if(me instanceof MenuParentScreen) {
				return ((MenuParentScreen)me).showLastPlayed();
			}
			break;
		case 'n':
		case ',':
		case 'N':
			if(me instanceof MenuParentScreen) {
				((MenuParentScreen)me).showPlaylist();
				return true;
			}
			break;
		case 'a':
		case '*':
		case 'A':
			if(me instanceof PlayableContainerScreen && me instanceof MenuParentScreen) {
				((MenuParentScreen)me).addToPlaylist(ch == '*', ((PlayableContainerScreen)me).getCurrentPlayables());
				return true;
			}
			break;	
		}
		return false;
	}
	
	/**
	 * Instance shortcut that passes this screen and its current service to the static dispatcher.
	 */
	private boolean keyChar(char ch) {
		return keyChar(this,service,ch);
	}
	
	/**
	 * Returns false before the service is connected and on settings screens, so those keys stay
	 * unhandled here. Keys shared by both layouts are handled first; anything left goes to the
	 * SureType or full-keyboard table, depending on the device.
	 */
	public static boolean keyChar(Object me,PodcatcherService service,char ch) {
		if(service == null) {
			return false;
		} else if (me instanceof SettingsScreen) {
			return false;
		} else {
			switch(ch) {
			case '\b':
			case '\u007f':	// backspace and delete; delete passes true to doDelete
				if(me instanceof DeletableScreen) {
					((DeletableScreen)me).doDelete(ch == '\u007f');
					return true;
				} else {
					return false;
				}
			case 'd':
			case '4':
			case '5':
			case 'D':
			case 'f':
			case 'F':	
				// On SureType, '5' leaves this switch so the SureType table can treat it as the
				// single-item download shortcut rather than opening the downloads list.
				if(ch == '5' && DeviceUtil.isSureType()) {
					break;
				}
				if(me instanceof MenuParentScreen) {
					((MenuParentScreen)me).doDownloads();
					return true;
				} else {
					return false;
				}
			case 'l':
			case 'L':	
				if(me instanceof PreservableScreen) {
					((PreservableScreen)me).togglePreserved();
					return true;
				}
				return false;
			// Always reports the key handled. A screen without PlayableScreen toggles pause on the
			// player manager instead of starting its own item.
			case ' ':	// this catches space to play/pause on regular playable screens
				if(me instanceof PlayableScreen) {
					((PlayableScreen)me).doPlay();
				} else {
					service.getPlayerManager().togglePause("Space pressed on PlayableScreen",true);
				}
				return true;
			}
			if (DeviceUtil.isSureType()) {
				return keyCharSureType(me,service,ch);
			} else {
				return keyCharFull(me,service,ch);
			}
		}
	}
	
	/**
	 * With no playable given, it falls back to what the player manager reports as playing. Rewinds
	 * pass false and forward seeks pass true as seek's second argument. An unknown seekType still
	 * returns true without seeking, and false comes only when there is nothing to seek.
	 */
	public static final boolean doSeek(PodcatcherService service,int seekType,Playable p) {
		if(p == null) {
			p = service.getPlayerManager().whatsPlaying();
		}
		if(p != null) {
			switch(seekType) {
			case RW_LOTS:
				p.seek(Playable.SEEK_RW_LOTS, false);
				break;
			case RW_LITTLE:
				p.seek(Playable.SEEK_RW_LITTLE, false);
				break;
			case FF_LITTLE:
				p.seek(Playable.SEEK_FF_LITTLE, true);
				break;
			case FF_LOTS:
				p.seek(Playable.SEEK_FF_LOTS, true);
				break;
			case FF_END:
				p.seek(Playable.SEEK_END, true);
				break;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Records whether a refresh was put off because the screen was not active.
	 */
	public void setNeedsUpdate(boolean needsUpdate) {
		this.needsUpdate = needsUpdate;
	}
	
	/**
	 * A forced or active-screen update queues a ScreenUpdater on the service's background
	 * processor, or on a new thread before the service is connected. Otherwise only the flag is
	 * set.
	 */
	public void updateScreen(boolean force) { 
		if(force || shouldUpdateNow()) {
			ScreenUpdater updater = new ScreenUpdater(this);
			if(service == null) {
				Thread t = new Thread(updater);
				t.start();
			} else {
				service.getBgProcessor().addTask(updater);
			}
		} else {
			setNeedsUpdate(true);
		}
	}
	
	/**
	 * Empty refresh hook that subclasses fill in; updateRunner calls it.
	 */
	protected void update() {
	};
	
	/**
	 * Default rule: refresh right away only while this is the active screen.
	 */
	public boolean shouldUpdateNow() {
		return isActiveScreen();
	}

	
	private boolean needsUpdate = false;
	
	/**
	 * Any exception from update is shown as an alert with its toString text instead of escaping
	 * the runner.
	 */
	private DelayedRunner updateRunner = new DelayedRunner() {
		
		@Override
		public void run() {
			try {
				update();
			} catch (Exception e) {
				XScreenManager.doAlert(MenuParentScreen.this, "Error running update! " + e.toString());
			}
		}
	};
	
	/**
	 * Hands the refresh to the DelayedRunner's runNow rather than calling update directly.
	 */
	public void updateInNewThread() {
		updateRunner.runNow();
	}
	

	
	/**
	 * A playback screen bookmarks its own playable; other screens bookmark what is playing now,
	 * and return false when nothing is. The bookmark time is the playable's getListened value.
	 */
	protected boolean doBookmark() {
		if(this instanceof PlaybackScreen) {
			Playable p = ((PlaybackScreen)this).getPlayable();
			return doBookmark(p,p.getListened());
		} else {
			Playable p = service.getPlayerManager().whatsPlaying();
			if(p != null) {
				return doBookmark(p,p.getListened());
			}
		}
		return false;
	}
	
	/**
	 * Returns true as soon as the input screen is shown; the bookmark is created only in doOk.
	 * Notes that are empty after trimming become "No notes", and the bookmark is added to the
	 * podcast manager before it is saved.
	 */
	protected boolean doBookmark(final Playable p,final long mediaTime) {		
		new TextInputScreen(this,"Add Bookmark\nNotes:","") {
			public void doOk(String input) {
				String notes = input.trim();
				if(notes.length() == 0) {
					notes = "No notes";
				}
				Bookmark b = new Bookmark(MenuParentScreen.this.service,notes,p,mediaTime);
				MenuParentScreen.this.service.getPodcastManager().addBookmark(b);
				b.save();
			}
		}.show();
		
		return true;
	}
}
