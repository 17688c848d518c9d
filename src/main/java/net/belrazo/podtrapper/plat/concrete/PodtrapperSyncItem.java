/*
 * Turns the data store into a flat stream of tagged records and rebuilds the store from such a
 * stream, for both the platform sync framework and backup files. Each record is a two-byte length,
 * a one-byte tag from the S_ constants, then a payload of that many bytes. myGetSyncData writes
 * the records section by section, and setSyncData reads them back in one loop that dispatches on
 * the tag. Objects with several fields are framed by START and END tags: the fields in between
 * fill a working bean, which is handed to the store at END. Backup files put a version byte before
 * the records; the sync callbacks do not.
 */
package net.belrazo.podtrapper.plat.concrete;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.bb.beans.BookmarkBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.EpisodeBeanV2;
import net.belrazo.podtrapper.plat.bb.beans.FileBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.PlaylistBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.PodcastBeanV3;
import net.belrazo.util.SU;
import net.rim.device.api.i18n.Locale;
import net.rim.device.api.synchronization.SyncItem;
import net.rim.device.api.util.DataBuffer;
import net.rim.device.api.util.IntEnumeration;
import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.IntVector;

public class PodtrapperSyncItem extends SyncItem {
	/**
	 * Store whose tables are read when writing, and into which parsed beans and settings are put
	 * when reading.
	 */
	private BBDataStoreOS store;

	/**
	 * Set by setSyncData once a registration value with key 0 or 1 has been read; nothing here
	 * resets it, so it stays true for the rest of this instance's life.
	 */
	public boolean regDataRead = false;

	public PodtrapperSyncItem(BBDataStoreOS store) {
		this.store = store;
	}

	/**
	 * Tag bytes that identify each record. Readers dispatch on these exact values, so existing
	 * numbers must stay unchanged and unique. A reader skips unknown tags by their length, so a
	 * new tag needs only a fresh number.
	 */
	public static final byte S_SETTING_KEY = 1, S_SETTING_VALUE = 2,
			S_REGSETTING_KEY = 3, S_REGSETTING_VALUE = 4,
			S_PODCAST_START = 5, S_PODCAST_DESC = 6, S_PODCAST_EPID = 7,
			S_PODCAST_LASTUPDATED = 8, S_PODCAST_NAME = 9,
			S_PODCAST_PASSWORD = 10, S_PODCAST_THUMB = 11,
			S_PODCAST_TOKEEP = 12, S_PODCAST_URL = 13, S_PODCAST_USERID = 14,
			S_PODCAST_END = 15, S_E_START = 16, S_E_DOWNLOADED = 17,
			S_E_DURATION_LONG = 18, S_E_DURATION_STRING = 19, S_E_GUID = 20,
			S_E_LISTENED = 21, S_E_ORDER = 22, S_E_PUBDATE = 23, S_E_SIZE = 24,
			S_E_STATUS = 25, S_E_SUBTITLE = 26, S_E_SUMMARY = 27,
			S_E_TITLE = 28, S_E_URL = 29, S_E_END = 30, S_F_START = 31,
			S_F_DURATION_LONG = 32, S_F_DURATION_STRING = 33,
			S_F_LAST_REFERENCED = 34, S_F_LAST_SAW = 35, S_F_LISTENED = 36,
			S_F_PATH = 37, S_F_SIZE = 38, S_F_STATUS = 39, S_F_END = 40,
			S_PODCAST_AUTODL = 41, S_PODCAST_UPDATEINTERVAL = 42,
			S_PODCAST_FLAGS1 = 43, S_E_FLAGS1 = 44,

			S_NSETTING_KEY = 45, S_NSETTING_INT = 46, S_NSETTING_STRING = 47,
			S_NSETTING_BOOL = 48, S_NSETTING_LONG = 49,
			S_PODCAST_PLAYLIST_DEST = 50, S_PODCAST_FUTURE_KEY = 51,
			S_PODCAST_FUTURE_VAL = 52, S_PLAYLIST_NAME = 53,
			S_PLAYLIST_ITEM = 54, S_PLAYLIST_SORT_SETTINGS = 55,
			S_PLAYLIST_AUTO_SORT = 56, S_PLAYLIST_FUTURE_KEY = 57,
			S_PLAYLIST_FUTURE_VAL = 58, S_PLAYLIST_FLAGS1 = 59,
			S_PLAYLIST_START = 60, S_PLAYLIST_END = 61, S_B_START = 62,
			S_B_FUTURE_VAL = 63, S_B_TYPE = 64, S_B_EPISODE = 65,
			S_B_PODCAST = 66, S_B_FILENAME = 67, S_B_NOTE = 68,
			S_B_CREATED = 69, S_B_MEDIA_TIME = 70, S_B_FUTURE_KEY = 71,
			S_B_END = 72;

	/**
	 * Type bytes written right after the tag in "future" records, so one tag can carry a string,
	 * int, long or boolean.
	 */
	private static final byte S_FUTURE_STRING = 1, S_FUTURE_INT = 2,
			S_FUTURE_LONG = 3, S_FUTURE_BOOLEAN = 4;

	@Override
	public boolean getSyncData(DataBuffer db, int version) {
		// Full export into the DataBuffer, used here as a DataOutput. Unlike saveBackup, no
		// version byte is written first.
		return myGetSyncData(db, version, true);
	}

	/**
	 * Writes the sections in a fixed order: new settings, string settings, registration, podcasts,
	 * episodes, files, playlists, bookmarks. When everything is false, only registration records
	 * are written. If anything throws, a message is printed and false is returned, and whatever
	 * was already written stays in db.
	 */
	public boolean myGetSyncData(DataOutput db, int version, boolean everything) {
		try {
			if (everything) {
				IntEnumeration newSettingsKeys = store.newSettings.keys();
				while (newSettingsKeys.hasMoreElements()) {
					int key = newSettingsKeys.nextElement();
					Object value = store.newSettings.get(key);
					// The key record must come before its value record, because the reader keeps
					// the last key in nSetKey and applies it when a value tag arrives. A value of
					// any other type writes the key with no value.
					syncWrite(db, key, S_NSETTING_KEY);
					if (value instanceof String) {
						String str = (String) value;
						syncWrite(db, str, S_NSETTING_STRING);
					} else if (value instanceof Long) {
						syncWrite(db, ((Long) value).longValue(),
								S_NSETTING_LONG);
					} else if (value instanceof Integer) {
						syncWrite(db, ((Integer) value).intValue(),
								S_NSETTING_INT);
					} else if (value instanceof Boolean) {
						boolean val = ((Boolean) value).booleanValue();
						// A boolean is sent as a four-byte int, 1 or 0; the reader treats any
						// nonzero value as true.
						syncWrite(db, val ? 1 : 0, S_NSETTING_BOOL);
					}
				}
			}

			if (everything) {
				Enumeration settingsKeys = store.settings.keys();
				while (settingsKeys.hasMoreElements()) {
					String key = (String) settingsKeys.nextElement();
					String value = (String) store.settings.get(key);
					syncWrite(db, key, S_SETTING_KEY);
					// syncWrite drops null or empty strings, so a setting with an empty value
					// writes only its key record, and the reader stores nothing for it.
					syncWrite(db, value, S_SETTING_VALUE);
				}
			}
			IntEnumeration regSettingsKeys = store.registration.keys();
			while (regSettingsKeys.hasMoreElements()) {
				int key = regSettingsKeys.nextElement();
				Object value = store.registration.get(key);
				// Only key 0 holding a Long and key 1 holding a String are exported; every other
				// registration entry is passed over.
				if (key == 0 && value instanceof Long) {
					Long v = (Long) value;
					syncWrite(db, key, S_REGSETTING_KEY);
					// The reader chooses the payload type from the key (0 is read as a long, 1 as
					// a string), so this key and type pairing has to match.
					syncWrite(db, v.longValue(), S_REGSETTING_VALUE);
					continue;
				} else if (key == 1 && value instanceof String) {
					syncWrite(db, key, S_REGSETTING_KEY);
					String val = (String) value;
					syncWrite(db, val, S_REGSETTING_VALUE);
					continue;
				}
			}
			if (everything) {
				
				{
					IntEnumeration podcastEnum = store.podcasts.keys();
					while(podcastEnum.hasMoreElements()) {
						int podcastId = podcastEnum.nextElement();
						PodcastBeanV3 bean = PodcastBeanV3
								.versionWrapper(store.podcasts.get(podcastId));
						// The id is written at both START and END; the reader sets it from each,
						// and the END value is the one stored.
						syncWrite(db, podcastId, S_PODCAST_START);
						syncWrite(db, bean.description, S_PODCAST_DESC);
						if (bean.episodeIds != null)
							for (int i = 0; i < bean.episodeIds.size(); i++) {
								syncWrite(db, bean.episodeIds.elementAt(i),
										S_PODCAST_EPID);
							}
						// Numeric fields always produce a record, even when zero. Null or empty
						// string fields produce none and keep the bean's default value on restore.
						syncWrite(db, bean.lastUpdated, S_PODCAST_LASTUPDATED);
						syncWrite(db, bean.name, S_PODCAST_NAME);
						syncWrite(db, bean.password, S_PODCAST_PASSWORD);
						syncWrite(db, bean.thumbnailUrl, S_PODCAST_THUMB);
						syncWrite(db, bean.toKeep, S_PODCAST_TOKEEP);
						syncWrite(db, bean.url, S_PODCAST_URL);
						syncWrite(db, bean.userId, S_PODCAST_USERID);
						syncWrite(db, bean.autoDownload, S_PODCAST_AUTODL);
						syncWrite(db, bean.updateInterval,
								S_PODCAST_UPDATEINTERVAL);
						syncWrite(db, bean.flags1, S_PODCAST_FLAGS1);
						if (bean.playlistDestination != null) {
							for (int i = 0; i < bean.playlistDestination.size(); i++) {
								syncWrite(db, bean.playlistDestination
										.elementAt(i),

								S_PODCAST_PLAYLIST_DEST);
							}
						}
						// Each future entry is a key record followed by a typed value record. The
						// reader pairs them through futureKey, so the value must follow its key
						// directly. An entry with a null or unsupported value writes only its key.
						if (bean.future != null) {
							IntEnumeration keys = bean.future.keys();
							while (keys.hasMoreElements()) {
								int key = keys.nextElement();
								syncWrite(db, key, S_PODCAST_FUTURE_KEY);
								syncWriteFuture(db, bean.future.get(key),
										S_PODCAST_FUTURE_VAL);
							}
						}
						syncWrite(db, podcastId, S_PODCAST_END);
					}
				}

				{
					IntEnumeration epEnum = store.episodes.keys();
					while (epEnum.hasMoreElements()) {
						int epId = epEnum.nextElement();
						EpisodeBeanV2 bean = EpisodeBeanV2
								.versionWrapper(store.episodes.get(epId));
						// Episodes use the same framing: START with the id, the fields, then END
						// with the id again.
						syncWrite(db, epId, S_E_START);
						syncWrite(db, bean.downloaded, S_E_DOWNLOADED);
						syncWrite(db, bean.durationLong, S_E_DURATION_LONG);
						syncWrite(db, bean.durationString, S_E_DURATION_STRING);
						syncWrite(db, bean.guid, S_E_GUID);
						syncWrite(db, bean.listened, S_E_LISTENED);
						syncWrite(db, bean.order, S_E_ORDER);
						syncWrite(db, bean.pubDate, S_E_PUBDATE);
						syncWrite(db, bean.size, S_E_SIZE);
						syncWrite(db, bean.status, S_E_STATUS);
						syncWrite(db, bean.subtitle, S_E_SUBTITLE);
						syncWrite(db, bean.summary, S_E_SUMMARY);
						syncWrite(db, bean.title, S_E_TITLE);
						syncWrite(db, bean.url, S_E_URL);
						syncWrite(db, bean.flags1, S_E_FLAGS1);
						syncWrite(db, epId, S_E_END);
					}
				}

				{
					Enumeration filesEnum = store.files.keys();
					while (filesEnum.hasMoreElements()) {
						String key = (String) filesEnum.nextElement();
						FileBeanV1 bean = (FileBeanV1) store.files.get(key);
						// The table key frames the file record. The reader discards it at both
						// START and END, so the restored bean gets only the fields, with its path
						// taken from S_F_PATH.
						syncWrite(db, key, S_F_START);
						syncWrite(db, bean.durationLong, S_F_DURATION_LONG);
						syncWrite(db, bean.durationString,
								S_F_DURATION_STRING);
						syncWrite(db, bean.lastReferenced,
								S_F_LAST_REFERENCED);
						syncWrite(db, bean.lastSaw, S_F_LAST_SAW);
						syncWrite(db, bean.listened, S_F_LISTENED);
						syncWrite(db, bean.path, S_F_PATH);
						syncWrite(db, bean.size, S_F_SIZE);
						syncWrite(db, bean.status, S_F_STATUS);
						syncWrite(db, key, S_F_END);
					}
				}
				{
					IntEnumeration playlists = store.playlists.keys();
					while (playlists.hasMoreElements()) {
						int playlistId = playlists.nextElement();
						// This reserved playlist handle is not backed up
						if (playlistId == -415512202) {
							continue;
						}
						PlaylistBeanV1 bean = (PlaylistBeanV1) store.playlists
								.get(playlistId);
						syncWrite(db, playlistId, S_PLAYLIST_START);
						syncWrite(db, bean.name, S_PLAYLIST_NAME);
						if (bean.items != null) {
							for (int i = 0; i < bean.items.size(); i++) {
								// Items go through syncWriteFuture so each carries its own type
								// byte. Null items, and items that are not String, Integer, Long
								// or Boolean, write nothing, so the restored list can be shorter.
								syncWriteFuture(db, bean.items.elementAt(i),
										S_PLAYLIST_ITEM);
							}
						}
						syncWrite(db, bean.sortSettings,
								S_PLAYLIST_SORT_SETTINGS);
						// Written as an int, 1 or 0; the reader compares it with 1.
						syncWrite(db, bean.autoSort ? 1 : 0,
								S_PLAYLIST_AUTO_SORT);
						if (bean.future != null) {
							IntEnumeration keys = bean.future.keys();
							while (keys.hasMoreElements()) {
								int key = keys.nextElement();
								syncWrite(db, key, S_PLAYLIST_FUTURE_KEY);
								syncWriteFuture(db, bean.future.get(key),
										S_PLAYLIST_FUTURE_VAL);
							}
						}
						syncWrite(db, bean.flags1, S_PLAYLIST_FLAGS1);
						syncWrite(db, playlistId, S_PLAYLIST_END);
					}
				}
				{
					IntEnumeration bookmarks = store.bookmarks.keys();
					while (bookmarks.hasMoreElements()) {
						int bookmarkId = bookmarks.nextElement();
						BookmarkBeanV1 bean = (BookmarkBeanV1) store.bookmarks
								.get(bookmarkId);
						// Bookmarks use the same framing: START id, fields, future pairs, then END
						// id.
						syncWrite(db, bookmarkId, S_B_START);
						syncWrite(db, bean.type, S_B_TYPE);
						syncWrite(db, bean.episode, S_B_EPISODE);
						syncWrite(db, bean.podcast, S_B_PODCAST);
						syncWrite(db, bean.filename, S_B_FILENAME);
						syncWrite(db, bean.note, S_B_NOTE);
						syncWrite(db, bean.created, S_B_CREATED);
						syncWrite(db, bean.mediaTime, S_B_MEDIA_TIME);
						if (bean.future != null) {
							IntEnumeration keys = bean.future.keys();
							while (keys.hasMoreElements()) {
								int key = keys.nextElement();
								syncWrite(db, key, S_B_FUTURE_KEY);
								syncWriteFuture(db, bean.future.get(key),
										S_B_FUTURE_VAL);
							}
						}
						syncWrite(db, bookmarkId, S_B_END);
					}
				}

			}

		} catch (Throwable e) {
			Throwable e1 = e;
			// Every Throwable is caught here, so callers see only the false result; saveBackup
			// turns it into an IOException.
			System.err.println("Error writing data to backup: "
					+ e1.getClass().getName() + "/" + e1.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Reads exactly length bytes and decodes them with the platform default charset, matching
	 * getBytes in the writer. A negative length makes the array allocation throw, and
	 * setSyncData's catch turns that into a failed load.
	 */
	private String syncReadString(DataInput db, short length) throws Exception {
		byte[] b = new byte[length];
		db.readFully(b);
		String s = new String(b);
		b = null;
		return s;
	}

	/**
	 * The length counts the type byte plus the payload. For example, an Integer record has length
	 * 5: one type byte and four int bytes, and a string payload is length minus 1. An unknown type
	 * skips the remaining length minus 1 bytes and returns null, and callers then drop the entry.
	 */
	private Object syncReadFuture(DataInput db, short length) throws Exception {
		Object o;
		byte type = db.readByte();
		switch (type) {
		case S_FUTURE_STRING:
			o = syncReadString(db, (short) (length - 1));
			break;
		case S_FUTURE_INT:
			int val = db.readInt();
			o = new Integer(val);
			break;
		case S_FUTURE_LONG:
			long val2 = db.readLong();
			o = new Long(val2);
			break;
		case S_FUTURE_BOOLEAN:
			// The writer stores a boolean as a single byte, 1 or 0.
			boolean val3 = db.readByte() == 1;
			o = new Boolean(val3);
			break;
		default:
			db.skipBytes(length - 1);
			o = null;
		}
		return o;
	}

	/**
	 * Writes the length (1 plus the payload size), then the tag, the type byte and the payload.
	 * Null and unsupported types write nothing at all.
	 */
	private void syncWriteFuture(DataOutput db, Object o, byte key)
			throws Exception {
		if (o == null)
			return;

		if (o instanceof String) {
			String s = (String) o;
			// Keeps the length inside a signed short. If the character count plus 10 exceeds
			// 32767, the string is cut to 32753 characters; a 40000-character string, for example,
			// becomes 32753. The written length is the byte count from getBytes.
			if (s.length() + 10 > Short.MAX_VALUE) {
				s = s.substring(0, Short.MAX_VALUE - 14);
			}
			byte[] b = s.getBytes();
			db.writeShort(b.length + 1);
			db.writeByte(key);
			db.writeByte(S_FUTURE_STRING);
			db.write(b);
			b = null;
		} else if (o instanceof Integer) {
			int val = ((Integer) o).intValue();
			db.writeShort(1 + 4);
			db.writeByte(key);
			db.writeByte(S_FUTURE_INT);
			db.writeInt(val);
		} else if (o instanceof Long) {
			long val = ((Long) o).longValue();
			db.writeShort(1 + 8);
			db.writeByte(key);
			db.writeByte(S_FUTURE_LONG);
			db.writeLong(val);
		} else if (o instanceof Boolean) {
			boolean bool = ((Boolean) o).booleanValue();
			db.writeShort(1 + 1);
			db.writeByte(key);
			db.writeByte(S_FUTURE_BOOLEAN);
			db.writeByte(bool ? 1 : 0);
		}

	}

	/**
	 * An int record is seven bytes. For example, podcast id 7 with S_PODCAST_START gives 00 04,
	 * then 05, then 00 00 00 07.
	 */
	private void syncWrite(DataOutput db, int i, byte key) throws IOException {
		db.writeShort(4);
		db.writeByte(key);
		db.writeInt(i);
	}

	/**
	 * A long record has length 8, eleven bytes in all.
	 */
	private void syncWrite(DataOutput db, long i, byte key) throws IOException {
		db.writeShort(8);
		db.writeByte(key);
		db.writeLong(i);
	}

	/**
	 * A null or empty string writes no record at all, not even the tag. A string longer than the
	 * limit is cut to 32755 characters. The length is the encoded byte count, which can exceed the
	 * character count.
	 */
	private void syncWrite(DataOutput db, String s, byte key)
			throws IOException {
		if (s == null || s.length() == 0) {
			return;
		}
		if (s.length() + 10 > Short.MAX_VALUE) {
			s = s.substring(0, Short.MAX_VALUE - 12);
		}
		byte[] b = s.getBytes();

		db.writeShort(b.length);
		db.writeByte(key);
		db.write(b);
		b = null;
	}

	@Override
	public String getSyncName() {
		// Display name reported to the sync framework.
		return "PodTrapper Settings";
	}

	@Override
	public String getSyncName(Locale locale) {
		return "PodTrapper Settings";
	}

	@Override
	public int getSyncVersion() {
		// Also written as the first byte of every backup file.
		return 1;
	}

	public void saveBackup(OutputStream os) throws IOException {
		// Full backup, with every section included.
		saveBackup(os, true);
	}

	/**
	 * Writes the version byte, then the records. The stream is only flushed, not closed, so the
	 * caller keeps ownership. On failure an IOException is thrown after part of the data may
	 * already have been written.
	 */
	public void saveBackup(OutputStream os, boolean everything)
			throws IOException {
		DataOutputStream b = null;
		try {
			b = new DataOutputStream(os);
			b.writeByte(getSyncVersion());
			if (!myGetSyncData(b, getSyncVersion(), everything)) {
				throw new IOException("Error writing data to backup");
			}
		} finally {
			if (b != null) {
				try {
					b.flush();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Opens the file at offset 0 and always closes it; errors from close are ignored.
	 */
	public void saveBackup(PFile p) throws IOException {
		OutputStream os = null;
		try {
			os = p.openOutputStream(0L);
			saveBackup(os);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void readBackup(InputStream is, boolean exitSaverOnFinish)
			throws IOException {
		// Delegates with save set to true.
		readBackup(is, exitSaverOnFinish, true);
	}

	/**
	 * The first byte is read as the version, and the rest is parsed with throwEx true, so a parse
	 * error becomes a RuntimeException rather than a false result. Closing the DataInputStream
	 * also closes the wrapped stream.
	 */
	public void readBackup(InputStream is, boolean exitSaverOnFinish,
			boolean save) throws IOException {
		DataInputStream b = null;
		try {
			b = new DataInputStream(is);
			int version = b.readByte();
			setSyncData(b, version, true, exitSaverOnFinish, save);
		} finally {
			if (b != null) {
				try {
					b.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void readBackup(PFile p, boolean exitSaverOnFinish)
			throws IOException {
		InputStream is = null;
		try {
			is = p.openInputStream();
			// The stream is closed here as well as inside the delegate.
			readBackup(is, exitSaverOnFinish, true);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public boolean setSyncData(DataBuffer db, int version) {
		// Sync framework path. throwEx is false, so a failure returns false, and exitSaverOnFinish
		// true forces a save.
		return setSyncData(db, version, false, true, true);
	}

	/**
	 * A state machine: key tags remember a key, value tags apply it, START tags replace the
	 * working bean, and END tags store it. Beans already handed to the store remain there even if
	 * a later record fails, but the final save runs only after the whole stream has parsed.
	 */
	public boolean setSyncData(DataInput db, int version, boolean throwEx,
			boolean exitSaverOnFinish, boolean save) {
		// Save in any case if we have to exit the saver:
		if (exitSaverOnFinish)
			save = true;

		// Starting beans, so a field tag that arrives before any START still has a target; each
		// START replaces them.
		EpisodeBeanV2 eBean = new EpisodeBeanV2();
		PodcastBeanV3 pBean = new PodcastBeanV3();
		FileBeanV1 fBean = new FileBeanV1();
		PlaylistBeanV1 plBean = new PlaylistBeanV1();
		BookmarkBeanV1 bBean = new BookmarkBeanV1();
		int regKey = 0;
		// One futureKey is shared by podcast, playlist and bookmark future values, so a value uses
		// the most recent future key of any kind.
		int futureKey = 0;
		int nSetKey = 0;
		String setKey = null;
		try {
			outerloop: while (true) {
				int length;
				try {
					// Only an EOFException here counts as a normal end. Running out of data in the
					// middle of a record reaches the outer catch, and the load fails.
					length = db.readShort();
				} catch (EOFException e) {
					break;
				}

				// Each case has to consume exactly the payload the writer produced for that tag,
				// or every later record is misread.
				switch (db.readByte()) {
				case S_SETTING_KEY:
					setKey = syncReadString(db, (short) length);
					continue outerloop;
				case S_SETTING_VALUE:
					String setVal = syncReadString(db, (short) length);
					if (setKey != null) {
						store.settings.put(setKey, setVal);
					}
					continue outerloop;
				case S_REGSETTING_KEY:
					regKey = db.readInt();
					continue outerloop;
				case S_REGSETTING_VALUE:
					// The key picks the payload type to match the writer: key 0 is read as a long,
					// key 1 as a string.
					if (regKey == 0) {
						long val = db.readLong();
						store.registration.put(regKey, new Long(val));
						regDataRead = true;
						continue outerloop;
					} else if (regKey == 1) {
						String regVal = syncReadString(db, (short) length);
						store.registration.put(regKey, regVal);
						regDataRead = true;
						continue outerloop;
					}
					continue outerloop;
				case S_PODCAST_START:
					pBean = new PodcastBeanV3();
					pBean.id = db.readInt();
					continue outerloop;
				case S_PODCAST_DESC:
					pBean.description = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_EPID:
					if (pBean.episodeIds == null)
						pBean.episodeIds = new IntVector();
					pBean.episodeIds.addElement(db.readInt());
					continue outerloop;
				case S_PODCAST_LASTUPDATED:
					pBean.lastUpdated = db.readLong();
					continue outerloop;
				case S_PODCAST_NAME:
					pBean.name = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_PASSWORD:
					pBean.password = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_THUMB:
					pBean.thumbnailUrl = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_TOKEEP:
					pBean.toKeep = db.readInt();
					continue outerloop;
				case S_PODCAST_URL:
					pBean.url = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_USERID:
					pBean.userId = syncReadString(db, (short) length);
					continue outerloop;
				case S_PODCAST_END:
					// The END id overwrites the START id. A fresh bean follows, so stray fields
					// after END cannot change the podcast that was just stored.
					pBean.id = db.readInt();
					store.setPodcast(pBean);
					pBean = new PodcastBeanV3();
					continue outerloop;
				case S_E_START:
					eBean = new EpisodeBeanV2();
					eBean.id = db.readInt();
					continue outerloop;
				case S_E_DOWNLOADED:
					eBean.downloaded = db.readLong();
					continue outerloop;
				case S_E_DURATION_LONG:
					eBean.durationLong = db.readLong();
					continue outerloop;
				case S_E_DURATION_STRING:
					eBean.durationString = syncReadString(db,
							(short) length);
					continue outerloop;
				case S_E_GUID:
					eBean.guid = syncReadString(db, (short) length);
					continue outerloop;
				case S_E_LISTENED:
					eBean.listened = db.readLong();
					continue outerloop;
				case S_E_ORDER:
					eBean.order = db.readInt();
					continue outerloop;
				case S_E_PUBDATE:
					eBean.pubDate = db.readLong();
					continue outerloop;
				case S_E_SIZE:
					eBean.size = db.readLong();
					continue outerloop;
				case S_E_STATUS:
					eBean.status = db.readInt();
					continue outerloop;
				case S_E_SUBTITLE:
					eBean.subtitle = syncReadString(db, (short) length);
					continue outerloop;
				case S_E_SUMMARY:
					eBean.summary = syncReadString(db, (short) length);
					continue outerloop;
				case S_E_TITLE:
					eBean.title = syncReadString(db, (short) length);
					continue outerloop;
				case S_E_URL:
					eBean.url = syncReadString(db, (short) length);
					continue outerloop;
				case S_E_END:
					eBean.id = db.readInt();
					store.setEpisode(eBean);
					eBean = new EpisodeBeanV2();
					continue outerloop;
				case S_F_START:
					fBean = new FileBeanV1();
					// The file's table key is read and discarded.
					syncReadString(db, (short) length);// Param is useless
					continue outerloop;
				case S_F_DURATION_LONG:
					fBean.durationLong = (db.readLong());
					continue outerloop;
				case S_F_DURATION_STRING:
					fBean.durationString = syncReadString(db, (short) length);
					continue outerloop;
				case S_F_LAST_REFERENCED:
					fBean.lastReferenced = (db.readLong());
					continue outerloop;
				case S_F_LAST_SAW:
					fBean.lastSaw = (db.readLong());
					continue outerloop;
				case S_F_LISTENED:
					fBean.listened = (db.readLong());
					continue outerloop;
				case S_F_PATH:
					fBean.path = syncReadString(db, (short) length);
					continue outerloop;
				case S_F_SIZE:
					fBean.size = (db.readLong());
					continue outerloop;
				case S_F_STATUS:
					fBean.status = (db.readInt());
					continue outerloop;
				case S_F_END:
					// The bean is stored before the trailing key is consumed; that key is
					// discarded as well.
					store.setFile(fBean);
					fBean = new FileBeanV1();
					syncReadString(db, (short) length);// Param is useless
					continue outerloop;
				// These tags were numbered after the END tags but set fields on whichever podcast
				// or episode bean is current, so the writer places them before END.
				case S_PODCAST_AUTODL:
					pBean.autoDownload = db.readInt();
					continue outerloop;
				case S_PODCAST_UPDATEINTERVAL:
					pBean.updateInterval = db.readLong();
					continue outerloop;
				case S_PODCAST_FLAGS1:
					pBean.flags1 = db.readLong();
					continue outerloop;
				case S_E_FLAGS1:
					eBean.flags1 = db.readLong();
					continue outerloop;
				case S_NSETTING_KEY:
					nSetKey = db.readInt();
					continue outerloop;
				case S_NSETTING_INT:
					// Each new setting is applied as soon as its value arrives, using the last key
					// read.
					store.setNewSettingInt(nSetKey, db
							.readInt());
					continue outerloop;
				case S_NSETTING_STRING:
					store.setNewSettingString(nSetKey, syncReadString(db,
							(short) length));
					continue outerloop;
				case S_NSETTING_BOOL:
					store.setNewSettingBool(nSetKey, db
							.readInt() != 0);
					continue outerloop;
				case S_NSETTING_LONG:
					store.setNewSettingLong(nSetKey, db
							.readLong());
					continue outerloop;
				case S_PODCAST_PLAYLIST_DEST:
					if (pBean.playlistDestination == null)
						pBean.playlistDestination = new IntVector();
					pBean.playlistDestination.addElement(db.readInt());
					continue outerloop;
				case S_PODCAST_FUTURE_KEY:
					futureKey = db.readInt();
					continue outerloop;
				case S_PODCAST_FUTURE_VAL:
					if (pBean.future == null)
						pBean.future = new IntHashtable();
					// syncReadFuture gets the full length because that length includes the type
					// byte; null results, from unknown types, are dropped.
					Object o = syncReadFuture(db, (short) length);
					if (o != null) {
						pBean.future.put(futureKey, o);
					}
					continue outerloop;
				case S_PLAYLIST_NAME:
					plBean.name = syncReadString(db, (short) length);
					continue outerloop;
				case S_PLAYLIST_ITEM:
					if (plBean.items == null)
						plBean.items = new Vector();
					Object oo = syncReadFuture(db, (short) length);
					if (oo != null) {
						plBean.items.addElement(oo);
					}
					continue outerloop;
				case S_PLAYLIST_SORT_SETTINGS:
					plBean.sortSettings = syncReadString(db,
							(short) length);
					continue outerloop;
				case S_PLAYLIST_AUTO_SORT:
					// Written as a 4-byte int
					plBean.autoSort = db.readInt() == 1;
					continue outerloop;
				case S_PLAYLIST_FUTURE_KEY:
					futureKey = db.readInt();
					continue outerloop;
				case S_PLAYLIST_FUTURE_VAL:
					if (plBean.future == null)
						plBean.future = new IntHashtable();
					Object ooo = syncReadFuture(db, (short) length);
					if (ooo != null) {
						plBean.future.put(futureKey, ooo);
					}
					continue outerloop;
				case S_PLAYLIST_FLAGS1:
					plBean.flags1 = db.readLong();
					continue outerloop;
				case S_PLAYLIST_START:
					plBean = new PlaylistBeanV1();
					plBean.id = db.readInt();
					continue outerloop;
				case S_PLAYLIST_END:
					plBean.id = db.readInt();
					store.setPlaylist(plBean);
					// Marked dirty so the changed playlist table is noticed by the store.
					store.playlistsDirty = true;
					plBean = new PlaylistBeanV1();
					continue outerloop;
				case S_B_START:
					bBean = new BookmarkBeanV1();
					bBean.id = db.readInt();
					continue outerloop;
				case S_B_FUTURE_VAL:
					if (bBean.future == null)
						bBean.future = new IntHashtable();
					Object oooo = syncReadFuture(db, (short) length);
					if (oooo != null) {
						bBean.future.put(futureKey, oooo);
					}
					continue outerloop;
				case S_B_TYPE:
					bBean.type = db.readInt();
					continue outerloop;
				case S_B_EPISODE:
					bBean.episode = db.readInt();
					continue outerloop;
				case S_B_PODCAST:
					bBean.podcast = db.readInt();
					continue outerloop;
				case S_B_FILENAME:
					bBean.filename = syncReadString(db, (short) length);
					continue outerloop;
				case S_B_NOTE:
					bBean.note = syncReadString(db, (short) length);
					continue outerloop;
				case S_B_CREATED:
					bBean.created = db.readLong();
					continue outerloop;
				case S_B_MEDIA_TIME:
					bBean.mediaTime = db.readLong();
					continue outerloop;
				case S_B_FUTURE_KEY:
					futureKey = db.readInt();
					continue outerloop;
				case S_B_END:
					bBean.id = db.readInt();
					store.setBookmark(bBean);
					// Marked dirty so the changed bookmark table is noticed by the store.
					store.bookmarksDirty = true;
					bBean = new BookmarkBeanV1();
					continue outerloop;

				default:
					// Unknown tags are skipped by their length, so a stream with tags added later
					// can still be read.
					db.skipBytes((short) length);
					continue outerloop;
				}
			}
		} catch (Exception e) {
			System.err.println(SU.exceptionToString(
					"Error loading backup data: ", e));
			// Backup restores take this path and get an exception; sync callbacks get false
			// instead.
			if (throwEx) {
				throw new RuntimeException(SU.exceptionToString(
						"Error loading backup data:", e));
			}
			return false;
		}
		// Runs only after the whole stream has parsed. Any failure returns before this point, so
		// nothing is saved.
		if (save) {
			store.save(true, exitSaverOnFinish);
		}
		return true;
	}

}
