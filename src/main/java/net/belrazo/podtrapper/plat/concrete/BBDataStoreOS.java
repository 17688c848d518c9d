/*
 * Keeps the podcast app's data on Android: podcasts, per-podcast extra values, episodes,
 * bookmarks, files, playlists and int-keyed settings are stored in SQLite tables and mirrored in
 * in-memory tables that the getters read. The constructor opens the database and calls load. Load
 * first tries each on-disk registration copy, wiping every table if none yields registration data,
 * then fills each in-memory table from its SQL table while raising maxId past every id seen. The
 * entity setters put the bean in its map and replace its row by primary key, so a later load
 * rebuilds the same maps. commitStore writes an encrypted snapshot to every registration copy, and
 * a nested license checker blocks until one of the callbacks G, N or X wakes it or a timeout
 * passes.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.Settings;

import com.brarivia.android.lic.AIEFAZ;
import com.brarivia.android.lic.ERZ2;
import com.brarivia.android.lic.LCIEAV;
import com.brarivia.android.lic.MyPolicy;
import com.brarivia.android.lic.UserV;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.util.Hashtable;
import java.util.Vector;

import net.belrazo.podtrapper.PodTrapperDummyObj;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.bb.beans.BookmarkBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.EpisodeBeanV2;
import net.belrazo.podtrapper.plat.bb.beans.FileBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.PlaylistBeanV1;
import net.belrazo.podtrapper.plat.bb.beans.PodcastBeanV3;
import net.belrazo.util.OpenSslCryptor;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.rim.device.api.util.IntEnumeration;
import net.rim.device.api.util.IntHashtable;
import net.rim.device.api.util.IntVector;

public class BBDataStoreOS extends BBDataStore implements UserV, ERZ2
{
    /**
     * Keyed by the lowercased path so getFile and deleteFile ignore case, while the files table
     * keeps the path as given.
     */
    Hashtable files = null;
    /**
     * Filled once by getRegFiles and reused after that.
     */
    private File regFiles[] = null;

    /**
     * Put into newSettings and playlists by the constructor; getPlaylistIds leaves this key out of
     * the ids it returns.
     */
    public static final int DUMMY_ID = -415512202;


    /**
     * Upper bound in bytes (10000) on a file that readFile will load into memory.
     */
    private static final int MAX_MEM_FILE_SIZE = 10000;

    private static final String SETTINGS_TABLE_NAME = "settings";
    private static String SETTINGS_TYPE_LABEL="type";
    private static String SETTINGS_VALUE_LABEL="value";

    
    /**
     * Type codes stored in the "type" column of the settings and podcasts_future tables; the
     * settings loader and readDbValue use them to rebuild an Integer, String, Boolean or Long from
     * the untyped value column.
     */
    private static final int SETTINGS_TYPE_INT = 0;
    private static final int SETTINGS_TYPE_STRING = 1;
    private static final int SETTINGS_TYPE_BOOL = 2;
    private static final int SETTINGS_TYPE_LONG = 3;
    
    /**
     * One row per setting key holding its type code and value; the setters replace the whole row,
     * so a key keeps only its latest value and type.
     */
    private static final String SETTINGS_TABLE_CREATE =
        "CREATE TABLE " + SETTINGS_TABLE_NAME + " ( key INTEGERY PRIMARY KEY, " + SETTINGS_TYPE_LABEL + ", " + SETTINGS_VALUE_LABEL + " );";

    private static final String EPISODE_TABLE_NAME = "episodes";
    
    /**
     * Column order here matches both the projection read in load and the values written by
     * setEpisode.
     */
    private static final String EPISODE_TABLE_CREATE =
        "CREATE TABLE " + EPISODE_TABLE_NAME + " ( id INTEGER PRIMARY KEY, " +
        "url, title, subtitle, summary, guid, durationString, size, downloaded, status, listened, " +
        "durationLong, pubDate, eporder, flags1 );";

    private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
    
    private static final String BOOKMARKS_TABLE_CREATE =
        "CREATE TABLE " + BOOKMARKS_TABLE_NAME + " (id INTEGER PRIMARY KEY, type, episode, podcast, filename, " +
        "note, created, mediaTime, hasFuture)";

    private static final String FILES_TABLE_NAME = "files";

    /**
     * Rows are keyed by the path text exactly as given, unlike the in-memory files table, which
     * lowercases it.
     */
    private static final String FILES_TABLE_CREATE =
        "CREATE TABLE " + FILES_TABLE_NAME +
        " (path TEXT PRIMARY KEY, durationString, size, status, listened, durationLong, lastSaw, lastReferenced);";

    private static final String PLAYLISTS_TABLE_NAME = "playlists";

    /**
     * The items column holds the playlist entries joined with PLAYLIST_SEPARATOR by
     * playlistVectorToString.
     */
    private static final String PLAYLISTS_TABLE_CREATE =
        "CREATE TABLE " + PLAYLISTS_TABLE_NAME +
        " (id INTEGER PRIMARY KEY, name, sortSettings, autoSort, flags1, hasFuture, items);";
    
    private static final String PODCASTS_TABLE_NAME = "podcasts";

    /**
     * The episodes and playlistDestination columns hold id lists written by intVectorToString as
     * '|'-separated hex.
     */
    private static final String PODCASTS_TABLE_CREATE =
        "CREATE TABLE " + PODCASTS_TABLE_NAME + " (id INTEGER PRIMARY KEY, url, name, description, toKeep, " +
        "lastUpdated, thumbnailUrl, userId, password, episodes, autoDownload, updateInterval, flags1, playlistDestination);";

    private static final String PODCASTS_FUTURE_TABLE_NAME = "podcasts_future";
    
    /**
     * Holds each podcast's future table, one row per key, with the same type/value encoding as
     * settings.
     */
    private static final String PODCASTS_FUTURE_CREATE =
        "CREATE TABLE " + PODCASTS_FUTURE_TABLE_NAME + " ( podcastId INTEGER, key INTEGER, " + 
        SETTINGS_TYPE_LABEL + ", " + SETTINGS_VALUE_LABEL + " );";

    /**
     * The unique (podcastId, key) index lets the replace in setPodcast overwrite an existing pair
     * instead of adding a second row.
     */
    private static final String PODCASTS_FUTURE_INDEX = 
        "CREATE UNIQUE INDEX IF NOT EXISTS PODFUTIDX2 ON " + PODCASTS_FUTURE_TABLE_NAME + " ( podcastId, key );";
    
    private static final String DATABASE_NAME = "podtrapper_db";
    /**
     * When the stored database is older than this, MyDbHelper.onUpgrade runs with the old version.
     */
    private static final int DATABASE_VERSION = 2;
    
    /**
     * Shared separator for the hex id lists and for the playlist item lists.
     */
    private static final char PLAYLIST_SEPARATOR = '|';
    
    public boolean bookmarksDirty;
    public boolean playlistsDirty;

    /**
     * Set by userIsValid and read by G, which derives a registration key from it when no valid key
     * exists.
     */
    private String licensingEmail;
	/**
	 * Highest id seen so far; load, the setters and notifyOfMaxId raise it, and getNextId hands
	 * out the value after it.
	 */
	private int maxId;
    private static final String REG_DIR = "ptdata";

    private PodcatcherService service;
    private SQLiteDatabase db;

    /**
     * Passed as the first argument to AIEFAZ when PtLicenseCheckerOs is built.
     */
    private static final byte SALT[] = new byte[]
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Key string given to OpenSslCryptor both when commitStore encrypts the registration copies
     * and when load decrypts them.
     */
    private final String REG_KEY = "REG_KEY_PLACEHOLDER";

    /**
     * Cached on the first successful lookup in getDeviceId.
     */
    private String androidId = null;
    
    /**
     * Set by markCheckerFinished; once true, checkAccess no longer waits for a license callback.
     */
    private boolean checkerFinished = false;

    /**
     * Closes the database on shutdown; any exception from close is ignored so exit never throws.
     */
    public void exit() {
        if (db != null) {
            try {
                db.close();
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }
    
    /**
     * Pre-increments, so with maxId at 41 the call returns 42 and leaves maxId at 42; every id
     * seen in load is already at or below maxId.
     */
    public int getNextId()
    {
        return ++maxId;
    }


	protected final String getOldRegKey(String email) {
		return null;
	}

    /**
     * Order matters: the database must be open and every map created before load, because load may
     * call reset on the database and fills these maps. If load calls reset, the fresh newSettings
     * and playlists tables no longer hold the DUMMY_ID entries put here.
     */
    public BBDataStoreOS(PodcatcherService s) {
        super();
        this.service = s;
        MyDbHelper dh = new MyDbHelper(service.getServiceContext());
        db = dh.getWritableDatabase();
        podcasts = new IntHashtable();
        episodes = new IntHashtable();
        registration = new IntHashtable();
        files = new Hashtable();
        playlists = new IntHashtable();
        newSettings = new IntHashtable();
        bookmarks = new IntHashtable();
        newSettings.put(DUMMY_ID, new PodTrapperDummyObj());
        playlists.put(DUMMY_ID, new PodTrapperDummyObj());
        saver = new StoreSaver(this);
        load();
    }

    /**
     * Empties every SQL table, podcast futures included, and swaps in a new empty map for each;
     * the "1=1" clause matches every row. The registration files on disk are left as they are.
     */
    public void reset()
    {
        db.delete(PODCASTS_TABLE_NAME, "1=1", null);
        db.delete(PODCASTS_FUTURE_TABLE_NAME, "1=1", null);
        podcasts = new IntHashtable();
        db.delete(EPISODE_TABLE_NAME, "1=1", null);
        episodes = new IntHashtable();
        db.delete(SETTINGS_TABLE_NAME, "1=1", null);
        newSettings = new IntHashtable();
        db.delete(FILES_TABLE_NAME, "1=1", null);
        files = new Hashtable();
        db.delete(PLAYLISTS_TABLE_NAME, "1=1", null);
        playlists = new IntHashtable();
        db.delete(BOOKMARKS_TABLE_NAME, "1=1", null);
        bookmarks = new IntHashtable();
    }

    public void setFriendlyName(String name)
    {
    }

    private Key getRegEncKey()
    {
        return null;
    }

    protected String getAppWorldRegKey()
    {
        return SU.EMPTY;
    }

    /**
     * Reads the whole file into one array of exactly its length. It throws FileNotFoundException
     * when the file is missing and IOException when the file is over 10000 bytes or yields fewer
     * bytes than its length.
     */
    private byte[] readFile(File f) throws IOException
    {
        if (!f.exists())
        {
            throw new FileNotFoundException();
        }
        if (f.length() > MAX_MEM_FILE_SIZE)
        {
            throw new IOException("File larger than MAX_MEM_FILE_SIZE");
        }

        FileInputStream fis = null;

        try
        {
            int size = (int) (f.length());
            fis = new FileInputStream(f);
            byte b[] = new byte[size];
            int read = 0;
            int totalRead = 0;
            // Repeats until the buffer is full or read returns no bytes; for example, a 4000-byte
            // file read as 2048 and then 1952 bytes stops with totalRead at 4000.
            do
            {
                read = fis.read(b, totalRead, size - totalRead);
                totalRead += read;
            } while (read > 0 && totalRead < size);
            if (totalRead < size)
            {
                throw new IOException("File size changed as we read it");
            }

            return b;
        } finally
        {
            Utilities.close(fis);
        }
    }

    /**
     * Runs once from the constructor. It restores registration from the first readable copy on
     * disk, then loads every SQL table into its map, parsing the list columns and feeding each id
     * to notifyOfMaxId.
     */
    private synchronized void load()
    {
        boolean registrationSeen = false;

        File[] regFiles = getRegFiles();

        // Copies are tried in getRegFiles order, internal storage first; the loop stops at the
        // first copy whose backup sets regDataRead.
        for (int i = 0; i < regFiles.length; i++)
        {
            InputStream fis = null;
            InputStream realIs = null;
            try
            {
                File regFile = regFiles[i];
                // A missing or empty copy is skipped without logging; a copy that fails to read or
                // decrypt is logged in the catch block and the next copy is tried.
                if (regFile.exists() && regFile.length() > 0)
                {
                    byte[] bytes = readFile(regFile);
                    fis = new ByteArrayInputStream(bytes);
                    realIs = OpenSslCryptor.openSslAesStreamDecrypt(REG_KEY,
                            fis, false);
                    PodtrapperSyncItem sync = new PodtrapperSyncItem(this);
                    sync.readBackup(realIs, false, false);
                    if (sync.regDataRead)
                    {
                        registrationSeen = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                service.log().log("Error loading data from ", regFiles[i].getAbsolutePath(), ": ");
                service.log().log(e);
            }
            finally
            {
                if (realIs != null)
                {
                    try
                    {
                        realIs.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // When no copy gave registration data, every table is wiped and a first install is
        // recorded before the loads below, so they then read empty tables.
        if (!registrationSeen)
        {
            reset();
            regSetFirstInstall();
        }

        // load podcasts
        Cursor cursor = db.query(PODCASTS_TABLE_NAME, new String[] {
            "id", "url", "name", "description", "toKeep", "lastUpdated",
            "thumbnailUrl", "userId", "password", "episodes",
            "autoDownload", "updateInterval", "flags1",
            "playlistDestination" }, null, null, null, null, null);
        // Cursor indexes follow the order of the projection above, so a column added there must be
        // read at the matching index.
        while (cursor.moveToNext())
        {
            PodcastBeanV3 pobean = new PodcastBeanV3();
            pobean.id = cursor.getInt(0);
            pobean.url = cursor.getString(1);
            pobean.name = cursor.getString(2);
            pobean.description = cursor.getString(3);
            pobean.toKeep = cursor.getInt(4);
            pobean.lastUpdated = cursor.getLong(5);
            pobean.thumbnailUrl = cursor.getString(6);
            pobean.userId = cursor.getString(7);
            pobean.password = cursor.getString(8);
            pobean.episodeIds = stringToIntVector(cursor.getString(9));
            pobean.autoDownload = cursor.getInt(10);
            pobean.updateInterval = cursor.getLong(11);
            pobean.flags1 = cursor.getLong(12);
            pobean.playlistDestination = stringToIntVector(cursor
                    .getString(13));
            podcasts.put(pobean.id, pobean);
            notifyOfMaxId(pobean.id);
        }
        cursor.close();

        // load podcast futures
        cursor = db.query(PODCASTS_FUTURE_TABLE_NAME, new String[] {
            "podcastId", "key", SETTINGS_TYPE_LABEL, SETTINGS_VALUE_LABEL },
                null, null, null, null, null);
        while (cursor.moveToNext())
        {
            int podId = cursor.getInt(0);
            int key = cursor.getInt(1);
            int type = cursor.getInt(2);
            Object value = readDbValue(type, cursor, 3);
            // Future rows whose podcast was not loaded are dropped; a podcast's future table is
            // only created once it has at least one row.
            PodcastBeanV3 pobean = (PodcastBeanV3) podcasts.get(podId);
            if (pobean != null)
            {
                if (pobean.future == null)
                {
                    pobean.future = new IntHashtable();
                }
                pobean.future.put(key, value);
            }
        }
        cursor.close();

        // load episodes
        cursor = db.query(
                EPISODE_TABLE_NAME,
                new String[] { "id", "url", "title", "subtitle", "summary",
                        "guid", "durationString", "size", "downloaded",
                        "status", "listened", "durationLong", "pubDate",
                        "eporder", "flags1" }, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            EpisodeBeanV2 epbean = new EpisodeBeanV2();
            epbean.id = cursor.getInt(0);
            epbean.url = cursor.getString(1);
            epbean.title = cursor.getString(2);
            epbean.subtitle = cursor.getString(3);
            epbean.summary = cursor.getString(4);
            epbean.guid = cursor.getString(5);
            epbean.durationString = cursor.getString(6);
            epbean.size = cursor.getLong(7);
            epbean.downloaded = cursor.getLong(8);
            epbean.status = cursor.getInt(9);

            epbean.listened = cursor.getLong(10);
            epbean.durationLong = cursor.getLong(11);
            epbean.pubDate = cursor.getLong(12);
            epbean.order = cursor.getInt(13);
            epbean.flags1 = cursor.getLong(14);

            episodes.put(epbean.id, epbean);
            notifyOfMaxId(epbean.id);
        }
        cursor.close();

        // load bookmarks
        cursor = db.query(BOOKMARKS_TABLE_NAME, new String[] { "id", "type",
                "episode", "podcast", "filename", "note", "created",
                "mediaTime" }, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            BookmarkBeanV1 bmbean = new BookmarkBeanV1();
            bmbean.id = cursor.getInt(0);
            bmbean.type = cursor.getInt(1);
            bmbean.episode = cursor.getInt(2);
            bmbean.podcast = cursor.getInt(3);
            bmbean.filename = cursor.getString(4);
            bmbean.note = cursor.getString(5);
            bmbean.created = cursor.getLong(6);
            bmbean.mediaTime = cursor.getLong(7);

            bookmarks.put(bmbean.id, bmbean);
            notifyOfMaxId(bmbean.id);
        }
        cursor.close();

        // load files
        cursor = db.query(FILES_TABLE_NAME, new String[] {
            "path", "durationString", "size", "status", "listened",
            "durationLong", "lastSaw", "lastReferenced" }, null, null, null,
                null, null);
        while (cursor.moveToNext())
        {
            FileBeanV1 fbean = new FileBeanV1();
            fbean.path = cursor.getString(0);
            fbean.durationString = cursor.getString(1);
            fbean.size = cursor.getLong(2);
            fbean.status = cursor.getInt(3);
            fbean.listened = cursor.getLong(4);
            fbean.durationLong = cursor.getLong(5);
            fbean.lastSaw = cursor.getLong(6);
            fbean.lastReferenced = cursor.getLong(7);

            // Lowercased key to match getFile, setFile and deleteFile.
            files.put(fbean.path.toLowerCase(), fbean);
        }
        cursor.close();

        // load settings
        cursor = db.query(SETTINGS_TABLE_NAME, 
        		new String[] { "key", SETTINGS_TYPE_LABEL, SETTINGS_VALUE_LABEL },
                null, null, null, null, null);
        while (cursor.moveToNext())
        {
            int key = cursor.getInt(0);
            // A row with an unknown type code is skipped and its key stays unset.
            switch(cursor.getInt(1))
            {
                case SETTINGS_TYPE_INT:
                    newSettings.put(key, new Integer(cursor.getInt(2)));
                    break;
                case SETTINGS_TYPE_STRING:
                    newSettings.put(key, cursor.getString(2));
                    break;
                case SETTINGS_TYPE_BOOL:
                    // Booleans go through ContentValues and are stored as 1 or 0, so any nonzero
                    // value reads back as true.
                    newSettings.put(key, new Boolean(cursor.getInt(2) != 0));
                    break;
                case SETTINGS_TYPE_LONG:
                    newSettings.put(key, new Long(cursor.getLong(2)));
                    break;
            }
        }
        cursor.close();
     // load playlists
        cursor = db.query(PLAYLISTS_TABLE_NAME, 
                new String[] { "id", "name", "sortSettings", "autoSort", "flags1", "items" }, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            PlaylistBeanV1 plb = new PlaylistBeanV1();
            plb.id = cursor.getInt(0);
            plb.name = cursor.getString(1);
            plb.sortSettings = cursor.getString(2);
            // Stored through ContentValues as 1 or 0, so any nonzero value means autoSort is on.
            plb.autoSort = cursor.getInt(3) != 0;
            plb.flags1 = cursor.getLong(4);
            plb.items = playlistColumnToVector(cursor.getString(5));
            playlists.put(plb.id, plb);
            notifyOfMaxId(plb.id);
        }
        cursor.close();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID once; a null result is not cached, so the lookup is retried
     * on the next call, and callers get an empty string instead of null.
     */
    public String getDeviceId()
    {
    	if (androidId == null) {
    		androidId = Settings.Secure.getString(service.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
    	}
        return androidId != null ? androidId : SU.EMPTY;
    }
    
    /**
     * Hex MD5 of the device id, uppercased, keeping the ten characters at positions 5 to 14.
     */
    public String getAnonId()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getDeviceId());
        return Utilities.md5Hex(buf.toString()).toUpperCase().substring(5, 15);
    }
    
    /**
     * Writes the registration snapshot to disk, then marks the cached registration state as stale.
     */
    protected synchronized void saveRegistration()
    {
        commitStore();
        invalidateRegState();
    }

    public IntEnumeration getBookmarkIds()
    {
        return bookmarks.keys();
    }

    public IntEnumeration getPodcastIds()
    {
        return podcasts.keys();
    }

    /**
     * Under the podcasts lock, updates the map, then replaces the row whose id matches; "url" is
     * only the null-column hint that replaceOrThrow needs for an empty row.
     */
    public void setPodcast(PodcastBeanV3 bean)
    {
        synchronized (podcasts)
        {
            podcasts.put(bean.id, bean);
            ContentValues values = new ContentValues();
            // INDICES:// String[] { "id", "url", "name",
            // "description", "toKeep", "lastUpdated", "thumbnailUrl",
            // "userId", "password", "episodes", "autoDownload",
            // "updateInterval", "flags1", "playlistDestination" },
            values.put("id", bean.id);
            values.put("url", bean.url);
            values.put("name", bean.name);
            values.put("description", bean.description);
            values.put("toKeep", bean.toKeep);
            values.put("lastUpdated", bean.lastUpdated);
            values.put("thumbnailUrl", bean.thumbnailUrl);
            values.put("userId", bean.userId);
            values.put("password", bean.password);
            values.put("episodes", intVectorToString(bean.episodeIds));
            values.put("autoDownload", bean.autoDownload);
            values.put("updateInterval", bean.updateInterval);
            values.put("flags1", bean.flags1);
            values.put("playlistDestination",
                    intVectorToString(bean.playlistDestination));

            db.replaceOrThrow(PODCASTS_TABLE_NAME, "url", values);

            // One ContentValues is reused for every key: podcastId stays fixed, while key, type
            // and value are overwritten each pass before the row is replaced on the (podcastId,
            // key) index.
            if (bean.future != null)
            {
                ContentValues futureValues = new ContentValues();
                futureValues.put("podcastId", bean.id);
                IntEnumeration keys = bean.future.keys();
                while (keys.hasMoreElements())
                {
                    int key = keys.nextElement();
                    futureValues.put("key", key);
                    Object val = bean.future.get(key);
                    objectToContentValues(futureValues, val);
                    db
                            .replaceOrThrow(PODCASTS_FUTURE_TABLE_NAME,
                                    SETTINGS_VALUE_LABEL, futureValues);
                }
            }
            notifyOfMaxId(bean.id);
        }
    }

    /**
     * Keeps maxId at the largest id reported; for example, with maxId 10, reporting 7 changes
     * nothing and reporting 15 sets it to 15.
     */
    public void notifyOfMaxId(int testId)
    {
        if (testId > maxId)
        {
            maxId = testId;
        }
    }

    public PodcastBeanV3 getPodcast(int id)
    {
        return PodcastBeanV3.versionWrapper(podcasts.get(id));
    }

    /**
     * Removes the podcast from the map and deletes its row by id; the id is an int, so it can go
     * straight into the where clause.
     */
    public void deletePodcast(int id)
    {
        synchronized (podcasts)
        {
            podcasts.remove(id);
            db.delete("podcasts", "id=" + id, null);
        }
    }

    /**
     * String-keyed settings are not stored by this class: the setter and deleter do nothing, and
     * the getter always returns def.
     */
    public void setSettingLong(String key, long l) {
    }
    
    public long getSettingLong(String key, long def){
    	return def;
    }
    
    public void deleteSettingKey(String key){
    }
    
    
    /**
     * Returns a new IntVector of the playlist keys without DUMMY_ID, so callers only see real
     * playlists.
     */
    public IntVector getPlaylistIds()
    {
        IntEnumeration keys = playlists.keys();
        IntVector realKeys = new IntVector();
        while (keys.hasMoreElements())
        {
            int key = keys.nextElement();
            if (key != DUMMY_ID)
            {
                realKeys.addElement(key);
            }
        }
        return realKeys;
    }
    
    public PlaylistBeanV1 getPlaylist(int id)
    {
        return (PlaylistBeanV1) playlists.get(id);
    }

    /**
     * A null items list is replaced by an empty Vector before storing, because
     * playlistVectorToString calls size on it; hasFuture is always written as false.
     */
    public void setPlaylist(PlaylistBeanV1 data)
    {
        if (data.items == null)
        {
            data.items = new Vector();
        }
        synchronized (playlists)
        {
            playlists.put(data.id, data);
            ContentValues values = new ContentValues();
            // { "id", "name", "sortSettings", "autoSort", "flags1",
            // "hasFuture", "items" }
            values.put("id", data.id);
            values.put("name", data.name);
            values.put("sortSettings", data.sortSettings);
            values.put("autoSort", data.autoSort);
            values.put("flags1", data.flags1);
            values.put("hasFuture", false);
            values.put("items", playlistVectorToString(data.items));
            db.replaceOrThrow(PLAYLISTS_TABLE_NAME, "name", values);
        }
        notifyOfMaxId(data.id);
    }

    public void deletePlaylist(int id)
    {
        synchronized (playlists)
        {
            playlists.remove(id);
            db.delete(PLAYLISTS_TABLE_NAME, "id=" + id, null);
        }
    }

    /**
     * Under the episodes lock, updates the map and replaces the row with the same id, then raises
     * maxId.
     */
    public void setEpisode(EpisodeBeanV2 bean)
    {
        // { "id", "url", "title", "subtitle", "summary",
        // "guid", "durationString", "size", "downloaded",
        // "status", "listened", "durationLong", "pubDate",
        // "eporder", "flags1" }
        synchronized (episodes)
        {
            episodes.put(bean.id, bean);
            ContentValues values = new ContentValues();
            values.put("id", bean.id);
            values.put("url", bean.url);
            values.put("title", bean.title);
            values.put("subtitle", bean.subtitle);
            values.put("summary", bean.summary);
            values.put("guid", bean.guid);
            values.put("durationString", bean.durationString);
            values.put("size", bean.size);
            values.put("downloaded", bean.downloaded);
            values.put("status", bean.status);
            values.put("listened", bean.listened);
            values.put("durationLong", bean.durationLong);
            values.put("pubDate", bean.pubDate);
            values.put("eporder", bean.order);
            values.put("flags1", bean.flags1);

            db.replaceOrThrow(EPISODE_TABLE_NAME, "url", values);

            notifyOfMaxId(bean.id);
        }
    }

    public EpisodeBeanV2 getEpisode(int id)
    {
        return EpisodeBeanV2.versionWrapper(episodes.get(id));
    }

    public void deleteEpisode(int id)
    {
        synchronized (episodes)
        {
            episodes.remove(id);
            db.delete(EPISODE_TABLE_NAME, "id=" + id, null);
        }
    }

    /**
     * Under the bookmarks lock, updates the map and replaces the row with the same id, then raises
     * maxId.
     */
    public void setBookmark(BookmarkBeanV1 bean)
    {
        // "id", "type", "episode", "podcast", "filename", "note",
        // "created", "mediaTime"
        synchronized (bookmarks)
        {
            bookmarks.put(bean.id, bean);
            ContentValues values = new ContentValues();
            values.put("id", bean.id);
            values.put("type", bean.type);
            values.put("episode", bean.episode);
            values.put("podcast", bean.podcast);
            values.put("filename", bean.filename);
            values.put("note", bean.note);
            values.put("created", bean.created);
            values.put("mediaTime", bean.mediaTime);

            db.replaceOrThrow(BOOKMARKS_TABLE_NAME, "filename", values);

            notifyOfMaxId(bean.id);
        }
    }

    public BookmarkBeanV1 getBookmark(int id)
    {
        return (BookmarkBeanV1) bookmarks.get(id);
    }

    public void deleteBookmark(int id)
    {
        synchronized (bookmarks)
        {
            bookmarks.remove(id);
            db.delete(BOOKMARKS_TABLE_NAME, "id=" + id, null);
        }
    }

    /**
     * The map key is the lowercased path, but the row keeps the path as given, and load lowercases
     * it again.
     */
    public void setFile(FileBeanV1 bean)
    {
        synchronized (files)
        {
            files.put(bean.path.toLowerCase(), bean);
            ContentValues values = new ContentValues();
            // "path", "durationString", "size", "status", "listened",
            // "durationLong", "lastSaw", "lastReferenced"
            values.put("path", bean.path);
            values.put("durationString", bean.durationString);
            values.put("size", bean.size);
            values.put("status", bean.status);
            values.put("listened", bean.listened);
            values.put("durationLong", bean.durationLong);
            values.put("lastSaw", bean.lastSaw);
            values.put("lastReferenced", bean.lastReferenced);

            db.replaceOrThrow(FILES_TABLE_NAME, "durationString", values);

        }
    }

    /**
     * Lookup ignores case because keys are stored lowercased; path must be non-null.
     */
    public FileBeanV1 getFile(String path)
    {
        return (FileBeanV1) files.get(path.toLowerCase());
    }

    public void deleteFile(String path)
    {
        synchronized (files)
        {
            files.remove(path.toLowerCase());
            // The path is passed as a bound argument, so any character in it is matched literally.
            db.delete(FILES_TABLE_NAME, "path=?", new String[] { path });
        }
    }

    /**
     * Builds the three copy locations once: ptdata.dat in the app's private ptdata directory, then
     * two files under external storage; load and commitStore both walk them in this order.
     */
    private File[] getRegFiles()
    {
        if (regFiles == null) {
        	File internal = service.getServiceContext().getDir(REG_DIR, Context.MODE_PRIVATE);
        	File f1 = new File(internal, "ptdata.dat");
        	File f2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
        			+ "/podtrapper/PT_C.dat");
        	File f3 = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
        			+ "/Android/data/cache_fiaeaej.dat");
        	regFiles = new File[] { f1, f2, f3 };
        }
        return regFiles;
    }
    
    /**
     * Resolves a name inside the same private ptdata directory that holds the first registration
     * copy.
     */
    private File getFsFile(String name) {
    	String storeName = name;
    	File dir = service.getServiceContext().getDir(REG_DIR, Context.MODE_PRIVATE);
    	File file = new File(dir, storeName);
    	return file;
    }

    /**
     * Under the podcasts lock, writes the store's backup through an encrypting stream into memory,
     * then writes the same bytes to every registration copy.
     */
    void commitStore()
    {
        synchronized (podcasts)
        {
            PodtrapperSyncItem sync = new PodtrapperSyncItem(this);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream ros = null;
            try
            {
                ros = OpenSslCryptor.openSslAesStreamEncrypt(REG_KEY, baos,
                        false);
                sync.saveBackup(ros, false);
                Utilities.close(ros);
                // closed early so the encrypted output is complete
                // before it is written out

                byte[] bytes = baos.toByteArray();
                File[] files = getRegFiles();
                // Each copy goes to a .tmp file first and only replaces the real file after the
                // write reads back equal. A copy that fails verification keeps its old contents,
                // and the loop moves on to the next one.
                for (int i = 0; i < files.length; i++)
                {
                    File realFile = files[i];
                    File tmpFile = new File(realFile.getAbsolutePath() + ".tmp");
                    if (writeAndVerify(tmpFile, bytes))
                    {
                        tmpFile.renameTo(realFile);
                    }
                }
            }
            catch (Exception e)
            {
                Podcatcher.log.log("Error saving podcasts: ", e.toString());
            }
            finally
            {
                if (ros != null)
                {
                    try
                    {
                        ros.close();
                    }
                    catch (Exception e)
                    {
                        // do nothing
                    }
                }
            }
        }
        invalidateRegState();
    }

    /**
     * Deletes any old file, writes the bytes, reads the file back into a buffer of the same length
     * and compares it byte for byte; any exception gives false.
     */
    private static boolean writeAndVerify(File f, byte[] bytes)
    {
        FileOutputStream fos = null;
        InputStream fis = null;
        
        
        try
        {
            if (f.exists())
            {
                f.delete();
            }
            fos = new FileOutputStream(f, false);
            fos.write(bytes);
            fos.flush();
            fos.close();
            fis = new BufferedInputStream(new FileInputStream(f));
            byte[] vBytes = new byte[bytes.length];
            int total = 0;
            // Once total equals the buffer length, read is asked for zero bytes and returns 0,
            // which ends the loop as end of stream does.
            do
            {
                int read = fis.read(vBytes, total, vBytes.length - total);
                total += read;
                if (read <= 0)
                {
                    break;
                }
            } while (true);
            fis.close();
            for (int i = 0; i < vBytes.length; i++)
            {
                if (vBytes[i] != bytes[i])
                {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            Utilities.close(fos);
            Utilities.close(fis);
        }
    }

    /**
     * Returns def unless the stored value is an Integer; for example, a key holding Long 5 yields
     * def here.
     */
    public int getNewSettingInt(int key, int def)
    {
        Object o = newSettings.get(key);
        if (o instanceof Integer)
        {
            def = ((Integer) o).intValue();
        }
        return def;
    }

    /**
     * Skips the database write when the value is unchanged. The cast expects any existing value
     * under key to be an Integer.
     */
    public void setNewSettingInt(int key, int val)
    {
        Integer oldVal = (Integer) newSettings.get(key);
        if (oldVal == null || oldVal.intValue() != val)
        {
            ContentValues vals = new ContentValues();
            vals.put("key", key);
            vals.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_INT);
            vals.put(SETTINGS_VALUE_LABEL, val);

            db.replaceOrThrow(SETTINGS_TABLE_NAME, SETTINGS_VALUE_LABEL, vals);
            newSettings.put(key, new Integer(val));
        }
    }

    /**
     * Returns def unless the stored value is a Long.
     */
    public long getNewSettingLong(int key, long def)
    {
        Object o = newSettings.get(key);
        if (o instanceof Long)
        {
            def = ((Long) o).longValue();
        }
        return def;
    }

    /**
     * Skips the write when the value is unchanged; any existing value under key must be a Long for
     * the cast.
     */
    public void setNewSettingLong(int key, long val)
    {
        Long oldVal = (Long) newSettings.get(key);
        if (oldVal == null || oldVal.longValue() != val)
        {
            ContentValues vals = new ContentValues();
            vals.put("key", key);
            vals.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_LONG);
            vals.put(SETTINGS_VALUE_LABEL, val);

            db.replaceOrThrow(SETTINGS_TABLE_NAME, SETTINGS_VALUE_LABEL, vals);
            newSettings.put(key, new Long(val));
        }
    }

    /**
     * Returns def unless the stored value is a Boolean.
     */
    public boolean getNewSettingBool(int key, boolean def)
    {
        Object o = newSettings.get(key);
        if (o instanceof Boolean)
        {
            def = ((Boolean) o).booleanValue();
        }
        return def;
    }

    /**
     * Skips the write when the value is unchanged; any existing value under key must be a Boolean
     * for the cast.
     */
    public void setNewSettingBool(int key, boolean val)
    {
        Boolean old = (Boolean) newSettings.get(key);
        if (old == null || old.booleanValue() != val)
        {
            ContentValues vals = new ContentValues();
            vals.put("key", key);
            vals.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_BOOL);
            vals.put(SETTINGS_VALUE_LABEL, val);

            db.replaceOrThrow(SETTINGS_TABLE_NAME, SETTINGS_VALUE_LABEL, vals);
            newSettings.put(key, new Boolean(val));
        }
    }

    public String getNewSettingString(int key)
    {
        return getNewSettingString(key, null);
    }

    /**
     * Returns val unless the stored value is a String, so a key holding another type yields val.
     */
    public String getNewSettingString(int key, String val)
    {
        Object o = newSettings.get(key);
        if (o instanceof String)
        {
            val = (String) o;
        }
        return val;
    }

    /**
     * A null value deletes the setting from both the map and the table; a non-null value is always
     * written, even when unchanged.
     */
    public void setNewSettingString(int key, String val)
    {
        if (val == null)
        {
            newSettings.remove(key);
            db.delete(SETTINGS_TABLE_NAME, "key=" + key, null);
        }
        else
        {
            ContentValues vals = new ContentValues();
            vals.put("key", key);
            vals.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_STRING);
            vals.put(SETTINGS_VALUE_LABEL, val);

            db.replaceOrThrow(SETTINGS_TABLE_NAME, SETTINGS_VALUE_LABEL, vals);
            newSettings.put(key, val);
        }
    }

    /**
     * Sets the type code and value for the four supported types; any other object, null included,
     * leaves values as it was.
     */
    public void objectToContentValues(ContentValues values, Object o) 
    {
        if (o instanceof String)
        {
            values.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_STRING);
            values.put(SETTINGS_VALUE_LABEL, (String) o);
        }
        else if (o instanceof Integer)
        {
            values.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_INT);
            values.put(SETTINGS_VALUE_LABEL, (Integer) o);
        }
        else if (o instanceof Long)
        {
            values.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_LONG);
            values.put(SETTINGS_VALUE_LABEL, (Long) o);
        }
        else if (o instanceof Boolean)
        {
            values.put(SETTINGS_TYPE_LABEL, SETTINGS_TYPE_BOOL);
            values.put(SETTINGS_VALUE_LABEL, (Boolean) o);
        }
    }
    
    public void save()
    {
        save(false, false);
    }

    /**
     * Hands the request to StoreSaver, passing both flags through unchanged.
     */
    public void save(boolean force, boolean shutDown)
    {
        saver.doSave(force, shutDown);
    }

    /**
     * Joins the ints as hex with '|'; for example, [10, 255, 3] becomes "a|ff|3", and a null or
     * empty vector becomes an empty string.
     */
    public static String intVectorToString(IntVector vec)
    {
        StringBuffer b = new StringBuffer(100);
        int count = vec == null ? 0 : vec.size();
        for (int i = 0; i < count; i++)
        {
            if (i != 0)
            {
                b.append(PLAYLIST_SEPARATOR);
            }
            b.append(Integer.toString(vec.elementAt(i), 16));
        }
        return b.toString();
    }

    /**
     * Reverses intVectorToString: empty pieces and pieces that fail to parse as hex are skipped,
     * so "a||zz|3" gives [10, 3]; negative ids round-trip because "-5" parses back as -5.
     */
    public static IntVector stringToIntVector(String input)
    {
        IntVector result = new IntVector();
        if (input != null && input.length() != 0)
        {
            Vector v = Utilities.splitOnChar(input, PLAYLIST_SEPARATOR);
            int size = v.size();
            for (int i = 0; i < size; i++)
            {
                String element = (String) v.elementAt(i);
                if (element.length() > 0)
                {
                    try
                    {
                        int val = Integer.parseInt(element, 16);
                        result.addElement(val);
                    }
                    catch (Exception e)
                    {
                        // ignore errors
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pieces that start with a digit become decimal Integers and the rest stay Strings; for
     * example, "12|abc|7" gives [12, "abc", 7], and a null column gives an empty Vector.
     */
    public static Vector playlistColumnToVector(String columnValue)
    {
        if (columnValue != null)
        {
            Vector v = Utilities.splitOnChar(columnValue, PLAYLIST_SEPARATOR);
            int size = v.size();
            for (int i = 0; i < size; i++)
            {
                String element = (String)v.elementAt(i);
                if (Character.isDigit(element.charAt(0)))
                {
                    v.setElementAt(new Integer(Integer.parseInt(element)), i);
                }
            }
            return v;
        }
        else
        {
            return new Vector();
        }
    }

    /**
     * Joins each item's toString with '|'. A String item must not contain '|' or start with a
     * digit, or it will not come back as the same single String on load.
     */
    public static String playlistVectorToString(Vector v)
    {
        int size = v.size();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < size; i++)
        {
            Object o = v.elementAt(i);
            if (i != 0)
            {
                b.append(PLAYLIST_SEPARATOR);
            }
            b.append(o.toString());
        }
        return b.toString();
    }

    /**
     * Opens the podtrapper_db database at DATABASE_VERSION and creates or upgrades its schema.
     */
    public class MyDbHelper extends SQLiteOpenHelper {

        MyDbHelper(Context c) {
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates every table and the futures index on a fresh database and sets isRiskyStartup.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SETTINGS_TABLE_CREATE);
            db.execSQL(EPISODE_TABLE_CREATE);
            db.execSQL(BOOKMARKS_TABLE_CREATE);
            db.execSQL(FILES_TABLE_CREATE);
            db.execSQL(PLAYLISTS_TABLE_CREATE);
            db.execSQL(PODCASTS_TABLE_CREATE);
            db.execSQL(PODCASTS_FUTURE_CREATE);
            db.execSQL(PODCASTS_FUTURE_INDEX);
            isRiskyStartup = true;
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version 1 database gets the podcasts and podcasts_future tables and the futures
            // index added.
            if (oldVersion < 2) {
                db.execSQL(PODCASTS_TABLE_CREATE);
                db.execSQL(PODCASTS_FUTURE_CREATE);
                db.execSQL(PODCASTS_FUTURE_INDEX);
            }
        }

    }
    
    /**
     * Turns a stored type code and its column back into an Integer, Boolean, Long or String; an
     * unknown code gives null.
     */
    public Object readDbValue(int type, Cursor cursor, int colNum)
    {
        Object o;
        switch (type)
        {
            case SETTINGS_TYPE_INT:
                o = new Integer(cursor.getInt(colNum));
                break;

            case SETTINGS_TYPE_BOOL:
                o = new Boolean(cursor.getInt(colNum) != 0);
                break;
                
            case SETTINGS_TYPE_LONG:
                o = new Long(cursor.getLong(colNum));
                break;

            case SETTINGS_TYPE_STRING:
                o = cursor.getString(colNum);
                break;

            default: 
                o = null;
                break;
        }
        return o;
    }

    private PtLicenseChecker checker;
    
    /**
     * Creates the checker on the first call and returns the same instance after that.
     */
    public PtLicenseChecker buildLicenseChecker(PodcatcherService s) {
    	if (checker == null) {
    		checker = new PtLicenseCheckerOs(s);
    	}
    	return checker;
    }

    protected boolean checkerFinished() {
    	return checkerFinished;
    }
    
    /**
     * Runs the license check. It waits on its own monitor, which is also the one
     * markCheckerFinished notifies, because the checker field holds this instance.
     */
    private class PtLicenseCheckerOs implements PtLicenseChecker
    {
        private LCIEAV mChecker;

        public PtLicenseCheckerOs(PodcatcherService sv)
        {
            // The AIEFAZ instance is built from SALT, the package name followed by
            // Podcatcher.APP_VERSION, and the anonymous id followed by the device id. It goes into
            // a MyPolicy, and LCIEAV gets this store as its callback.
            AIEFAZ obf = new AIEFAZ(SALT, new StringBuilder(
                    sv.getPackageName()).append(Podcatcher.APP_VERSION)
                    .toString(), (new StringBuilder(getAnonId()))
                    .append(getDeviceId()).toString());
            mChecker = new LCIEAV(sv, new MyPolicy(sv, obf), MARKET_PUB_KEY,
                    BBDataStoreOS.this);
        }

        /**
         * Starts the check, then waits up to LC_TIMEOUT ms unless a callback has already finished
         * it. A callback on another thread sets the flag first and then blocks on this monitor
         * until wait releases it. The flag is set afterwards in every case, so a timeout also
         * counts as finished.
         */
        public void checkAccess()
        {
            synchronized (this)
            {
                service.log().log("MSG101");
                mChecker.ca(BBDataStoreOS.this);
                service.log().log("MSG102");
                // wait for the license callback, at most LC_TIMEOUT ms
                if (!checkerFinished) {
                    try {
                        this.wait(LC_TIMEOUT);
                    }
                    catch (Exception e) {
                        // do nothing
                    }
                }
                markCheckerFinished();
            }
        }
        
    }
        
    /**
     * Longest wait in milliseconds (20000, so 20 seconds) that checkAccess spends on a license
     * callback.
     */
    private static final int LC_TIMEOUT = 20000;

    /**
     * Records the user id for G and always returns MyPolicy.LR.PTL.
     */
    public MyPolicy.LR userIsValid(String userId)
    {
    	service.log().log("ABC");
        licensingEmail = userId;
        return MyPolicy.LR.PTL;
    }

    /**
     * Sets the flag before taking the checker's monitor, so checkAccess either skips its wait or
     * is woken by notifyAll; it then marks the registration state as stale.
     */
    private void markCheckerFinished() {
        checkerFinished = true;
     
    	if (checker != null) {
    		synchronized(checker) {
    			checker.notifyAll();
    		}
    	}
    	
        invalidateRegState();
    }
    
    /**
     * Logs the error code and ends the wait without changing either license flag.
     */
    public void X(ERZ2.U errorCode)
    {
        service.log().log("MSG103: ", errorCode.toString());
        markCheckerFinished();
    }

    /**
     * Only when no valid key exists and userIsValid recorded an id does this set the registration
     * key to that id's MD5 hex. Either way it marks the license as allowed and ends the wait.
     */
    public void G()
    {
    	service.log().log("MSG104");
        if (!isKeyValid() && (licensingEmail != null))
        {
            setRegistrationKey(Utilities.md5Hex(licensingEmail));
        }
        licenseServerDenied = false;
        licenseServerAllowed = true;
        invalidateRegState();
    	markCheckerFinished();
        service.log().log("MSG105");
    }

    /**
     * Marks the license as denied, clears the allowed flag and ends the wait.
     */
    public void N()
    {
        service.log().log("MSG106");
        licenseServerAllowed = false;
        licenseServerDenied = true;
        invalidateRegState();
        markCheckerFinished();
    }
    
    /**
     * Public key passed to LCIEAV when the license checker is built.
     */
    private static final String MARKET_PUB_KEY = "MARKET_PUB_KEY_PLACEHOLDER";

}
