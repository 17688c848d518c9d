/*
 * Abstract base for a media item that links the player manager, the saved listening position and
 * the UI. The player reports status and position through playerUpdate. That method stores the
 * position with setListened, corrects the duration when the position runs past it, and calls save.
 * Registered PlayableListeners then get either a position-only or a full notification. Seeking
 * reads the jump sizes from the settings. An inner adapter exposes this item to an Android
 * MediaController, converting the seconds used here to milliseconds.
 */
package net.belrazo.podtrapper.media;

import android.widget.MediaController;

import java.io.IOException;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.player.PlayerStatusListener;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.rim.device.api.io.FileNotFoundException;
import net.rim.device.api.util.ListenerUtilities;
import net.rim.device.api.util.MathUtilities;

public abstract class Playable implements PlayerStatusListener, EnhancedItemContainer {
    public static final int SEEK_RW_LOTS = 1;
    public static final int SEEK_RW_LITTLE = 2;
    public static final int SEEK_FF_LITTLE = 3;
    public static final int SEEK_FF_LOTS = 4;
    public static final int SEEK_BEGINNING = 5;
    public static final int SEEK_END = 6;
    /**
     * While status 1 updates keep arriving, save runs at most once per this interval.
     */
    private static final long UPDATE_LAG_MILIS = 10000; //Milliseconds
    private Object[] listeners;
    private long lastSaveTime = 0;
    private PodcatcherService service;
    /**
     * Counts playerUpdate calls whose position exceeded the duration. Once it is past
     * MAX_ERRANT_DURATIONS, the duration is padded ahead instead of set to the position.
     */
    private static final int MAX_ERRANT_DURATIONS = 4;
    private int errantDurations = 0;
    /**
     * Set and cleared only by playerUpdate status codes, and read by the MediaPlayerControl
     * adapter.
     */
    private boolean isPlaying = false;

    /**
     * Positions and durations here are in seconds, and MediaController works in milliseconds, so
     * values are multiplied or divided by 1000.
     */
    private class PlayableMediaPlayerControl implements MediaController.MediaPlayerControl {
        public int getBufferPercentage() {
            return 100;
        }
        public int getCurrentPosition() {
            return (int)getListened() * 1000;
        }
        public int getDuration() {
            return (int)Playable.this.getDuration() * 1000;
        }
        public boolean isPlaying() {
            return isPlaying;
        }
        public boolean canPause() {
            return true;
        }
        public boolean canSeekBackward() {
            return true;
        }
        public boolean canSeekForward() {
            return true;
        }
        public void pause() {
            Playable.this.playOrPause("MediaPlayerControl.pause");
        }
        /**
         * While playing, the player jumps to the new position. Otherwise only the stored position
         * changes, e.g. pos 90500 stores 90.
         */
        public void seekTo(int pos) {
            if(isPlaying)
                Playable.this.service.getPlayerManager().seekAbs(pos / 1000, Playable.this);
            else
                Playable.this.setListened(pos / 1000);
        }
        public void start() {
            Playable.this.service.getPlayerManager().play(Playable.this);
        }
        public int getAudioSessionId() {
            return 0;
        }
    }

	/**
	 * Each call returns a new adapter, but all of them read and drive this same Playable.
	 */
	public MediaController.MediaPlayerControl getMediaPlayerControl() {
		return new PlayableMediaPlayerControl();
	}
    
    
    public abstract boolean getDeleteAfterListening();

    public abstract long getDuration();

    public abstract PFile getFile() throws IOException;

    public abstract String getFilename() throws IOException;

    public abstract int getIntId();

    public abstract long getListened();

    public abstract String getListenedStatus();

    public abstract int getListenedPercent();

    public abstract long getSize();

    public abstract String getSubtitle();

    public abstract String getTitle();

    public abstract boolean isPreserved();

    public abstract void resetListened();

    protected abstract void updateItem();

    protected abstract void updateDuration(long duration);

    public abstract void setListened(long listened);

    public abstract boolean doDelete(boolean force, boolean quiet);

    public abstract void setMediaMode(boolean allow) throws FileNotFoundException;

    public abstract boolean equals(Object other);

    public abstract boolean isDownloadComplete();
    
    public abstract void infoToLog(Log log);
    
    public abstract void save();

    public abstract EnhancedItemBase getEnhancedListElement();
    
    public abstract String getContentType();

    public Playable(PodcatcherService service) {
    	this.service = service;
    }

    /**
     * Toggles pause if this item is the current one, and also if a different item is playing. So a
     * second call pauses the other item rather than switching to this one. It plays this item only
     * when nothing is playing.
     */
    public final void playOrPause(String reason) {
    	PlayerManager man = service.getPlayerManager();
        if (this.equals(man.whatsPlaying())) {
            man.togglePause(reason, true);
        } else if (man.isPlaying()) {
            man.togglePause(reason, true);
        } else {
            man.play(this);
        }
    }

    public boolean isReadyToPlay() {
        return !isFinishedListening();
    }
    
    /**
     * Episodes are willing only once downloaded or when they will download. Any other subclass is
     * always willing.
     */
    public boolean isWillingToPlay() {
    	boolean rval;
    	if (this instanceof Episode) {
    		Episode e = (Episode) this;
    		rval = e.isDownloadComplete() || e.willDownload();
    	} else
    		rval = true;
    	return rval;
    }
    
    public final boolean isVideo() {
    	String contentType = getContentType();
    	String mediaFileName = null;
    	// If the filename cannot be read, null is passed on as the filename and the content type
    	// still decides.
    	try {
    		mediaFileName = getFilename();
    	} catch (Exception e) {
    	}
        String extn = Utilities.getExtension(mediaFileName, null, false);
        return MediaFile.isVideo(contentType, extn);
    }

    public final boolean isPlaying() {
    	PlayerManager man = service.getPlayerManager();
    	return this.equals(man.whatsPlaying()) && man.isPlaying();
    }

    public final boolean isLastPlayed() {
    	PlayerManager man = service.getPlayerManager();
        return this.equals(man.whatsPlaying()) || this.equals(service.getSettings().getLastPlayed());
    }

    /**
     * Strictly above 95, so 96% counts as finished and 95% does not.
     */
    public final boolean isFinishedListening() {
        return getListenedPercent() > 95;
    }

    /**
     * The stored position always changes, but the player is told to seek only when this item is
     * the one loaded.
     */
    public void seekTo(long newListened) {
        setListened(newListened);
        PlayerManager player = service.getPlayerManager();
        if (this.equals(player.whatsPlaying()))
            player.seekAbs(newListened, this);
        notifyOfTimeChange();
    }

    /**
     * Maps a SEEK_ code to a settings amount in seconds, with forward setting the direction.
     * SEEK_BEGINNING skips the settings and seeks absolutely to 0. An unrecognised code leaves the
     * amount at 0, giving a relative seek of zero that still notifies listeners.
     */
    public final void seek(int seek, boolean forward) {
        long duration = getDuration();
        long newListened = getListened();
        boolean absolute = false;
        int amount = 0;
        switch (seek) {
            case SEEK_RW_LOTS :
                amount = service.getSettings().getRwLots();
                break;
            case SEEK_RW_LITTLE :
                amount = service.getSettings().getRwLittle();
                break;
            case SEEK_FF_LITTLE :
                amount = service.getSettings().getFfLittle();
                break;
            case SEEK_FF_LOTS :
                amount = service.getSettings().getFfLots();
                break;
            case SEEK_BEGINNING :
                newListened = 0;
                absolute = true;
                break;
            case SEEK_END :
                amount = service.getSettings().getFfEnd();
                break;
        }
        // Special setting values select an action instead of a seek amount
        switch(amount) {
        	case 16685584:
        		service.getPlayerManager().playNextDelete();
        		break;
        	case 16685585:
        		service.getPlayerManager().playNext();
        		break;
        	case 16685586:
                if(isPlaying()) {
                	// A playing item stops one second short of the duration, while an idle one is
                	// set to exactly the duration.
                	newListened = Math.max(duration - 1, 0); //Almost at the end, but not quite
                } else {
                	newListened = duration;
                }
                absolute = true;
            // The case above has no break, so it falls through here with absolute set and ends in
            // seekTo.
            default:
            	if (!absolute) {
            		long mult = forward ? 1: -1;
            		long realAmount;
            		// A negative amount divides the duration instead: amount -4 with duration 3600
            		// gives 900 seconds, negated when moving backward.
            		if (amount < 0) { //Negative seek means fraction of file.
            			realAmount = mult * (duration / (amount * -1));
            		} else {
            			realAmount = mult * amount;
            		}
            		setListened(newListened + realAmount);
            		PlayerManager player = service.getPlayerManager();
            		if (this.equals(player.whatsPlaying())) {
            			player.seekRel(realAmount, this);
            		}
            		notifyOfTimeChange();
            	} 
            	else {
            		seekTo(newListened);
            	}
        }
    }

    /**
     * Position-only change: listeners get positionChanged.
     */
    protected void notifyOfTimeChange() {
        updateItem();
        notifyListeners(true);
    }
    
    /**
     * Full change: listeners get everythingChanged.
     */
    protected void notifyOfUpdate() {
        updateItem();
        notifyListeners(false);
    }

    /**
     * Finished and playing states are captured first, so a change in either can be detected at the
     * end.
     */
    public final void playerUpdate(int status, int position) {
        boolean prevFinished = isFinishedListening();
        boolean prevIsPlaying = isPlaying;
        boolean updateAll = false;
        // For the first four overshoots the duration becomes the position. After that it is padded
        // by max(30, 20% of position): position 600 gives 720, and position 100 gives 130.
        if(position > getDuration()) {
        	errantDurations ++;
        	if(errantDurations > MAX_ERRANT_DURATIONS) { 
        		updateDuration(Math.max(30,(int)(position * 0.2))+position); //When we go over, we jump ahead by 20% of the position, at least 30
        	} else 
        		updateDuration(position);
            service.getPlayerManager().requestDurationUpdate();
        }
        // Status 4 only raises the duration if the position is past it, then saves.
        if (status == 4) {
            if (getDuration() < position) {
                updateDuration(position);
                save();
            }
        } else if (status == 1) {
            isPlaying = true;
            setListened(position);
            // The time check keeps frequent status 1 updates from saving on every call.
            if (System.currentTimeMillis() - lastSaveTime > UPDATE_LAG_MILIS) {
                lastSaveTime = System.currentTimeMillis();
                save();
            }
        } else if (status == 2) {
            isPlaying = false;
            // A position of 0 is not stored, so the earlier listened position survives.
            if (position != 0)
                setListened(position);
            save();
            updateAll = true;
        } else if (status == 8) {
            isPlaying = false;
            // Padding can leave the duration past the true end, so it is cut back to the listened
            // position.
            if(errantDurations > MAX_ERRANT_DURATIONS)
            	updateDuration(getListened());
            save();
            updateAll = true;
        } else if (status == 16) {
            updateAll = true;
        } else if (status == 32) {
            isPlaying = false;
            updateAll = true;
            // Auto-deletes only when the item is finished, fully downloaded, set to delete after
            // listening and not preserved.
            if (this.isFinishedListening() && this.isDownloadComplete() 
            		&& getDeleteAfterListening() && !isPreserved()) {
                this.doDelete(false, true);
            }
            save();
        }
        // Crossing the 95% mark or a change in playing state turns a time-only update into a full
        // update.
        if (this.isFinishedListening() != prevFinished)
            updateAll = true;
        if (isPlaying != prevIsPlaying)
            updateAll = true;
        if (updateAll)
            notifyOfUpdate();
        else
            notifyOfTimeChange();
    }

    /**
     * Listened 300 with duration 1200 gives "25% Listened (" plus the elapsed time and ")". A
     * position without a duration gives the elapsed time alone, and no position gives "New". The
     * buffer is taken from SU and handed back after toString.
     */
    protected String getListenedStatus(long listened, long duration) {
        net.belrazo.util.StringBuilder buf = SU.getBuffer();

        if (listened > 0 && duration > 0) {
            // Already guaranteed by the outer condition, so this check and the one below always
            // pass.
            if (duration > 0) {
                buf.append((int) (100 * listened / duration));
                buf.append("% Listened (");
            }
            buf.append(Utilities.elapsedTimeToString(listened));
            if (duration > 0) {
                buf.append(")");
            }
        } else if (listened > 0) {
            buf.append(Utilities.elapsedTimeToString(listened));
        } else {
            buf.append("New");
        }
        String rval = buf.toString();
        SU.returnBuffer(buf);
        return rval;
    }

    /**
     * The result is clamped to 0..100. A position with an unknown duration reports 50, and no
     * position reports 0.
     */
    protected int getListenedPercent(long listened, long duration) {
        return listened > 0 && duration > 0 
        	? MathUtilities.clamp(0,(int) ((100L * listened) / duration),100) 
            : listened > 0 
        		? 50 
        		: 0;
    }

    public void addListener(PlayableListener l) {
        listeners = ListenerUtilities.addListener(listeners, l);
    }

    public void removeListener(PlayableListener l) {
        listeners = ListenerUtilities.removeListener(listeners, l);
    }

    protected void notifyListeners(boolean timeOnly) {
    	// The field is read once, so the loop walks one array even if listeners is reassigned
    	// meanwhile. Listeners are called from last to first.
    	Object[] tListeners = listeners;
        if (tListeners != null) {
        	for(int i = tListeners.length-1; i >= 0; --i) {
        		if(timeOnly) {
        			((PlayableListener)tListeners[i]).positionChanged(this);
        	    }
        	    else {
        	    	((PlayableListener)tListeners[i]).everythingChanged(this);
        	    }
        	}
        }
    }
}
