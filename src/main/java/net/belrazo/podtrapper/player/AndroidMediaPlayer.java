/*
 * Adapts android.media.MediaPlayer to AbstractMediaPlayer: each playback call goes straight to one
 * MediaPlayer created with the object, and each listener setter wraps the caller's listener so
 * that it reports this wrapper, not the MediaPlayer, as the source. Speed and pitch adjustment are
 * absent: supportsPlaybackSpeed returns false and the related setters do nothing. Because calls
 * are forwarded unchanged, the MediaPlayer's own state order applies: setDataSource, then prepare,
 * then start. AbstractMediaPlayer.createPlayer returns this class when the Aocate player is not
 * chosen or fails to construct.
 */
package net.belrazo.podtrapper.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import net.belrazo.podtrapper.test.Log;

/**
 * Standard {@link AbstractMediaPlayer}, which is
 * a wrapper for {@link MediaPlayer}.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
	// Constructor
	protected AndroidMediaPlayer(final Log log) {
		// The field initializer that creates the MediaPlayer runs right after this call returns,
		// so every instance owns a fresh MediaPlayer from construction on.
		super(log);
	}
	
	//// 
	/// Private ivars
	////    
	private MediaPlayer player = new MediaPlayer();

	////
	/// Methods
	////
    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#getCurrentPosition()
     */
    public int getCurrentPosition() {
        // Milliseconds, the same unit seekTo takes, so a saved position can be passed back
        // unchanged.
        return player.getCurrentPosition();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#getDuration()
     */
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#pause()
     */
    public void pause() {
        player.pause();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#prepare()
     */
    public void prepare() throws IllegalStateException, IOException {
        // Synchronous: it returns only once the MediaPlayer has loaded enough of the source, so
        // with a slow network source it can block the calling thread.
        player.prepare();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#release()
     */
    public void release() {
        // The player field is never reassigned, so after this call the wrapper cannot be used
        // again and must be discarded; use reset to reuse it.
        player.release();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#reset()
     */
    public void reset() {
        // Returns the MediaPlayer to its idle state, so a new setDataSource and prepare must
        // follow before start.
        player.reset();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#seekTo(int)
     */
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException,
            IllegalStateException, IOException {
        player.setDataSource(path);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        player.setDisplay(surfaceHolder);
    }

	@Override
	public void setOnBufferingUpdateListener(
			final AbstractMediaPlayer.OnBufferingUpdateListener playerManagerOS) {
		
		// The anonymous listener captures playerManagerOS and passes AndroidMediaPlayer.this, so
		// callers never see the MediaPlayer itself; calling a setter again replaces the earlier
		// listener.
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				playerManagerOS.onBufferingUpdate(AndroidMediaPlayer.this, percent);
			}
		});
	}

	@Override
	public void setOnCompletionListener(
			final AbstractMediaPlayer.OnCompletionListener playerManagerOS) {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playerManagerOS.onCompletion(AndroidMediaPlayer.this);
			}
		});
	}

	@Override
	public void setOnErrorListener(
	        final AbstractMediaPlayer.OnErrorListener playerManagerOS) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The caller's boolean goes back to the MediaPlayer as the handled flag; returning
				// false makes the MediaPlayer also invoke the completion listener.
				return playerManagerOS.onError(AndroidMediaPlayer.this, what, extra);
			}
		});
	}

    @Override
    public void setOnInfoListener(
            final AbstractMediaPlayer.OnInfoListener playerManagerOS) {
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return playerManagerOS.onInfo(AndroidMediaPlayer.this, what, extra);
			}
        });
    }

    /**
     * Left empty because this player has no pitch control, so the listener is dropped and never
     * called.
     */
    @Override
    public void setOnPitchAdjustmentAvailableChangedListener(
            OnPitchAdjustmentAvailableChangedListener listener) {
        // Not supported
    }

	@Override
	public void setOnPreparedListener(
	        final AbstractMediaPlayer.OnPreparedListener playerManagerOS) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				playerManagerOS.onPrepared(AndroidMediaPlayer.this);
			}
		});
	}
	@Override
	public void setOnSeekCompleteListener(
	        final AbstractMediaPlayer.OnSeekCompleteListener playerManagerOS) {
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				playerManagerOS.onSeekComplete(AndroidMediaPlayer.this);
			}
		});	}

    @Override
    public void setOnSpeedAdjustmentAvailableChangedListener(
            OnSpeedAdjustmentAvailableChangedListener listener) {
        // Not supported
    }

	@Override
	public void setOnVideoSizeChangedListener(
	        final AbstractMediaPlayer.OnVideoSizeChangedListener playerManagerOS) {
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				playerManagerOS.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
			}
		});
	}

    /**
     * Requests are silently ignored; callers should check supportsPlaybackSpeed first, which
     * returns false here.
     */
    @Override
    public void setPlaybackSpeed(float pbs) {
        // Not supported
    }

    @Override
    public void setScreenOnWhilePlaying(boolean b) {
        player.setScreenOnWhilePlaying(b);
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#start()
     */
    public void start() {
        player.start();
    }

    /* (non-Javadoc)
     * @see net.belrazo.podtrapper.player.AbstractMediaPlayer#stop()
     */
    public void stop() {
        player.stop();
    }
    
    @Override
    public boolean supportsPlaybackSpeed() {
        return false;
    }


    /**
     * SecurityException is unchecked, so adding it to the throws clause stays compatible with the
     * abstract declaration.
     */
    @Override
    public void setDataSource(final Context context, final Uri uri)
        throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        player.setDataSource(context, uri);
    }
}
