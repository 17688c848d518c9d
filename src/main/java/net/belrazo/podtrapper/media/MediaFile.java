/*
 * MediaFile represents a local audio or video file as a Playable, with a per-path record of
 * listened position, duration and size kept in the platform data store. The constructor loads any
 * stored record for the path, and save writes it back, removing the record whenever the listened
 * position is zero. A set of static lookup tables drives the helpers that normalise content types
 * and extensions, map between them, and classify a type as audio, video, non-media or unknown. The
 * same record supplies the list item's progress bar and status text.
 */
package net.belrazo.podtrapper.media;

import java.io.IOException;
import java.util.Hashtable;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.bb.beans.FileBeanV1;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;
import net.belrazo.podtrapper.ui.IconManager;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;

public class MediaFile extends Playable implements EnhancedItemContainer {
	public static final int MEDIA_TYPE_NOT_MEDIA = 1;
	public static final int MEDIA_TYPE_UNKNOWN = 2;
	public static final int MEDIA_TYPE_AUDIO = 4;
	public static final int MEDIA_TYPE_VIDEO = 8;
	
	public static String DEFAULT_EXTENSION = "mpg";
	public static String DEFAULT_VIDEO_EXTENSION = "mp4";
	public static String DEFAULT_AUDIO_EXTENSION = "mp3";
	public static String DEFAULT_CONTENT_TYPE = "video/mpeg";
	
	/**
	 * Maps content types to a canonical alias before lookup, for example "audio/m4b" to
	 * "audio/m4a".
	 */
	private static Hashtable CONTENT_TYPE_FILTER = null;
	private static Hashtable EXTN_FILTER = null;
	/**
	 * Its keys are also the set of extensions that isMediaFile accepts.
	 */
	private static Hashtable EXTN_TO_CONTENT_TYPE = null;
	private static Hashtable CONTENT_TYPE_TO_EXTN = null;
	/**
	 * Content types that getMediaType reports as MEDIA_TYPE_NOT_MEDIA rather than unknown.
	 */
	private static Hashtable INVALID_MEDIA_TYPES = null;
	
	private EnhancedProgressItem enhancedItem;
	
	/**
	 * Starts as an empty bean holding only the path; load replaces it with the stored bean when
	 * one exists.
	 */
	private FileBeanV1 data = new FileBeanV1();
	private String title = null;
	
	int errantDurations = 0;
	
	/**
	 * Zero means not yet computed; see getIntId.
	 */
	private int hashcode = 0;
	
	private PodcatcherService service;
	
	static {
		INVALID_MEDIA_TYPES = new Hashtable();
		INVALID_MEDIA_TYPES.put("text/html", "text/html");
		INVALID_MEDIA_TYPES.put("text/xml", "text/xml");
		
		CONTENT_TYPE_FILTER = new Hashtable();
		CONTENT_TYPE_FILTER.put("audio/m4b", "audio/m4a");
		
		EXTN_FILTER = new Hashtable();
		EXTN_FILTER.put("m4b", "m4a");
		
		EXTN_TO_CONTENT_TYPE = new Hashtable();
		EXTN_TO_CONTENT_TYPE.put("3gp", "video/3gpp");
		EXTN_TO_CONTENT_TYPE.put("gsm", "audio/gsm");
		EXTN_TO_CONTENT_TYPE.put("mp3", "audio/mpeg");
		EXTN_TO_CONTENT_TYPE.put("wma", "audio/x-ms-wma");
		EXTN_TO_CONTENT_TYPE.put("ra", "audio/vnd.rn-realaudio");
		EXTN_TO_CONTENT_TYPE.put("wav", "audio/x-wav");
		EXTN_TO_CONTENT_TYPE.put("mpa", "audio/mpa");
		EXTN_TO_CONTENT_TYPE.put("ogg", "audio/ogg");
		EXTN_TO_CONTENT_TYPE.put("aac", "audio/aac");
		EXTN_TO_CONTENT_TYPE.put("m4a", "audio/m4a");
		EXTN_TO_CONTENT_TYPE.put("m4b", "audio/m4a");
        EXTN_TO_CONTENT_TYPE.put("mp4", "video/mp4");
        EXTN_TO_CONTENT_TYPE.put("mpg", "video/mpeg");
        EXTN_TO_CONTENT_TYPE.put("mpeg", "video/mpeg");
        EXTN_TO_CONTENT_TYPE.put("m4v", "video/mp4");
        EXTN_TO_CONTENT_TYPE.put("qt", "video/quicktime");
        EXTN_TO_CONTENT_TYPE.put("aa", "audio/audible");
        EXTN_TO_CONTENT_TYPE.put("wmv", "video/x-ms-wmv");
        EXTN_TO_CONTENT_TYPE.put("avi", "video/x-msvideo");
        EXTN_TO_CONTENT_TYPE.put("mpg2", "video/mpeg");
        EXTN_TO_CONTENT_TYPE.put("mkv", "video/x-matroska");

        CONTENT_TYPE_TO_EXTN = new Hashtable();
		CONTENT_TYPE_TO_EXTN.put("video/3gpp", "3gp");
		CONTENT_TYPE_TO_EXTN.put("audio/3gpp", "3gp");
		CONTENT_TYPE_TO_EXTN.put("audio/3gpp2", "3gp");
		CONTENT_TYPE_TO_EXTN.put("audio/gsm", "gsm");
		CONTENT_TYPE_TO_EXTN.put("audio/mpeg", "mp3");
		CONTENT_TYPE_TO_EXTN.put("audio/x-ms-wma", "wma");
		CONTENT_TYPE_TO_EXTN.put("audio/vnd.rn-realaudio", "ra");
		CONTENT_TYPE_TO_EXTN.put("audio/x-wav", "wav");
		CONTENT_TYPE_TO_EXTN.put("audio/mpa", "mpa");
		CONTENT_TYPE_TO_EXTN.put("audio/ogg", "ogg");
		CONTENT_TYPE_TO_EXTN.put("audio/aac", "aac");
		CONTENT_TYPE_TO_EXTN.put("audio/mp4a-latm", "aac");
		CONTENT_TYPE_TO_EXTN.put("audio/m4a", "m4a");
		CONTENT_TYPE_TO_EXTN.put("audio/m4b", "m4a");

        CONTENT_TYPE_TO_EXTN.put("video/mp4", "mp4");
        CONTENT_TYPE_TO_EXTN.put("video/mpv", "mp4");
        CONTENT_TYPE_TO_EXTN.put("video/mpeg", "mpg");
        CONTENT_TYPE_TO_EXTN.put("video/quicktime", "qt");
        CONTENT_TYPE_TO_EXTN.put("audio/audible", "aa");
        CONTENT_TYPE_TO_EXTN.put("video/x-ms-wmv", "wmv");
        CONTENT_TYPE_TO_EXTN.put("video/x-msvideo", "avi");
        CONTENT_TYPE_TO_EXTN.put("video/mpeg", "mpg2");
	}
	
	public MediaFile(PodcatcherService service, String path) {
		super(service);
		this.data.path = path;
		this.service = service;
		load();
	}

	/**
	 * Lowercases and trims, drops any ";" parameters, then applies the alias table. For example, "
	 * Audio/M4B; x=y" becomes "audio/m4b" and then "audio/m4a".
	 */
	private static String filterContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		contentType = contentType.toLowerCase().trim();
		int idx = contentType.indexOf(';');
		if (idx >= 0) {
			contentType = contentType.substring(0, idx);
		}
		
		String alt = (String) CONTENT_TYPE_FILTER.get(contentType);
		if (alt != null) {
			return alt;
		} else {
			return contentType;
		}
	}
	
	private static String filterExtn(String extn) {
		if (extn == null) {
			return null;
		}
		extn = extn.toLowerCase().trim();
		String alt = (String) EXTN_FILTER.get(extn);
		if (alt != null) {
			return alt;
		} else {
			return extn;
		}
	}
	
	public static boolean isMediaType(int type) {
		return (type == MEDIA_TYPE_AUDIO) || (type == MEDIA_TYPE_VIDEO);
	}
	
	/**
	 * An explicit content type always wins; the extension is consulted only when the content type
	 * is null, and def is used when neither yields a mapping.
	 */
	public static String getContentType(String contentType, String extn, String def) {
		String s = filterContentType(contentType);
		String s1 = filterExtn(extn);
		if (s == null) {
			s = extensionToContentType(s1, def);
		}
		return (s == null) ? def : s;
	}
	
	/**
	 * With assumeMedia true, an unresolvable type falls back to DEFAULT_CONTENT_TYPE. For example,
	 * getMediaType(null, "xyz", true) resolves to "video/mpeg" and returns MEDIA_TYPE_VIDEO. Only
	 * "video"- and "audio"-prefixed types count as media.
	 */
	public static int getMediaType(String contentType, String extn, boolean assumeMedia) {
		contentType = getContentType(contentType, extn, null);

		if ((contentType == null) && assumeMedia) {
			contentType = DEFAULT_CONTENT_TYPE;
		}
		if (contentType == null)
			return MEDIA_TYPE_UNKNOWN;
		
		if (contentType.startsWith("video"))
			return MEDIA_TYPE_VIDEO;
		if (contentType.startsWith("audio"))
			return MEDIA_TYPE_AUDIO;

		if (INVALID_MEDIA_TYPES.containsKey(contentType)) {
			return MEDIA_TYPE_NOT_MEDIA;
		} else {
			return MEDIA_TYPE_UNKNOWN;
		}
	}
	
	public static boolean isVideo(String contentType, String extn) {
		return getMediaType(contentType, extn, true) == MEDIA_TYPE_VIDEO;
	}
	
	public static boolean isAudio(String contentType, String extn) {
		return getMediaType(contentType, extn, true) == MEDIA_TYPE_AUDIO;
	}
	
	public static boolean contentTypeIsValidMedia(String contentType) {
		// Because assumeMedia is true here, a null content type counts as valid media.
		switch (getMediaType(contentType, null, true)) {
		case MEDIA_TYPE_AUDIO:
		case MEDIA_TYPE_VIDEO:
			return true;
		default:
			return false;
		}
	}
	
	public static String extensionToContentType(String extension, String def) {
		extension = filterExtn(extension);
		if (extension == null) {
			return def;
		}
		String map = (String) EXTN_TO_CONTENT_TYPE.get(extension);
		if (map == null) {
			return def;
		}
		return map;
	}
	
	/**
	 * Types with no mapping fall back by prefix. For example, "video/x-foo" gives defVideo, while
	 * "text/plain" gives defAudio because every non-video type takes the audio default.
	 */
	public static String contentTypeToExtension(String contentType, String def, String defVideo, String defAudio) {
		contentType = filterContentType(contentType);
		if (contentType == null) {
			return def;
		}
		String map = (String) CONTENT_TYPE_TO_EXTN.get(contentType);
		if (map == null) {
			return contentType.startsWith("video") ? defVideo : defAudio;
		}
		return map;
	}
	
	public static boolean isMediaFile(String path) {
		// The extension is lowercased and aliased before lookup, so "Show.M4B" becomes "m4a" and
		// is accepted.
		String ext = filterExtn(Utilities.getExtension(path, "", false).toLowerCase());
		return EXTN_TO_CONTENT_TYPE.containsKey(ext);
	}

	private void load() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		FileBeanV1 bean = store.getFile(data.path);
		if (bean != null) {
			data = bean;
		}
	}
	
	/**
	 * A listened position of 0 removes the stored record instead of writing it; either way the
	 * store is persisted afterwards.
	 */
	public void save() {
		BBDataStoreOS store = service.getPlatform().getDataStore();
		if (data.listened == 0L) {
			store.deleteFile(data.path);
		} else {
			store.setFile(data);
		}
		store.save();
	}
	
	protected void updateItem() {
		if (enhancedItem != null) {
			enhancedItem.setTitle(getTitle());
			enhancedItem.setSubtitle(getSubtitle());
			enhancedItem.setMax(100);
			enhancedItem.setValue(getListenedPercent());
			enhancedItem.setStatusLine(SU.concat(getListenedPercent(), "% Listened"));
			enhancedItem.setBgColor(0xa9a9a9);
			enhancedItem.setFgColor(0x8b);
			enhancedItem.setLeftText(getStatusLeft());
			enhancedItem.setRightText(getStatusRight());

			if (isLastPlayed()) {
				if (isPlaying()) {
					// The modifier icon follows the same last-played and playing rules as
					// getIcon2.
					enhancedItem.setModifierBitmap(IconManager.getBitmap(6));
				} else {
					enhancedItem.setModifierBitmap(IconManager.getBitmap(3));
				}
			} else {
				enhancedItem.setModifierBitmap(null);
			}
			
			enhancedItem.redraw();
		}
	}

	public int getIcon1() {
		return 0;
	}
	
	public int getIcon2() {
		if (isLastPlayed()) {
			return (isPlaying()) ? 6 : 3;
		} else {
			return 0;
		}
	}

	public boolean isDownloadComplete() {
		return true;
	}

	public String getStatusLeft() {
		return Utilities.elapsedTimeToString(data.listened);
	}

	public String getStatusRight() {
		String rval;
		// A zero duration means it is unknown, shown as "???". Otherwise, once listening has
		// started the text is remaining/total: a listened value of 200 against a duration of 500
		// formats the remaining 300, then "/", then the formatted 500.
		if (data.durationLong != 0) {
			net.belrazo.util.StringBuilder b = SU.getBuffer();
			if (data.listened != 0L) {
				b.append(Utilities.elapsedTimeToString(data.durationLong - data.listened));
				b.append("/");
			}
			b.append(Utilities.elapsedTimeToString(data.durationLong));
			rval = b.toString();
			// The shared buffer goes back to SU only after toString, and it must not be used after
			// that.
			SU.returnBuffer(b);
		} else {
			rval = "???";
		}
		return rval;
	}

	public EnhancedItemBase getEnhancedListElement() {
		if (enhancedItem == null) {
			enhancedItem = new EnhancedProgressItem(this);
			updateItem();
		}
		return enhancedItem;
	}

	public PFile getFile() throws IOException {
		return service.getPlatform().getFile(data.path);
	}

	public String getFilename() {
		return data.path;
	}

	public long getListened() {
		return data.listened;
	}

	public int getListenedPercent() {
		return getListenedPercent(data.listened, data.durationLong);
	}

	public String getListenedStatus() {
		return getListenedStatus(data.listened, data.durationLong);
	}

	public String getMediaFilename() {
		return getFilename();
	}

	/**
	 * The size is read from the file once and cached in the record. A failed read or a zero length
	 * is stored as -1 so the file is not opened again, and getSubtitle turns -1 into "???mb".
	 */
	public long getSize() {
		if (data.size == 0L) {
			PFile p = null;
			try {
				p = service.getPlatform().getFile(data.path);
				data.size = p.length();
			} catch (Exception e) {
			} finally {
				Utilities.close(p);
			}
			if (data.size == 0L) {
				data.size = -1L;
			}
		}
		return data.size;
	}

	public String getSubtitle() {
		long size = getSize();
		return (size == -1L) ? "???mb" : Utilities.bytesToString(size);
	}

	public String getTitle() {
		if (title == null) {
			title = Utilities.lastPathItem(data.path);
		}
		return title;
	}

	public boolean isInMediaMode() {
		return true;
	}

	/**
	 * Saving here goes through save's rule, so the duration is written to the store only when the
	 * listened position is non-zero.
	 */
	protected void updateDuration(long duration) {
		data.durationLong = duration;
		data.durationString = Utilities.elapsedTimeToString(data.durationLong);
		save();
	}
	
	/**
	 * Clearing the position makes save delete the stored record; listeners are notified
	 * afterwards.
	 */
	public void resetListened() {
		data.listened = 0L;
		save();
		notifyOfUpdate();
	}
	
	private void forget() {}

	public boolean doDelete(boolean completely, boolean redraw) {
		return false;
	}

	public void setMediaMode(boolean mediaMode) {
	}

	public boolean isPreserved() {
		return false;
	}

	/**
	 * Identity is the path compared ignoring case, matching Folder.equals.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof MediaFile) {
			return ((MediaFile) o).data.path.equalsIgnoreCase(this.data.path);
		} else {
			return false;
		}
	}

	public void infoToLog(Log l) {
		l.log("MediaFile: ", data.path);
	}

	/**
	 * Caches the path's String hash code as the integer id.
	 */
	public int getIntId() {
		if (hashcode == 0) {
			hashcode = data.path.hashCode();
		}
		return hashcode;
	}

	public long getDuration() {
		return data.durationLong;
	}

	/**
	 * This changes the value in memory only; call save to persist it.
	 */
	public void setListened(long listened) {
		data.listened = listened;
	}

	public String getContentType() {
		// Derived from the path's extension alone, defaulting to DEFAULT_CONTENT_TYPE when the
		// extension has no mapping.
		return extensionToContentType(Utilities.getExtension(data.path, "", true), DEFAULT_CONTENT_TYPE);
	}

	public boolean getDeleteAfterListening() {
		return false;
	}
}
