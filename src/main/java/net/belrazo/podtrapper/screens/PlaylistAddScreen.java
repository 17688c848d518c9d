/*
 * Lets the user fill a playlist with episodes and choose how it is sorted. Once the service
 * connects, it builds an add-mode choice, three sort keys with directions, a last-played toggle
 * and one checkbox per podcast, all preset from the playlist's stored defaults. The two action
 * items read these fields into PlaylistSortSettings and hand a PlaylistFiller to a foreground
 * runner. The filler scans the checked podcasts, enqueues matching episodes and saves the playlist
 * and its sort settings. The plain save path stores only the sort settings.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.ref.PlaylistRef;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MenuItemButton;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectCheckboxField;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.HorizontalManager;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.podtrapper.ui.widgets.PtSeparatorField;
import net.belrazo.xui.XScreenManager;

public class PlaylistAddScreen extends SettingsScreen {

    /**
     * These are bit flags: 3 is 1 | 2, and realRun tests each bit separately. The value 0 ("Only
     * Sort Current") adds nothing through the flags.
     */
    public static final int ADD_NEW_EPISODES = 1;
    public static final int ADD_UNFINISHED = 2;
    public static final int ADD_NEW_AND_UNFINISHED = 3;

    Playlist playlist;
    YesNoField lastPlayedFirst;
    EnumField sort1, sort2, sort3, sort1Dir, sort2Dir, sort3Dir, toAdd;
    Vector sourcePodcastCheckboxes;

    private boolean actionTaken = false;
    private PodcatcherService service;

    public static Intent createIntent (Context context, Playlist playlist) {
        Intent i = new Intent().setClass(context, PlaylistAddScreen.class);
        i.putExtra("playlist", new PlaylistRef(playlist));
        return i;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sourcePodcastCheckboxes = new Vector();
        connectToService();
    }

    protected void onContextMenu(Object context, PtMenu menu) {
        super.onContextMenu(context, menu);
    }

    protected void onServiceConnected(PodcatcherService service) {
        this.service = service;
        // The playlist must be resolved before the title is set, and the title is set before the
        // superclass handles the connection.
        playlist = ((PlaylistRef)getIntent().getParcelableExtra("playlist")).getPlaylist(service);
        setTitle("Add to playlist " + playlist.getName());
        super.onServiceConnected(service);
        Playlist.PlaylistSortSettings pss = Playlist.PlaylistSortSettings.getDefault(playlist);
        EnumFieldObject [] choices = new EnumFieldObject[4];
        choices[0] = new EnumFieldObject ("Only Sort Current", 0);
        choices[1] = new EnumFieldObject ("New Episodes", ADD_NEW_EPISODES);
        choices[2] = new EnumFieldObject ("Unfinished", ADD_UNFINISHED);
        choices[3] = new EnumFieldObject ("New and Unfinished", ADD_NEW_AND_UNFINISHED);
        toAdd = EnumField.build(this, "Add episodes: ", choices, ADD_NEW_EPISODES);
        addField(toAdd);
        // The display order differs from the stored codes, for example Episode Title is 8 and
        // Random is 2. The fields keep the codes, which go straight into PlaylistSortSettings.
        choices = new EnumFieldObject[9];
        choices[0] = new EnumFieldObject("Podcast Name", 0);
        choices[1] = new EnumFieldObject("Episode Date", 1);
        choices[2] = new EnumFieldObject("Episode Title", 8);
        choices[3] = new EnumFieldObject("Playback Priority", 3);
        choices[4] = new EnumFieldObject("Episode order", 4);
        choices[5] = new EnumFieldObject("Episode order w/deleted", 5);
        choices[6] = new EnumFieldObject("Percent Listened", 6);
        choices[7] = new EnumFieldObject("Episode size (bytes)", 7);
        choices[8] = new EnumFieldObject("Random", 2);
        EnumFieldObject [] dir = new EnumFieldObject[2];
        dir[0] = new EnumFieldObject ("Ascending", 0);
        dir[1] = new EnumFieldObject ("Descending", 1);
        addField(new PtSeparatorField(this));
        // Each sort key is paired with a direction field (0 ascending, 1 descending), both preset
        // from the playlist's defaults.
        sort1 = EnumField.build(this, "Sort by: ", choices, pss.sortFields[0]);
        sort1Dir = EnumField.build(this, " ", dir, pss.sortOrders[0]);
        addField(sort1);
        addField(sort1Dir);
        sort2 = EnumField.build(this, "Then by: ", choices, pss.sortFields[1]);
        sort2Dir = EnumField.build(this, " ", dir, pss.sortOrders[1]);
        addField(sort2);
        addField(sort2Dir);
        sort3 = EnumField.build(this, "Then by: ", choices, pss.sortFields[2]);
        sort3Dir = EnumField.build(this, " ", dir, pss.sortOrders[2]);
        addField(sort3);
        addField(sort3Dir);
        lastPlayedFirst = new YesNoField(this, "Last Played Episode First: ", pss.lastPlayedFirst);
        addField(lastPlayedFirst);
        addField(new PtSeparatorField(this));
        addField(new PtLabelField(this, "Add episodes from:"));
        Vector podcasts = service.getPodcastManager().getPodcasts(); 
        HorizontalManager buttons = new HorizontalManager(this);
        PtButton checkAll = new PtButton(this, "Check All") {
            protected void onClick(PtButton button) {
                setAllChecked(true);
            }
        };
        PtButton checkNone = new PtButton(this, "Check None") {
            protected void onClick(PtButton button) {
                setAllChecked(false);
            }
        };
        buttons.add(checkAll);
        buttons.add(checkNone);
        addField(buttons);
        // The same two action buttons are added again below the podcast list, so they are
        // reachable at either end.
        addField(new MenuItemButton(this, saveItem));
        addField(new MenuItemButton(this, sortOnly));
        boolean someChecked = false;
        for (int i=0; i < podcasts.size(); i++) {
            Podcast p = (Podcast)podcasts.elementAt(i);
            // A podcast starts checked when it is configured to auto-add to this playlist.
            boolean checked = podcastAutoFillsPlaylist(p, playlist);
            if (checked)
                someChecked = true;
            ObjectCheckboxField checkbox = new ObjectCheckboxField(this, p.getDisplayTitle(), p, checked);
            sourcePodcastCheckboxes.addElement(checkbox);
            addField(checkbox);
        }
        // When no podcast auto-adds here, every podcast starts checked instead.
        if (!someChecked)
            setAllChecked(true);
        addField(new MenuItemButton(this, saveItem));
        addField(new MenuItemButton(this, sortOnly));
    }

    @Override
    protected void onCreateMenu(PtMenu menu) {
        super.onCreateMenu(menu);
        menu.add(saveItem);
        menu.add(sortOnly);
        menu.add(new HelpMenuItem(this, "playlistadd"));
    }

    private void setAllChecked(boolean checked) {
        for (int i=sourcePodcastCheckboxes.size() - 1; i >= 0; i--)
            ((ObjectCheckboxField)sourcePodcastCheckboxes.elementAt(i)).setChecked(checked);
    }

    /**
     * Null or empty auto-add lists give false; otherwise membership is tested with contains on the
     * playlist.
     */
    private boolean podcastAutoFillsPlaylist(Podcast podcast, Playlist playlist) {
        Vector autoFilledPlaylists = podcast.getAutoAddToPlaylists();
        return (autoFilledPlaylists != null && autoFilledPlaylists.size() > 0 && autoFilledPlaylists.contains(playlist));
    }

    /**
     * Always returns true. With sort false, only the sort settings are saved on the playlist. With
     * sort true, add decides the add mode; without add it is 0, yet the filler can still add
     * last-played episodes when lastPlayedFirst is set.
     */
    private boolean doSave(boolean sort, boolean add) {
        int sort1 = this.sort1.getValue();
        int sort1Dir = this.sort1Dir.getValue();
        int sort2 = this.sort2.getValue();
        int sort2Dir = this.sort2Dir.getValue();
        int sort3 = this.sort3.getValue();
        int sort3Dir = this.sort3Dir.getValue();
        boolean lastPlayed = lastPlayedFirst.getBoolValue();
        Playlist.PlaylistSortSettings settings = new Playlist.PlaylistSortSettings(
                sort1, sort1Dir, sort2, sort2Dir, sort3, sort3Dir, lastPlayed);
        if (sort) {
            int toAdd = add ? this.toAdd.getValue() : 0;
            Vector sourcePodcasts = new Vector();
            // The checkboxes are walked from the end, so sourcePodcasts holds the checked podcasts
            // in reverse screen order, and the filler scans them in that order.
            for (int i=sourcePodcastCheckboxes.size() - 1; i >= 0; i--) {
                ObjectCheckboxField field = (ObjectCheckboxField)sourcePodcastCheckboxes.elementAt(i);
                if (field.getChecked())
                    sourcePodcasts.addElement(field.getObject());
            }
            PlaylistFiller f = new PlaylistFiller(service, playlist, toAdd, lastPlayed, settings, sourcePodcasts);
            // The filling runs under the foreground runner with a progress message. The menu items
            // call finish right after this returns.
            new BetterForegroundRunner(this, "Adding episodes...", null, null, f).start();
        } else
            settings.save(playlist);
        actionTaken = true;
        return true;
    }

    /**
     * Stores only the current sort settings and adds no episodes.
     */
    public String save() {
        doSave(false, false);
        return null;
    }

    private MyMenuItem saveItem = new MyMenuItem("Add and Sort Items", (short) 100, 1) {
        public void myRun() {
            if (doSave(true, true))
                PlaylistAddScreen.this.finish();
        }
    };
    
    private MyMenuItem sortOnly = new MyMenuItem("Resort Only", (short) 101, 1) {
        public void myRun() {
            if (doSave(true, false))
                PlaylistAddScreen.this.finish();
        }
    };
    
    /**
     * Gathers episodes from the given podcasts by the add flags, puts them in the playlist with
     * the chosen sort settings, then saves both.
     */
    public static class PlaylistFiller extends UpdatingTask {
        int progressCount;
        int size;
        Playlist playlist;
        int addWhat;
        Playlist.PlaylistSortSettings comp;
        boolean lastPlayedFirst;
        Vector podcasts;
        PodcatcherService service;

        public PlaylistFiller(PodcatcherService service, Playlist playlist, int addWhat, boolean lastPlayedFirst, Playlist.PlaylistSortSettings comp, Vector podcasts) {
            super();
            this.progressCount = 0;
            this.size = 7;
            this.addWhat = 0;
            this.comp = null;
            this.lastPlayedFirst = true;
            this.addWhat = addWhat;
            this.comp = comp;
            this.lastPlayedFirst = lastPlayedFirst;
            this.playlist = playlist;
            this.podcasts = podcasts;
            this.service = service;
        }

        /**
         * Progress is reported per podcast, as an index out of the podcast count.
         */
        private void update (int podcastIndex, int podcastCount) throws Exception {
            updateProgress("Searching podcasts for episodes...", podcastIndex, podcastCount);
        }

        public void realRun() {
            try {
                boolean addNew = (addWhat & ADD_NEW_EPISODES) != 0;
                boolean addUnfinished = (addWhat & ADD_UNFINISHED) != 0;
                Vector toAdd = new Vector();
                int podcastCount = podcasts.size();
                for (int i=0; i < podcastCount; i++) {
                    update(i, podcastCount);
                    Podcast p = (Podcast)podcasts.elementAt(i);
                    Vector eps = p.getEpisodes();
                    int episodeCount = eps.size();
                    for (int j=0; j < episodeCount; j++) {
                        Episode e = (Episode)eps.elementAt(j);
                        // Only fully downloaded episodes are considered. 0% listened counts as
                        // new; anything else that is not finished counts as unfinished. The
                        // last-played episode qualifies in either group when lastPlayedFirst is
                        // set. For example, with addWhat 2, a 40% unfinished episode is added and
                        // an unplayed one is skipped.
                        if (e.isDownloadComplete()) {
                            if (e.getListenedPercent() == 0) {
                                if (addNew || (e.isLastPlayed() && lastPlayedFirst))
                                    toAdd.addElement(e);
                            } else {
                                if (!e.isFinishedListening())
                                    if (addUnfinished || (e.isLastPlayed() && lastPlayedFirst))
                                        toAdd.addElement(e);
                            }
                        }
                    }
                }
                // The last played item from settings is added even if its podcast is unchecked or
                // it is not an episode, provided it is not finished.
                if (lastPlayedFirst) {
                    Playable lastPlayed = service.getSettings().getLastPlayed();
                    if (lastPlayed != null && !lastPlayed.isFinishedListening())
                        toAdd.addElement(lastPlayed);
                }
                // When enqueue returns false, the playlist is resorted with the same settings
                // instead.
                if (!playlist.enqueue(toAdd, comp))
                    playlist.resort(comp);
                // The playlist and its sort settings are saved only after a successful enqueue or
                // resort.
                playlist.save();
                comp.save(playlist);
            } catch (OperationInterruptedException ex) {
            } catch (Exception e) {
                XScreenManager.doGlobalAlert(service, "There was an error generating your playlist:", e);
            }
        }
    }

}
