package net.belrazo.podtrapper.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import net.belrazo.podtrapper.test.Log;

/**
 * Defines all the methods needed for audio and video players
 * <p>
 * This subset of features largely matches the existing list
 * found on MediaPlayer, plus the additional features
 * needed for adjustable playback speed.
 * </p>
 */
public abstract class AbstractMediaPlayer {
    /**
     * Text to show when the content type rules out speed adjustment.
     */
    public static final String CONTENT_TYPE_MESSAGE 
            = "Adjustable playback speed is only available for mp3 and ogg files.";
	/**
	 * Query a mime type identifier and return true if adjustable 
	 * playback is supported.
	 * 
	 * @param  contentType Content-Type to query
	 * @return true if adjust playback speed is supported
	 */
	public static boolean contentTypeSupportsPlaybackSpeed(final String contentType) {
        return AocateMediaPlayer.supportedMimeType(contentType);
    }

	/**
	 * Called to see if the adjustable playback
	 * speed application has already been installed.
	 *
	 * @param  context Application context
	 * @return true if the player is installed
	 */
    public static boolean adjustableSpeedPlayerInstalled(final Context context) {
        return AocateMediaPlayer.isAvailable(context);
    }
	
	/**
	 * Static factory to construct a player.
	 * Depending on whether speed adjustment is requested and whether or not the
	 * source media type supports playback speed rate adjustment, it may or may not return
	 * a player that actually supports adjusting playback speed.
	 *
	 * @param  context Application context
	 * @param  log     Logging service
	 * @param  contentType Content-Type of the media that will be played back
	 * @param  wantPlaybackSpeed Set true if you want adjustable playback speed, 
	 *                           which usually requires a Content-Type that supports it
	 *                           
	 * @return a {@link AbstractMediaPlayer} for playback
	 */
	public static AbstractMediaPlayer createPlayer(
			final Context context, 
			final Log log, 
			final String contentType,
			final boolean wantPlaybackSpeed) {
		AbstractMediaPlayer player = null;
		// All three must hold; otherwise the stock player is used even if speed was requested.
		if (AocateMediaPlayerDirect.isAvailable(context) 
				&& AocateMediaPlayerDirect.supportedMimeType(contentType)
				&& wantPlaybackSpeed) {
			log.log("Using Aocate Media Player");
			// A construction failure is logged and swallowed so the fallback below still applies.
			try {
				player = new AocateMediaPlayerDirect(log, context);
			} catch (Exception e) {
				log.log("Error creating AocateMediaPlayer: ", e);
			}
		}

		// Reached when speed was not wanted, not supported, or the player failed to construct; the
		// result is never null.
		if (player == null) {
			log.log("Using Stock Media Player");
			// This player never supports speed, so callers should check supportsPlaybackSpeed()
			// rather than assume their request was met.
			player = new AndroidMediaPlayer(log);
		}
		
		return player;
	}

	// Constructor
	protected AbstractMediaPlayer (final Log log) {
		this.log = log;
	}
	
	/////        
	/// Our listener interfaces
	/////        
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnBufferingUpdateListener {
		/**
		 * percent is forwarded unchanged from the underlying player.
		 */
		void onBufferingUpdate(AbstractMediaPlayer m, int percent);
	}
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnCompletionListener {
		void onCompletion(AbstractMediaPlayer m);
	}
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnErrorListener {
		/**
		 * Return true if the error was handled; the stock player passes this result back to
		 * MediaPlayer, which calls the completion listener on false.
		 */
		boolean onError(AbstractMediaPlayer m, int what, int extra);
	}
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnInfoListener {
		boolean onInfo(AbstractMediaPlayer m, int what, int extra);
	}
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnPitchAdjustmentAvailableChangedListener {
		/**
		 * Fired when pitch adjustment becomes available or unavailable; the stock player never
		 * fires it.
		 */
		void onPitchAdjustmentAvailableChanged(AbstractMediaPlayer m, boolean available);
	}
	
	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnPreparedListener {
		void onPrepared(AbstractMediaPlayer m);
	}
	
    /** Listener class for AbstractMediaPlayer state changes */
    public interface OnSeekCompleteListener {
	    void onSeekComplete(AbstractMediaPlayer m);
	}

    /** Listener class for AbstractMediaPlayer state changes */
    public interface OnSpeedAdjustmentAvailableChangedListener {
        /**
         * Fired when speed adjustment becomes available or unavailable; the stock player never
         * fires it.
         */
        void onSpeedAdjustmentAvailableChanged(AbstractMediaPlayer m, boolean available);
    }

	/** Listener class for AbstractMediaPlayer state changes */
	public interface OnVideoSizeChangedListener {
	    void onVideoSizeChanged(AbstractMediaPlayer m, int width, int height);
	}
	

	/////        
	/// Abstract method declarations
	////
	
    public abstract int getCurrentPosition();
    /**
     * Positions and durations are in milliseconds, matching seekTo's msec.
     */
    public abstract int getDuration();
    public abstract int getVideoHeight();
    public abstract int getVideoWidth();
    public abstract boolean isPlaying();
    public abstract void pause();
    public abstract void prepare() throws IllegalStateException, IOException;
    public abstract void release();
    public abstract void reset();
    public abstract void seekTo(int msec);
    public abstract void setDataSource(Context context, Uri uri)
            throws IllegalArgumentException, IllegalStateException, IOException;
    public abstract void setDataSource(String path)
            throws IllegalArgumentException, IllegalStateException, IOException;
    public abstract void setDisplay(SurfaceHolder sh);
    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    public abstract void setOnCompletionListener(OnCompletionListener listener);
    public abstract void setOnErrorListener(OnErrorListener listener);
    public abstract void setOnInfoListener(OnInfoListener listener);
    public abstract void setOnPreparedListener(OnPreparedListener listener);
    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    public abstract void setScreenOnWhilePlaying(boolean screenOn);
    public abstract void start() throws IllegalArgumentException, IllegalStateException, IOException;
    public abstract void stop() throws IllegalArgumentException, IllegalStateException, IOException;
	/**
	 * Check this before setPlaybackSpeed; players without support ignore that call.
	 */
	public abstract boolean supportsPlaybackSpeed();
    public abstract void setPlaybackSpeed(float pbs);
    public abstract void setOnSpeedAdjustmentAvailableChangedListener(OnSpeedAdjustmentAvailableChangedListener listener);
    public abstract void setOnPitchAdjustmentAvailableChangedListener(OnPitchAdjustmentAvailableChangedListener listener);
	
	/////        
	/// Private ivars
	////
	
    private Log log;
}
