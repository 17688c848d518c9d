/*
 * Keeps the app's in-memory lists of podcasts, playlists and bookmarks, each loaded from the
 * platform data store on first access, sorted with its element type's comparator, and reported to
 * settings through notifyOfMaxId with the largest stored id. Registered listeners are told when
 * the podcast list is first loaded, altered or shrunk. It also builds and finds episode media
 * filenames under the storage path, using a DirectoryCache snapshot of that directory that is
 * refreshed at most every five seconds. It hands out numbered temp file slots, schedules episode
 * deletion and feed updates, and exports the podcast list as OPML.
 */
package net.belrazo.podtrapper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Bookmark;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.PodcastListListener;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.screens.MenuParentScreen;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Arrays;
import net.rim.device.api.util.IntEnumeration;
import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.IntVector;
import net.rim.device.api.util.ListenerUtilities;
import net.rim.device.api.util.SimpleSortingVector;

public class PodcastManager {
	/**
	 * Marker placed in every generated episode filename; getPodcastId and getEpisodeId parse the
	 * ids that follow it, so files named with a different prefix are not found by episode id.
	 */
	public static String EPISODE_PREFIX = "PT_E_"; 
	
	private PodcatcherService service;
	
	/**
	 * Podcast stored under id -1; it is kept out of the podcasts list and is set either by
	 * getPodcasts or by getDefaultPodcast.
	 */
	private Podcast defaultPodcast = null;
	/**
	 * These three lists stay null until their getter first runs; the getters then fill and return
	 * the same live vectors.
	 */
	private SimpleSortingVector podcasts = null;
    private SimpleSortingVector playlists = null;
    private SimpleSortingVector bookmarks = null;
    /**
     * Set while getPlaylists loads, or by setActivePlaylist.
     */
    private Playlist activePlaylist;
    /**
     * Listener array maintained by ListenerUtilities; null while no listener is registered.
     */
    private Object[] podcastListListeners = null;
    
    private DirectoryCache dirListing = new DirectoryCache();
    
    /**
     * Keys are temp file slot numbers in use; the stored value is the table itself, so only key
     * presence matters. Every access locks on this table.
     */
    private IntHashtable tempFiles = new IntHashtable();
	
	public PodcastManager(PodcatcherService service) {
	    this.service = service;
	}
	
	public void addPodcastListListener(PodcastListListener listener) {
	    podcastListListeners = ListenerUtilities.addListener(podcastListListeners, listener);
	}
	
	
	public void removePodcastListListener(PodcastListListener listener) {
	    podcastListListeners = ListenerUtilities.removeListener(podcastListListeners, listener);
	}
	
	/**
	 * Calls listeners from last to first on the caller's thread, skipping null slots; it takes no
	 * lock of its own.
	 */
	public void firePodcastListUpdatedEvent() {
	    Object[] ls = podcastListListeners;
	    if(ls!=null) {
	        for(int i=ls.length-1; i>=0; --i) {
	            if(ls[i]!=null) {
	                ((PodcastListListener)ls[i]).podcastListUpdated();
	            }
	        }
	    }
	}
	
	/**
	 * Loads on the first call under the manager lock. Each stored key becomes a Podcast only if
	 * load succeeds; key -1 becomes defaultPodcast instead of a list entry.
	 */
	public synchronized Vector getPodcasts() {
	    if(podcasts==null) {
	        int maxId = 0;
	        podcasts = new SimpleSortingVector();
	        BBDataStoreOS store = service.getPlatform().getDataStore();
	        IntEnumeration podCastKeys = store.getPodcastIds();
	        while(podCastKeys.hasMoreElements()) {
	            int key = podCastKeys.nextElement();
	            if(key>maxId) {
	                maxId = key;
	            }
	            Podcast p = Podcast.getNewPodcast(service, null);
	            if(p.load(key)) {
	                if(key==-1) {
	                    defaultPodcast = p;
	                } else {
	                    // When an allow list is configured, only podcasts whose URL appears in it
	                    // are listed; the others are loaded but dropped.
	                    if(CorpSettings.ALLOWED_PODCAST_LIST != null) {
	                        if(Arrays.contains(CorpSettings.ALLOWED_PODCAST_LIST, p.getUrl())) {
	                            podcasts.addElement(p);
	                        }
	                    } else {
	                        podcasts.addElement(p);
	                    }
	                }
	            }
	        }
	        // The comparator must be set before reSort; setSort(true) then keeps later addElement
	        // calls in sorted order.
	        podcasts.setSortComparator(Podcast.getComparator());
	        podcasts.reSort();
	        podcasts.setSort(true);
	        // maxId starts at 0, so negative keys never raise it; keys -1, 3 and 7 give
	        // notifyOfMaxId(7).
	        service.getSettings().notifyOfMaxId(maxId);
	        
	        // Listeners fire here only on the first load, while this method still holds the lock.
	        firePodcastListUpdatedEvent();
	    }
	    return this.podcasts;
	}
	
	/**
	 * ORs together each podcast's allowed transport bits and returns as soon as all four low bits
	 * (15) are set. Example: podcasts giving 1 and 2 give 3, and a default podcast giving 12 then
	 * makes the result 15.
	 */
	public int getLeastRestrictiveDownloadTransports() {
	    int full = 15;
	    int cur = 0;
	    Vector podcasts = this.getPodcasts();
	    for(int i=podcasts.size()-1; i>=0; --i) {
	        Podcast p = (Podcast)podcasts.elementAt(i);
	        cur |= p.getAllowedTransportTypes(3);
	        if(cur == full) {
	            return cur;
	        }
	    }
        // The default podcast is not in the list, so its bits are added separately unless the loop
        // already returned.
        Podcast p = service.getPodcastManager().getDefaultPodcast();
        cur |= p.getAllowedTransportTypes(3);
        return cur;
	}
	
	/**
	 * Same lazy load as getPodcasts, but every bookmark that loads is kept and no listeners are
	 * notified.
	 */
	public synchronized Vector getBookmarks() {
	    if(bookmarks==null) {
	        int maxId = 0;
	        bookmarks = new SimpleSortingVector();
	        BBDataStoreOS store = service.getPlatform().getDataStore();
	        IntEnumeration bookmarkKeys = store.getBookmarkIds();
	        while(bookmarkKeys.hasMoreElements()) {
	            int key = bookmarkKeys.nextElement();
	            if(key>maxId) {
	                maxId = key;
	            }
	            Bookmark b = new Bookmark(service);
	            if(b.load(key)) {
	                bookmarks.addElement(b);
	            }
	        }
	        bookmarks.setSortComparator(Bookmark.getComparator());
	        bookmarks.reSort();
	        bookmarks.setSort(true);
	        service.getSettings().notifyOfMaxId(maxId);
	    }
	    return this.bookmarks;
	}
	
	/**
	 * Loads the list first so the field is not null; a bookmark already contained, by equals, is
	 * not added twice.
	 */
	public void addBookmark(Bookmark b) {
	    this.getBookmarks();
	    if(!bookmarks.contains(b)) {
	        bookmarks.addElement(b);
	    }
	}
	
	/**
	 * Uses the bookmarks field directly, so getBookmarks must have run before; the bookmark leaves
	 * the list, then doDelete removes it.
	 */
	public void deleteBookmark(Bookmark b) {
	    bookmarks.removeElement(b);
	    b.doDelete();
	}
	
	/**
	 * Id -1 maps to the default podcast; other ids are found by a linear scan, and podcasts
	 * dropped by the allow list give null.
	 */
	public Podcast getPodcast(int id) {
	    if(id!=-1) {
	        Vector v = getPodcasts();
	        for(int i=v.size()-1; i>=0; --i) {
	            Podcast p = (Podcast) v.elementAt(i);
	            if(p.getId() == id) {
	                return p;
	            }
	        }
	        return null;
	    } else {
	        return getDefaultPodcast();
	    }
	}

	/**
	 * Keys are visited from last to first. A loaded playlist becomes active if its key equals the
	 * stored active id, or if none is active yet. With keys [2, 5] and active id 2, playlist 5 is
	 * chosen first, then 2 replaces it; with active id 9, 5 stays active.
	 */
	public synchronized Vector getPlaylists() {
	    if(playlists==null) {
	        int maxId = 0;
	        int activeId = service.getSettings().getActivePlaylistId();
	        playlists = new SimpleSortingVector();
	        BBDataStoreOS store = service.getPlatform().getDataStore();
	        IntVector playlistKeys = store.getPlaylistIds();
	        for(int i=playlistKeys.size()-1; i>=0; --i) {
	            int key = playlistKeys.elementAt(i);
	            if(key>maxId) {
	                maxId = key;
	            }
	            Playlist p = new Playlist(service);
	            if(p.load(key)) {
	                if(key == activeId || activePlaylist==null) {
	                    activePlaylist = p;
	                }
	                playlists.addElement(p);
	            }
	        }
	        // When nothing loads, a "Default" playlist with id -1 is built from the old single
	        // playlist in settings, then saved before that old setting is deleted.
	        if(playlists.size()==0) {
	            Playlist p = new Playlist(service);
	            p.setName("Default");
	            p.setId(-1);
	            p.setAutoSort(service.getSettings().getPlaylistAutoSort());
                Vector v = service.getSettings().getOldPlaylist();
                p.enqueue(v);
                p.save();
	            playlists.addElement(p);
	            activePlaylist = p;
	            service.getSettings().deleteOldPlaylist();
	        }
	        playlists.setSortComparator(Playlist.getComparator());
	        playlists.reSort();
	        playlists.setSort(true);
	        // maxId stays 0 when only the generated default playlist exists.
	        service.getSettings().notifyOfMaxId(maxId);
	    }
	    return this.playlists;
	}
	
	/**
	 * Linear scan of the loaded playlists; null when no id matches.
	 */
	public synchronized Playlist getPlaylist(int id) {
	    Vector v = getPlaylists();
	    for(int i=v.size()-1; i>=0; --i) {
	        Playlist p = (Playlist) v.elementAt(i);
	        if(p.getId() == id) {
	            return p;
	        }
	    }
	    return null;
	}
	
	/**
	 * Forces the load so activePlaylist has been chosen before it is returned.
	 */
	public synchronized Playlist getActivePlaylist() {
	    if(this.playlists==null) {
	        getPlaylists();
	    }
	    return this.activePlaylist;
	}
	
	/**
	 * Persists the id so the next getPlaylists load picks this playlist again; p is not checked
	 * against the list.
	 */
	public synchronized void setActivePlaylist(Playlist p) {
	    service.getSettings().setActivePlaylistId(p.getId());
	    activePlaylist = p;
	}
	
	/**
	 * Returns null when no loaded playlist carries id -1.
	 */
	public synchronized Playlist getDefaultPlaylist() {
	    return getPlaylist(-1);
	}
	
	/**
	 * Adds to the in-memory list only; nothing is saved here.
	 */
	public synchronized void newPlaylist(Playlist p) {
	    if(this.playlists==null) {
	        getPlaylists();
	    }
	    playlists.addElement(p);
	}
	
    /**
     * Removes the playlist from the list and deletes its stored record by id; activePlaylist is
     * not changed here.
     */
    public synchronized void deletePlaylist(Playlist newPlaylist) {
        if(this.playlists==null) {
            getPlaylists();
        }
        playlists.removeElement(newPlaylist);
        BBDataStoreOS store = service.getPlatform().getDataStore();
        store.deletePlaylist(newPlaylist.getId());
    }

	/**
	 * Saves only the playlists whose dequeue reports a positive count, so untouched playlists are
	 * not rewritten.
	 */
	public synchronized void dequeueFromAll(Playable p, String reason) {
	    Vector v = getPlaylists();
	    for(int i=v.size()-1; i>=0; --i) {
	        if(((Playlist)v.elementAt(i)).dequeue(p, "dequeueFromAll: "+reason)>0) {
	            ((Playlist)v.elementAt(i)).save();
	        }
	    }
	}
	    
	/**
	 * Saves every loaded playlist, loading them first if needed.
	 */
	public synchronized void savePlaylists() {
	    Vector v = getPlaylists();
        for(int i=v.size()-1; i>=0; --i) {
            ((Playlist)v.elementAt(i)).save();
        }
	}
	
	
	public synchronized boolean hasPodcast(Podcast p) {
	    return getPodcasts().contains(p);
	}
	
	/**
	 * The default podcast is ignored. Other podcasts are added if absent and allowed, then the
	 * list is re-sorted because an altered podcast may change its position.
	 */
	public void setPodcastAltered(Podcast p) {
	    if(p.getId()!=-1) {
    	    if(CorpSettings.ALLOWED_PODCAST_LIST != null) {
                if(!podcasts.contains(p) && (p.getId() == -1 || Arrays.contains(CorpSettings.ALLOWED_PODCAST_LIST, p.getUrl()))) {
                    podcasts.addElement(p);
                }
            } else {
                if(!podcasts.contains(p)) {
                    podcasts.addElement(p);
                }
            }
    	    podcasts.reSort();
    	    firePodcastListUpdatedEvent();
	    }
	}
	
	/**
	 * Removes the podcast from the in-memory list and notifies listeners.
	 */
	public void podcastDeleted(Podcast p) {
	    podcasts.removeElement(p);
	    firePodcastListUpdatedEvent();
	}
	
	/**
	 * An empty vector does nothing; otherwise the episodes are wrapped in one EpisodeDeleter with
	 * the given mode.
	 */
	public void deleteEpisodes(Vector eps, int mode, final MenuParentScreen screen, boolean show, boolean recycle) {
        if(eps.size()>0) {
            final EpisodeDeleter d = new EpisodeDeleter(service, eps, mode, recycle);
            deleteEpisodes(d, screen, show);
        }
	}
	
	/**
	 * With a screen and show set, the deleter runs under a progress runner titled "Deleting
	 * episodes", and the same runnable, which refreshes the screen, is passed for both callbacks.
	 */
	public void deleteEpisodes(EpisodeDeleter d, final MenuParentScreen screen, boolean show) {
	    if(screen!=null && show) {
            ContextRunnable r = new ContextRunnable() {
                public void run(Context c) {
                    screen.updateInNewThread();
                }
            };
            BetterForegroundRunner proc = new BetterForegroundRunner(screen, "Deleting episodes", r, r, d);
            proc.start();
	    } else {
	        // no progress screen: run as a background task
	        service.getBgProcessor().addTask(d);
	    }
	}
	
	public void deleteEpisodes(Vector eps, boolean completely, MenuParentScreen screen, boolean show, boolean recycle) {
	    // Maps the flag to a mode; DELETE_MODE_FILE_ONLY is never chosen through this overload.
	    deleteEpisodes(eps, completely?DELETE_MODE_COMPLETELY:DELETE_MODE_REGULAR, screen, show, recycle);
	}
	
	/**
	 * Modes passed through to EpisodeDeleter.
	 */
	public static final int DELETE_MODE_REGULAR = 1;
	public static final int DELETE_MODE_COMPLETELY = 2;
	public static final int DELETE_MODE_FILE_ONLY = 3;
	
	public DirectoryCache getDirCache() {
	    return dirListing;
	}
	
	/**
	 * Snapshot of the storage directory's file names, plus a map from episode id to file name,
	 * rebuilt when the snapshot is older than DIR_LISTING_INTERVAL.
	 */
	public class DirectoryCache {
        private Vector dirListing = new Vector();
        private IntHashtable episodeMap = new IntHashtable();
        /**
         * Time of the last refresh in milliseconds; 0 forces a refresh on the next access.
         */
        private long lastDirListing = 0;
        private final long DIR_LISTING_INTERVAL = 5000; // 5 sec
        
        public void invalidateDirectoryCache() {
            lastDirListing = 0;
        }
        
        /**
         * Builds a fresh list and map and swaps them in only on success, so a failed listing keeps
         * the old snapshot. The timestamp is set first, so a failure also waits five seconds
         * before retrying. Only names with an episode id above 0 are mapped; a repeated id keeps
         * the later name.
         */
        private synchronized void updateDirListing() {
            if((System.currentTimeMillis() - lastDirListing)>DIR_LISTING_INTERVAL) {
                lastDirListing = System.currentTimeMillis();
                String storagePath = service.getSettings().getStoragePath();
                Vector newList = new Vector();
                IntHashtable newMap = new IntHashtable();
                PFile f = null;
                try {
                    f = service.getPlatform().getFile(storagePath);
                    Enumeration en = f.list();
                    while(en.hasMoreElements()) {
                        String file = (String) en.nextElement();
                        newList.addElement(file);
                        int epId = getEpisodeId(file);
                        if(epId > 0) {
                            newMap.put(epId, file);
                        }
                    }
                    dirListing = newList;
                    episodeMap = newMap;
                } catch (Exception e) {
                    Podcatcher.log.log("Error grabbing dir listing: ", e.getClass().getName(), " - ", e.getMessage());
                } finally {
                    Utilities.close(f);
                }
            }
        }
        
        public String getEpisodeFilename(int episodeId) {
            // The age check outside the lock avoids locking when the snapshot is fresh;
            // updateDirListing checks again under its lock.
            if((System.currentTimeMillis() - lastDirListing)>DIR_LISTING_INTERVAL) {
                updateDirListing();
            }
            return (String) episodeMap.get(episodeId);
        }
        
        public Vector getDirList() {
            if((System.currentTimeMillis() - lastDirListing)>DIR_LISTING_INTERVAL) {
                updateDirListing();
            }
            return dirListing;
        }
        
        /**
         * Copies the map's keys into an array; the map is read once into a local so a concurrent
         * swap cannot mix its size with another map's keys.
         */
        public int[] getEpisodeIds() {
            if((System.currentTimeMillis() - lastDirListing)>DIR_LISTING_INTERVAL) {
                updateDirListing();
            }
            IntHashtable episodes = episodeMap;
            IntEnumeration keys = episodes.keys();
            final int size = episodes.size();
            int[] rval = new int[size];
            int idx = 0;
            while(keys.hasMoreElements()) {
                rval[idx++] = keys.nextElement();
            }
            return rval;
        }
    }
	
	/**
	 * Parses the number right after the prefix; for "A (PT_E_12_345).mp3" parsing starts at "12".
	 * A null name, a missing prefix or an exception gives -1.
	 */
	public static int getPodcastId(String filename) {
	    if(filename == null) {
	        return -1;
	    }
	    try {
	        int idx = filename.indexOf(EPISODE_PREFIX);
	        if(idx==-1) {
	            return -1;
	        } else {
	            return Utilities.parseInt(filename, idx+EPISODE_PREFIX.length(), -1);
	        }
	    } catch (Exception e) {
	        return -1;
	    }
	    
	}
	
    /**
     * Skips to the first '_' after the prefix and parses from the next character, so the same name
     * starts parsing at "345"; no underscore gives -1.
     */
    public static int getEpisodeId(String filename) {
        if(filename == null) {
            return -1;
        }
        try {
            int idx = filename.indexOf(EPISODE_PREFIX);
            if(idx==-1) {
                return -1;
            } else {
                idx = filename.indexOf('_', idx+EPISODE_PREFIX.length());
                if(idx==-1) {
                    return -1;
                } else {
                    return Utilities.parseInt(filename, idx+1, -1);
                }
            }
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * For podcast 12 and episode 345 the patterns are "(PT_E_12_345)", "PT_E_12_345." and
     * "/12_345.". They are matched against the upper-cased cached name, so the prefix matches
     * regardless of case.
     */
    public String getCurrentFilename(int episodeId, int podcastId) {
        String embed = SU.concat("(", EPISODE_PREFIX, podcastId, "_", episodeId, ")");
        String fileprefix = SU.concat(EPISODE_PREFIX, podcastId, "_", episodeId, ".");
        String fileprefix1 = SU.concat("/", podcastId, "_", episodeId, ".");
        
        // look the episode up in the dir cache
        String mappedFile = dirListing.getEpisodeFilename(episodeId);
        // The cache is keyed by episode id alone, so the patterns confirm that the podcast id
        // matches too; otherwise null is returned.
        if(mappedFile != null) {
            String ucFile = mappedFile.toUpperCase();
            if(ucFile.indexOf(embed)!=-1 || ucFile.indexOf(fileprefix)!=-1 || ucFile.indexOf(fileprefix1)!=-1) {
                return mappedFile;
            }
        }
        
        return null;
    }

    public String getCurrentFilename(Episode e) {
        return getCurrentFilename(e.getId(), e.getPodcast().getId());
    }
	
	/**
	 * PodcastTitle - EpisodeTitle (PT_E_PodcastId_EpisodeId).ext
	 */
	public String getFilename(Episode e, boolean realExtension, String contentType) {
		// The extension comes from the content type if it maps to a media type, else from a URL
		// extension that maps to one, else from any non-empty URL extension, else from the default
		// extension.
		String urlExtension = Utilities.getExtension(e.getUrl(), null);
		String contentTypeExtension = MediaFile.contentTypeToExtension(contentType, null, 
				MediaFile.DEFAULT_VIDEO_EXTENSION, MediaFile.DEFAULT_AUDIO_EXTENSION);
		
		int contentTypeMediaType = MediaFile.getMediaType(contentType, contentTypeExtension, false);
		int urlExtensionMediaType = MediaFile.getMediaType(null, urlExtension, false);
		
		int mediaType;
		String extn;
		if(MediaFile.isMediaType(contentTypeMediaType)) {
			extn = contentTypeExtension;
			mediaType = contentTypeMediaType;
		} else if(MediaFile.isMediaType(urlExtensionMediaType)) {
			extn = urlExtension;
			mediaType = urlExtensionMediaType;
		} else if(urlExtension != null && urlExtension.length()>0) {
			extn = urlExtension;
			mediaType = urlExtensionMediaType;
		} else {
			extn = MediaFile.DEFAULT_EXTENSION;
			mediaType = MediaFile.getMediaType(null, extn, false);
		}
		
		// A non-zero forced media type overrides the detected one; 4 and 8 switch to the default
		// audio and video extensions, and other forced values keep the chosen extension.
		int forceMediaType = e.getPodcast().getForceMediaType();
		if(forceMediaType != 0 && mediaType != forceMediaType) {
			mediaType = forceMediaType;
			if(mediaType == 4) {
				extn = MediaFile.DEFAULT_AUDIO_EXTENSION;
			} else if(mediaType == 8) {
				extn = MediaFile.DEFAULT_VIDEO_EXTENSION;
			}
		}
        
        // Each title is capped at 50 characters, then the prefix and ids are appended so
        // getEpisodeId can parse the name back; the whole name passes through SU.filenameSafe
        // before the storage path is prepended.
        net.belrazo.util.StringBuilder filename = new net.belrazo.util.StringBuilder();
        filename.append(capString(e.getPodcast().getTitle(), 50));
        filename.append(" - ");
        filename.append(capString(e.getTitle(), 50));
        filename.append(" (");
        filename.append(EPISODE_PREFIX);
        filename.append(e.getPodcast().getId());
        filename.append('_');
        filename.append(e.getId());
        filename.append(')');
        filename.append('.');
        filename.append(extn);
        
        SU.filenameSafe(filename);
		return this.getStorageFilename(filename.toString());
	}
	
	
    /**
     * Null becomes an empty string; longer strings are cut to their first maxLen characters.
     */
    public static String capString(String s, int maxLen) {
        if(s==null) {
            return "";
        }
        return s.length()>maxLen?s.substring(0, maxLen):s;
    }
	
	public String getStorageFilename(String filename) {
		// Inserts exactly one slash between the storage path and the filename.
		if(!service.getSettings().getStoragePath().endsWith("/")) {
			return SU.concat(service.getSettings().getStoragePath(), "/", filename);
		} else {
			return SU.concat(service.getSettings().getStoragePath(), filename);
		}
	}

	public Playable findFile(String path) {
	    return service.getMediaFile(path);
    }

	/**
	 * Negative ids return null without scanning; the default podcast's episodes are not searched.
	 */
	public Episode findEpisode(int id) {
	    if(id>=0) {
    	    Vector podcasts = this.getPodcasts();
    	    for(int i=podcasts.size()-1; i>=0; --i) {
    	        Vector eps = ((Podcast)podcasts.elementAt(i)).getEpisodes();
                for(int j=eps.size()-1; j>=0; --j) {
                    Episode ep = (Episode) eps.elementAt(j);
                    if(ep.getId()==id) {
                        return ep;
                    }
                }
    	    }
	    }
	    return null;
    }

    /**
     * Treated as not USB-initiated.
     */
    public void updateAllPodcasts(boolean manual) {
        updateAllPodcasts(manual, false);
    }

    /**
     * Runs as one background task; podcasts marked manually updated are skipped unless manual is
     * true. For a USB-initiated run, only podcasts whose OTA setting has its lowest bit clear are
     * updated.
     */
    public void updateAllPodcasts(final boolean manual, final boolean usbInitiated) {
        service.getBgProcessor().addTask(new Runnable() {
            public void run() {
                Vector v = PodcastManager.this.getPodcasts();
                for(int i=0; i<v.size(); ++i) {
                    Podcast p = (Podcast) v.elementAt(i);
                    if(p!=null && (manual || !p.isManualUpdated())) {
                        if(usbInitiated) {
                            if((p.getOtaDownloadWhat() & 1) == 0) {
                                p.update(true);
                            }
                        } else {
                            p.update(true);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Builds the OPML document in memory as UTF-8, escaping each podcast's display title and URL;
     * on failure an error is shown and null is returned.
     */
    public byte[] generateOpml() {
        ByteArrayOutputStream baos = null;
        OutputStreamWriter w = null;
        try {
            baos = new ByteArrayOutputStream();
            w = new OutputStreamWriter(baos, "UTF-8");
            
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<opml version=\"2.0\">\n");
            w.write("<head>\n");
            w.write("\t<title>PodTrapper Feed Export</title>\n");
            w.write("\t<dateCreated>");
            w.write(Utilities.generateRfc822Date(null));
            w.write("</dateCreated>\n");
            w.write("</head>\n");
            w.write("<body>\n");
            Vector podcasts = getPodcasts();
            for(int i=0; i<podcasts.size(); ++i) {
                Podcast p = (Podcast) podcasts.elementAt(i);
                w.write("\t<outline text=\"");w.write(Utilities.xmlEscape(p.getDisplayTitle()));w.write("\" type=\"rss\" xmlUrl=\"");w.write(Utilities.xmlEscape(p.getUrl()));w.write("\" />\n");
            }
            w.write("</body>\n");
            w.write("</opml>");
            
            // The writer buffers its output, so it must be flushed before the bytes are read from
            // the stream.
            w.flush();
            
            return baos.toByteArray();
        } catch (Exception e) {
            XScreenManager.doError(service, "Error generating OPML: "+e.getClass().getName()+": "+e.getMessage());
            return null;
        } finally {
            if(w!=null) {
                try {
                    w.close();
                } catch (Exception e) {
                }
            }
            if(baos!=null) {
                try {
                    baos.close();
                } catch (Exception e2) {
                }
            }
        }
    }
    
    /**
     * Loads the podcast list once so a stored id -1 podcast is found. If none exists, one is
     * created with four episodes to keep and saved, checked again under the lock so only one is
     * made.
     */
    public Podcast getDefaultPodcast() {
        if(defaultPodcast == null && podcasts==null) {
            getPodcasts();
        }
        if(defaultPodcast == null) {
            synchronized (this) {
                if(defaultPodcast == null) {
                    defaultPodcast = Podcast.getNewPodcast(service, null);
                    defaultPodcast.setNumToKeep(4);
                    defaultPodcast.setId(-1);
                    defaultPodcast.save();
                }
            }
        }
        return this.defaultPodcast;
    }
    
    /**
     * Reserves the lowest free non-negative slot; with slots 0, 1 and 3 in use it returns 2. No
     * file is created here.
     */
    public int getTempFile() {
        synchronized(tempFiles) {
            int idx = 0;
            while(tempFiles.containsKey(idx)) {++idx;}
            tempFiles.put(idx, tempFiles);
            return idx;
        }
    }
    
    /**
     * Frees the slot and deletes its file; a failed delete is ignored.
     */
    public void returnTempFile(int i) {
        synchronized(tempFiles) {
            tempFiles.remove(i);
            PFile f = null;
            try {
                f = service.getPlatform().getFile(getTempFileName(i));
                f.delete();
            } catch (Exception e) {
                // deleting the temp file is best effort
            } finally {
                Utilities.close(f);
            }
        }
    }
    
    public boolean tempFileInUse(int i) {
        synchronized(tempFiles) {
            return tempFiles.containsKey(i);
        }
    }
    
    /**
     * Slot 2 gives PT_TEMP_2.dat under the storage path.
     */
    public String getTempFileName(int i) {
        String filename = SU.concat("PT_TEMP_", i, ".dat");
        return this.getStorageFilename(filename);
    }
    
    /**
     * The next cache access rereads the storage directory.
     */
    public void invalidateDirectoryCache() {
        dirListing.invalidateDirectoryCache();
    }
}
