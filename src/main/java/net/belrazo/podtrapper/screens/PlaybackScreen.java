/*
 * A screen base for showing and controlling one Playable. Once the service connects, it resolves
 * the playable from the intent's "playable" reference. It then builds an item row, a media control
 * field and a rich text info field, and registers itself as a track listener. The menu items,
 * doPlay, play and pause all go through the same playOrPause call on that playable. The media
 * control field listens to the playable from connection or resume until pause or destroy. When the
 * player moves off this screen's playable, the screen replaces itself with a screen for the next
 * one.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.StartupTask;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.ref.PlayableRef;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.player.TrackChangeListener;
import net.belrazo.podtrapper.screens.actions.PlayableContainerScreen;
import net.belrazo.podtrapper.screens.actions.PlayableScreen;
import net.belrazo.podtrapper.screens.actions.SeekableScreen;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtBitmapField;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;
import net.belrazo.podtrapper.ui.widgets.RichTextBuilder;
import net.belrazo.podtrapper.ui.widgets.media.MediaControlField;
import net.belrazo.util.Utilities;
import net.belrazo.xui.BitmapWrapper;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.ui.XYDimension;

public abstract class PlaybackScreen extends LinearPtScreen implements PlayableScreen, SeekableScreen, PlayableContainerScreen, TrackChangeListener {

    /**
     * Pause and Play both call the same playOrPause toggle, so what happens depends on the
     * player's current state, not on which item was chosen.
     */
    protected final MyMenuItem pauseItem = new MyMenuItem ("Pause (Space)", (short) 101, 1) {
        public void myRun() {
            pause();
        }};

    protected final MyMenuItem playItem = new MyMenuItem ("Play (Space)", (short) 100, 1) {
        public void myRun() {
            play();
        }};

    /**
     * Pausing comes first, so the listened position is reset on a playable that is no longer
     * advancing it.
     */
    protected final MyMenuItem resetListenedItem = new MyMenuItem ("Restart playback", (short) 150, 4) {
        public void myRun() {
            pause();
            p.resetListened();
        }};

    protected final MyMenuItem kickPlayer = new MyMenuItem ("Reset Player", (short) 120, 3) {
        public void myRun() {
            service.getPlayerManager().fixPlayer();
        }};

    /**
     * The bookmark is placed at the playable's current listened position.
     */
    protected final MyMenuItem addBookmark = new MyMenuItem ("Add Bookmark (M)", (short) 101, 3) {
        public void myRun() {
            doBookmark(p, p.getListened());
        }};

    /**
     * Media mode is switched on before the path is handed to the browser. Any exception switches
     * it back off, and a failure during that reset is ignored.
     */
    protected final MyMenuItem BBMediaPlayerItem = new MyMenuItem ("Play in Native Player", (short) 121, 1) {
        public void myRun() {
            PFile f = null;
            try {
                p.setMediaMode(true);
                f = p.getFile();
                f.getPathForPlayer();
                XScreenManager.doBrowser(PlaybackScreen.this, f.getPathForPlayer(), p.getContentType());
            } catch (Exception e) {
                try { p.setMediaMode(false); } catch (Exception e2) {}
            } finally {
                // The file is closed whether or not launching the native player succeeded; a
                // failure only clears media mode again.
                Utilities.close(f);
            }
        }};

    protected MyMenuItem markListenedItem = new MyMenuItem ("Mark Listened", (short) 149, 10) {
        public void myRun() {
            markListened(getPlayable());
        }};

    protected EnhancedItemWrapper itemWrapper;
    protected MediaControlField mcField;
    private PtBitmapField bf;
    private PtRichTextField infoEdit;

    private PodcatcherService service;
    /**
     * Null until the service connects, and stays null when the referenced playable can no longer
     * be found.
     */
    Playable p;

    /**
     * Intent extra key; when true, startup messages are shown once the service connects.
     */
    public static final String SHOW_START_MESSAGES = "net.belrazo.podtrapper.screens.PlaybackScreen.SHOW_STARTUP_MESSAGES";

    /**
     * Picks the screen class from the runtime type: an Episode opens EpisodeScreen, a MediaFile
     * opens MediaFileScreen, and any other Playable gets null.
     */
    public static Intent createIntent (Context context, final Playable p, boolean showStart) {
        return p instanceof Episode
            ? EpisodeScreen.createIntent(context, (Episode)p).putExtra(SHOW_START_MESSAGES, showStart)
            : p instanceof MediaFile
            ? MediaFileScreen.createIntent(context, (MediaFile)p).putExtra(SHOW_START_MESSAGES, showStart)
            : null;
    }

    public static Intent createIntent (Context context, final Playable p) {
        return createIntent(context, p, false);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        connectToService();
    }
    
    @Override
    protected void onCreateMenu(PtMenu menu) {
        super.onCreateMenu(menu);
        menu.add(getAddToPlaylistItem(getPlayable()));
    }

    /**
     * Playables marked last played open on tab 4; others open on tab 0.
     */
    protected int getTabNum() {
        return p != null && p.isLastPlayed() ? 4 : 0;
    }

    protected boolean screenNeedsTabs() {
        return true;
    }

    /**
     * Builds a new bitmap field, removes the previous one, and inserts the new one at infoEdit's
     * index, just above the info text. If infoEdit is not among the fields yet, the new field is
     * not added. A null bitmap only removes the current field.
     */
    protected void setBitmap(BitmapWrapper b) {
        if (b != null) {
            PtBitmapField newBf = new PtBitmapField(this, b);
            if (bf != null)
                removeField(bf);
            bf = newBf;
            int count = getFieldCount();
            for (int i=0; i < count; i++) {
                FieldWrapper o = getFieldAt(i);
                if (o == infoEdit) {
                    addField(bf, i);
                    break;
                }
            }
        } else if (bf != null) {
            removeField(bf);
        }
    }

    protected void onServiceConnected(PodcatcherService service) {
        this.service = service;
        Playable f = ((PlayableRef)getIntent().getParcelableExtra("playable")).getPlayable(service);
        // p is assigned before super.onServiceConnected runs, so code reached from there can
        // already read getPlayable().
        this.p = f;
        super.onServiceConnected(service);
        // The listener is registered even when p turns out null, which matches the unconditional
        // removal in onDestroy.
        service.getPlayerManager().addTrackListener(this);
        // A playable that no longer exists gets no fields; the subclass reports it and closes.
        if (p == null)
            return;
        itemWrapper = new EnhancedItemWrapper(PlaybackScreen.this, p.getEnhancedListElement());
        itemWrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPlay();
            }
        });
        addField(itemWrapper);
        // getBitmapConstraints reads itemWrapper, so the item row has to be created before this
        // field.
        mcField = new MediaControlField(this, p , service.getSettings().getCarMode(),
                getBitmapConstraints(null));
        addField(mcField);
        p.addListener(mcField);
        infoEdit = new PtRichTextField(this);
        addField(infoEdit);
        // Same tab as getTabNum returns for a last-played playable.
        if (p != null && p.isLastPlayed())
            setActiveTab(4);
        if (getIntent().getBooleanExtra(SHOW_START_MESSAGES, false))
            StartupTask.doStartupMessages(service, this);
    }
    
    @Override
    protected void onPause() {
        if (p != null)
            p.removeListener(mcField);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        if (p != null) {
            p.addListener(mcField);
            // Resends the full playable state, since changes made while the screen was paused
            // reached no listener.
            mcField.everythingChanged(p);
        }
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        if (p != null)
            p.removeListener(mcField);
        if (service != null)
            service.getPlayerManager().removeTrackListener(this);
        super.onDestroy();
    }

    protected final void pause() {
        p.playOrPause("pause in PlaybackScreen");
    }

    protected final void play() {
        p.playOrPause("Play in PlaybackScreen");
    }

    final MyMenuItem getOutputMethodMenuItem(PodcatcherService service) {
        return PlayerManagerOS.getOutputMethodMenuItem(this, service);
    }

    public final void doPlay() {
        p.playOrPause("doPlay on Playback screen");
    }

    /**
     * Does nothing until a playable is present; otherwise it uses the inherited seek with the
     * connected service.
     */
    public final void doSeek(int direction) {
        if (p != null)
            doSeek(service, direction, p);
    }

    public final Playable getPlayable() {
        return p;
    }

    /**
     * Holds zero or one element.
     */
    public Vector getCurrentPlayables() {
        Vector v = new Vector();
        if (p != null)
            v.addElement(p);
        return v;
    }

    /**
     * Marks the playable as fully listened by setting the listened position to its duration. An
     * Episode with an unknown duration (0 or less) first gets a duration of 60, so the listened
     * position is positive. For example, duration 0 becomes 60, then setListened(60). Any other
     * kind of playable with duration 0 gets setListened(0).
     */
    public static void markListened(Playable e) {
        if (e != null) {
            if (e.getDuration() <= 0 && e instanceof Episode) {
                Episode ee = (Episode)e;
                ee.updateDuration(60);
            }
            e.setListened(e.getDuration());
            e.playerUpdate(32, 0);
        }
    }
    
    public void playlistUpdated (Playlist playlist) {
    }

    /**
     * Reacts only when playback moves away from this screen's playable to a real next track. The
     * screen then finishes and opens a screen for the next track.
     */
    public void trackChanged(Playable prev, Playable next) {
        if (prev != null && next != null && prev.equals(p)) {
            finish();
            startActivity(createIntent(this, next));
        }
    }

    protected void onItemClick(Object o, EnhancedItemWrapper itemWrapper) {
        if (o instanceof Playable)
            ((Playable)o).playOrPause("Navigation click on Playable when clickPlays (PlaybackScreen)");
    }

    protected void setText (RichTextBuilder b) {
        b.fillRichTextField(infoEdit);
    }
    
    /**
     * Space left for artwork: full screen width, and screen height minus the item row and its
     * padding, the main view's used height, and the control field when one is given. For example,
     * 800 − (100 + 20) − 200 − 150 = 330.
     */
    public XYDimension getBitmapConstraints(MediaControlField mcf) {
        int height = XScreenManager.getScreenHeight(this);
        int width = XScreenManager.getScreenWidth(this);
        height = height - (itemWrapper.getRowHeight() + itemWrapper.getTopBottomPadding());
        height -= getPtMainView().getUsedHeight();
        if (mcf != null) {
            height -= mcf.getHeight();
        }
        return new XYDimension(width, height);
    }
}
