package net.belrazo.podtrapper.player;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import net.belrazo.podtrapper.media.Playable;

/**
 * The surface VideoScreen shows the current player's video on. PlayerManagerOS receives the
 * player's callbacks and forwards them to the listener fields here while mPlayer is its player.
 * The media controller's buttons act on the playing item through its own MediaPlayerControl.
 */
public class MyVideoView extends SurfaceView {
	AbstractMediaPlayer mPlayer;
	private PlayerManagerOS mPlayerManager;
	private SurfaceHolder mSurfaceHolder;
	private MediaController mMediaController;
	/** Whether the controller has a playing item to act on; it is shown only then. */
	private boolean mControllerAttached;
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Re-applies the video size to the surface and the layout; posted, as player callbacks come
	 * from other threads.
	 */
	private final Runnable mSizeUpdate = new Runnable() {
		public void run() {
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			}
			requestLayout();
		}
	};

	private final Runnable mHideController = new Runnable() {
		public void run() {
			if (mMediaController != null) {
				mMediaController.hide();
			}
		}
	};

	AbstractMediaPlayer.OnPreparedListener mPreparedListener = new AbstractMediaPlayer.OnPreparedListener() {
		public void onPrepared(AbstractMediaPlayer mp) {
			setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			post(new Runnable() {
				public void run() {
					attachMediaController();
					if (mControllerAttached) {
						mMediaController.setEnabled(true);
						mMediaController.show();
					}
				}
			});
		}
	};

	AbstractMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new AbstractMediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(AbstractMediaPlayer mp, int width, int height) {
			setVideoSize(width, height);
		}
	};

	AbstractMediaPlayer.OnCompletionListener mCompletionListener = new AbstractMediaPlayer.OnCompletionListener() {
		public void onCompletion(AbstractMediaPlayer mp) {
			post(mHideController);
		}
	};

	/**
	 * The player manager reports the error itself; here the controller is only hidden.
	 */
	AbstractMediaPlayer.OnErrorListener mErrorListener = new AbstractMediaPlayer.OnErrorListener() {
		public boolean onError(AbstractMediaPlayer mp, int what, int extra) {
			post(mHideController);
			return false;
		}
	};

	/**
	 * The controller shows the playable's own progress, so buffering needs nothing here.
	 */
	AbstractMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new AbstractMediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(AbstractMediaPlayer mp, int percent) {
		}
	};

	@SuppressWarnings("deprecation")
	public MyVideoView(Context context) {
		super(context);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				attachDisplay();
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceHolder = null;
				mHideController.run();
				attachDisplay();
			}
		});
		// Needed before Android 3.0 for a surface the media player draws into.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void setMediaController(MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		attachMediaController();
	}

	/**
	 * Shows the given player's video here; its display becomes this view's surface.
	 */
	public void setPlayerManager(PlayerManagerOS playerManager, AbstractMediaPlayer player) {
		mPlayerManager = playerManager;
		mPlayer = player;
		attachDisplay();
		try {
			setVideoSize(player.getVideoWidth(), player.getVideoHeight());
		} catch (Exception ignore) {
			// not prepared yet: the size arrives with onPrepared or onVideoSizeChanged
		}
		post(new Runnable() {
			public void run() {
				attachMediaController();
			}
		});
	}

	/**
	 * Hands the surface to the player, or clears the player's display while there is none.
	 */
	private void attachDisplay() {
		AbstractMediaPlayer player = mPlayer;
		if (player != null) {
			try {
				player.setDisplay(mSurfaceHolder);
			} catch (Exception ignore) {
				// the player was already released
			}
		}
	}

	/**
	 * The controller acts on what plays through the playable's own MediaPlayerControl.
	 */
	private void attachMediaController() {
		Playable playing = mPlayerManager != null ? mPlayerManager.whatsPlaying() : null;
		mControllerAttached = mMediaController != null && playing != null;
		if (mControllerAttached) {
			mMediaController.setMediaPlayer(playing.getMediaPlayerControl());
			View anchor = getParent() instanceof View ? (View) getParent() : this;
			mMediaController.setAnchorView(anchor);
			mMediaController.setEnabled(mPlayer != null);
		}
	}

	private void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		post(mSizeUpdate);
	}

	/**
	 * Fills the space given while keeping the video's aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			if (mVideoWidth * height > width * mVideoHeight) {
				height = width * mVideoHeight / mVideoWidth;
			} else if (mVideoWidth * height < width * mVideoHeight) {
				width = height * mVideoWidth / mVideoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mControllerAttached && mPlayer != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
		}
		return true;
	}
}
