/*
 * Bookmark wraps a persisted bookmark record that stores a note and a media position against
 * either a podcast episode or a local media file. A new bookmark is built from a Playable, while
 * an existing one is created with only the service and then filled by load. getPlayable resolves
 * the stored reference back to a live object through the podcast manager, and the list item and
 * sort order are derived from the same record.
 */
package net.belrazo.podtrapper.media;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.bb.beans.BookmarkBeanV1;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.rim.device.api.util.Comparator;

public class Bookmark implements EnhancedItemContainer {
	public static final int BOOKMARK_TYPE_EPISODE = 1;
	public static final int BOOKMARK_TYPE_MEDIA_FILE = 2;
	
	/**
	 * Created lazily by getEnhancedListElement; updateItem does nothing until it exists.
	 */
	private EnhancedItem enhancedItem;
	private PodcatcherService service;
	/**
	 * Holds every persisted field; null after the one-argument constructor until load succeeds, so
	 * other methods must not run before that.
	 */
	private BookmarkBeanV1 data;
	private int id;
	
	public Bookmark(PodcatcherService service) {
		this.service = service;
	}
	
	/**
	 * The id is taken from the settings' next-id counter. A Playable that is neither an Episode
	 * nor a MediaFile leaves type, episode and filename unset, and getPlayable then returns null.
	 */
	public Bookmark(PodcatcherService service, String note, Playable p, long mediaTime) {
		data = new BookmarkBeanV1();
		this.service = service;
		this.id = service.getSettings().getNextPodcastId();
		data.id = id;
		data.created = System.currentTimeMillis();
		data.note = note;
		data.mediaTime = mediaTime;
		
		if (p instanceof Episode) {
			Episode e = (Episode) p;
			data.type = BOOKMARK_TYPE_EPISODE;
			data.episode = e.getId();
			data.podcast = e.getPodcast().getId();
		} else if (p instanceof MediaFile) {
			MediaFile f = (MediaFile) p;
			data.type = BOOKMARK_TYPE_MEDIA_FILE;
			data.filename = f.getFilename();
		}
	}
	
	/**
	 * The id is recorded even when no record is found, and on failure the existing data is kept.
	 */
	public boolean load(int id) {
		this.id = id;
		BBDataStoreOS store = service.getPlatform().getDataStore();
		BookmarkBeanV1 bean = store.getBookmark(id);
		
		if (bean == null)
			return false;
		
		data = null;
		data = bean;
		
		return true;
	}

	/**
	 * Resolves the stored reference by type: episodes by episode id, files by filename. A missing
	 * filename or an unknown type yields null.
	 */
	public Playable getPlayable() {
		if (data.type == BOOKMARK_TYPE_EPISODE) {
			return service.getPodcastManager().findEpisode(data.episode);
		} else if (data.type == BOOKMARK_TYPE_MEDIA_FILE) {
			if (data.filename != null) {
				return service.getPodcastManager().findFile(data.filename);
			} else {
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	public EnhancedItemBase getEnhancedListElement() {
		if (enhancedItem == null) {
			enhancedItem = new EnhancedItem(this);
			updateItem();
		}
		return enhancedItem;
	}
	
	public void updateItem() {
		if (enhancedItem != null) {
			Playable p = getPlayable();
			
			enhancedItem.setTitle(data.note);
			// A null result means the referenced episode or file could no longer be found, so the
			// subtitle reports it as unavailable.
			enhancedItem.setSubtitle((p == null) ? "No longer available" : getPlayable().getTitle());
			enhancedItem.setStatusLine(SU.concat(Utilities.elapsedTimeToString(data.mediaTime), ": ",  DeviceUtil.dateMillisToString(data.created)));

			enhancedItem.redraw();
		}
	}
	
	public void save() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		// Writes the bean to the store, then persists the store.
		store.setBookmark(data);
		store.save();
	}

	/**
	 * Sorts bookmarks by creation time, oldest first; any non-Bookmark argument compares as equal.
	 */
	public static Comparator getComparator() {
		return new Comparator() {
			public int compare(Object a, Object b) {
				if (a instanceof Bookmark) {
					Bookmark ba = (Bookmark) a;
					if (b instanceof Bookmark) {
						Bookmark bb = (Bookmark) b;
						// compare directly; the long difference may not fit in an int
						if (ba.data.created < bb.data.created) {
							return -1;
						}
						return (ba.data.created > bb.data.created) ? 1 : 0;
					}
				}
				return 0;
			}
		};
	}

	public void doDelete() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		store.deleteBookmark(id);
	}
	
	public String getTitle() {
		return data.note;
	}
	
	public long getPosition() {
		return data.mediaTime;
	}
}
