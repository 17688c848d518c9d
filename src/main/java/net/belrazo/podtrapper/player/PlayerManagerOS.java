/*
 * Plays podcast episodes on Android through an AbstractMediaPlayer. For each Playable,
 * playPlayableOsB creates and configures a player and stores it with assignPlayer. For video it
 * opens VideoScreen and waits for that screen to register through setVideoScreen, then prepares,
 * seeks and starts the player. The class receives every player callback itself and passes them on
 * to the video view when that view is bound to the same player. closeCurrent tears the player
 * down, while stopCurrent only pauses it; both notify the status listener. The media button
 * receiver is registered through AudioManager methods that are looked up once by reflection and
 * stored in static fields.
 */
package net.belrazo.podtrapper.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.concrete.BBFile;
import net.belrazo.podtrapper.plat.concrete.CentralizedListener;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.widgets.PodTrapperWidgetProvider;
import net.belrazo.util.SU;
import net.belrazo.xui.XScreenManager;

public class PlayerManagerOS extends PlayerManager
							 implements
							 			AbstractMediaPlayer.OnBufferingUpdateListener,
							 			AbstractMediaPlayer.OnCompletionListener,
							 			AbstractMediaPlayer.OnErrorListener,
							 			AbstractMediaPlayer.OnInfoListener,
							 			AbstractMediaPlayer.OnPreparedListener,
							 			AbstractMediaPlayer.OnSeekCompleteListener,
							 			AbstractMediaPlayer.OnVideoSizeChangedListener,
							 			AbstractMediaPlayer.OnSpeedAdjustmentAvailableChangedListener
{
	/**
	 * Stream used for volume reads; maxVolume is taken from the same music stream, so the two
	 * scales match.
	 */
	private final static int STREAM = AudioManager.STREAM_MUSIC;
	
	/**
	 * Held statically and looked up only while still null. If the platform lacks the methods they
	 * stay null, and registerRemoteControl and unregisterRemoteControl then do nothing.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	private AudioManager manager;
	/**
	 * Milliseconds. onSeekComplete compares the reported position against this target.
	 */
	private int mSeekTo;//only used to remember where to re-seek in seekComplete if needed
	private boolean currentIsVideo = false;
	/**
	 * playPlayableOsB waits on this monitor after launching VideoScreen; setVideoScreen calls
	 * notifyAll on it once the screen registers.
	 */
	private Object videoMutex = new Object();
	private VideoScreen mVideoScreen;
	private AbstractMediaPlayer currentPlayer;
	/**
	 * Replaced in the constructor by the stream maximum. getActualVolume divides by it to get a
	 * percentage: a stream volume of 7 with a maximum of 15 gives 700 / 15 = 46.
	 */
	private int maxVolume = 100;
	/**
	 * Set when a video screen is bound to a player; checkVideo measures the 2000 ms detection
	 * timeout from this moment.
	 */
	private long videoStartTime = 0;
	/**
	 * Set by seek and consumed once by the next startPlayerOs, which logs the media time.
	 */
	private boolean logTime = false;
	/**
	 * Reset to false on close and on each new play. Only onSpeedAdjustmentAvailableChanged sets
	 * it, and only for the current player.
	 */
	private boolean speedAdjustmentAvailable = false;
	
	private long stopTime = 0;
	private ComponentName mRemoteControlResponder;
	
	private int routingAtStart = -1;
	private static final long VIDEO_CHECK_TIMEOUT = 2000;

	/**
	 * getAudioPath reads the settings only when this holds -1. Starting at -2, it returns -2 until
	 * setLocalAudioPath stores -1.
	 */
	private static int audioPath = -2;
	
	public PlayerManagerOS(PodcatcherService service)
	{
		super(service);
		// Must run before any register or unregister call, since those depend on the reflected
		// methods.
		initializeRemoteControlRegistrationMethods();
		manager = (AudioManager)service.getServiceContext().getSystemService(Context.AUDIO_SERVICE);
		maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The same component is passed to both register and unregister, so unregistering removes
		// exactly the receiver that was registered.
		mRemoteControlResponder = new ComponentName(service.getPackageName(), CentralizedListener.MediaButtonReceiver.class.getName());
	}
	
	
	/**
	 * Decides whether the current media really has video. It acts only while video is not yet
	 * flagged, a screen exists and the player is the current one. A positive width, from the
	 * player or from pendingWidth, marks the media as video and keeps the screen on. pendingWidth
	 * carries a width from onVideoSizeChanged that getVideoWidth may not report yet. With no
	 * width, the screen is closed only after the timeout: a screen bound at 10000 ms and checked
	 * at 12500 ms gives 2500 > 2000. Before the timeout nothing changes, so doWhilePlaying
	 * retries.
	 */
	void checkVideo(AbstractMediaPlayer player, int pendingWidth)
	{
		if ((!currentIsVideo) &&
			 (mVideoScreen != null) && 
			 (player == currentPlayer) && 
			 (player != null))
		{
			if ((player.getVideoWidth() <= 0) && 
				(pendingWidth <= 0))
			{
				//no video detected in time: the video screen is not needed
				if (System.currentTimeMillis() - videoStartTime > VIDEO_CHECK_TIMEOUT)
				{
					mVideoScreen.close();
					mVideoScreen = null;
				}
			}
			else
			{
				currentIsVideo = true;
				player.setScreenOnWhilePlaying(true);
			}
		}
	}
	
	/**
	 * Full teardown. currentIsVideo is cleared before the screen closes, so the screen's later
	 * setVideoScreen(null) does not call closeCurrent again.
	 */
	@Override
	public void closeCurrent(String reason) 
	{
		try
		{
			unregisterRemoteControl();
		}
		catch (Exception ignore)
		{
		}
		speedAdjustmentAvailable = false;
		AbstractMediaPlayer player = currentPlayer;

		setState(2);
		updateWidgets();
		
		currentIsVideo = false;
		VideoScreen videoScreen = mVideoScreen;
		mVideoScreen = null;
		if (videoScreen != null)
		{
			videoScreen.close();
		}
		
		// stop, reset and release each have their own try block, so a failure in one still lets
		// release run.
		if (player != null)
		{
			log.log("Closing current: ", 
					reason);
			try
			{
				player.stop();
			}
			catch (Exception ignore)
			{				
			}
			try
			{
				player.reset();
			}
			catch (Exception ignore)
			{				
			}
			try
			{
				player.release();
			}
			catch (Exception ignore)
			{				
			}
		}
		
		// The listener is captured before assignPlayer(null, null) clears currentListener, so the
		// closed notice still reaches the listener that was active.
		PlayerStatusListener toNotify = currentListener;
		assignPlayer(null, null);		
		notifyListener(toNotify, PlayerStatusListener.STATUS_CLOSED, 0, true);
		notifyPlaybackStopped();
	}

	/**
	 * Leaves the foreground and gives up audio focus. closeCurrent always does this; stopPlayer
	 * does it only when needResume is false.
	 */
	private void notifyPlaybackStopped()
	{
		service.stopForeground();
		service.getCentralizedListener().abandonFocus();
	}

	@Override
	public boolean currentIsVideo()
	{
		return currentIsVideo;
	}

	@Override
	protected void doWhilePlaying()
	{
		// Called repeatedly during playback, so video detection keeps retrying until video is
		// found or the timeout closes the screen.
		if ((!currentIsVideo) && (mVideoScreen != null))
		{
			checkVideo(currentPlayer, 0);
		}
	}

	@Override
	public int getPosition() 
	{
		// Returns whole seconds, for example 65432 ms becomes 65. Returns -1 when there is no
		// player or when the position query throws.
		AbstractMediaPlayer mp = currentPlayer;
		if (mp == null)
		{
			return -1;
		}
		
		int position = -1;
		try
		{
			position = mp.getCurrentPosition() / 1000;
		}
		catch (Exception ignore)
		{
		}
		return position;
	}

	@Override
	protected boolean havePlayer() 
	{
		return (currentPlayer != null);
	}

	@Override
	protected void playPlayableOsA(Playable p) 
	{
	}

	@Override
	protected void playPlayableOsB(Playable p, long position) throws Exception 
	{
		// position is in seconds. The flag passed to createPlayer is true for any saved speed
		// other than 100 percent.
		log.log("playPlayableOsb: ", String.valueOf(position));
		PFile file = null;
		try
		{
			p.setMediaMode(true);
			file = p.getFile();
			String contentType = p.getContentType();
			this.speedAdjustmentAvailable = false;
			int requestedSpeed = service.getSettings().getPlaybackSpeed();

			AbstractMediaPlayer player = 
				AbstractMediaPlayer.createPlayer(service, 
											     log, 
											     contentType, 
											     requestedSpeed != 100);
			// Assigned before the listeners are attached, so callbacks and setVideoScreen already
			// see this player as currentPlayer.
			assignPlayer(player, p);
			
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);
			player.setOnPreparedListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnVideoSizeChangedListener(this);
			player.setOnSpeedAdjustmentAvailableChangedListener(this);
			// Assumes the Playable's file is a BBFile; the data source is a file Uri for its
			// underlying OS file.
			player.setDataSource(service, Uri.fromFile(((BBFile)file).getOsFile()));
			boolean isVideo = p.isVideo();
			// Launches the screen and waits up to 3000 ms for setVideoScreen to bind it. If the
			// wait times out, preparation continues without a screen.
			if (isVideo)				
			{
				//wait for the video screen to register itself
				synchronized (videoMutex)
				{
					service.startActivity(new Intent(service, VideoScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					try
					{
						videoMutex.wait(3000);
					}
					catch (Exception ignore)
					{						
					}
				}
			}			
			player.prepare();
			mediaTimeLog("playPlayableOsB(): Seeking to ", position);
			
			// Seconds are converted to milliseconds, so 90 becomes 90000. The value is kept so
			// onSeekComplete can seek again if the player lands on zero.
			mSeekTo = (int)(position * 1000);
			player.seekTo(mSeekTo);
			startPlayer(false);
		}
		finally
		{
			// The file handle is closed whether playback started or threw.
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (Exception ignore)
				{					
				}
			}
		}
	}	
	
	/**
	 * Synchronized on the instance. It closes any existing video screen and resets per-player
	 * state. A non-null player makes the playable both the current item and the status listener; a
	 * null player clears both.
	 */
	private synchronized void assignPlayer(AbstractMediaPlayer player, Playable playable)
	{
		if (mVideoScreen != null)
		{
			try
			{
				mVideoScreen.close();
			}
			catch (Exception ignore)
			{
			}
		}
		mVideoScreen = null;
		this.currentPlayer = player;
		currentIsVideo = false;
		stopTime = 0;
		
		if (player != null)
		{
			currentlyPlaying = playable;
			currentListener = playable;
		}
		else
		{
			currentlyPlaying = null;
			currentListener = null;
		}
	}

	/**
	 * moveTimeLong is in seconds and is converted to milliseconds. For a relative move it is added
	 * to the current position: 30000 ms with a move of -45 gives -15000, which is clamped to 0.
	 * Targets at or past the duration are ignored without notice. Failures are logged and shown to
	 * the user as an alert.
	 */
	@Override
	protected void seek(long moveTimeLong, boolean relative) 
	{
		if (this.currentPlayer != null)
		{
			int moveTime = (int)moveTimeLong;
			try
			{
				int curTime = this.currentPlayer.getCurrentPosition();
	         	int duration = this.currentPlayer.getDuration();
	         	int newTime;
	         	
	         	if (relative)
	         	{
	         		newTime = curTime + (moveTime * 1000);
	         	}
	         	else
	         	{
	         		newTime = moveTime * 1000;
	         	}
	         	
	         	if (newTime < duration)
	 			{
	         		if (newTime < 0)
	         		{
	         			newTime = 0;
	         		}
	         		log.log("Seeking from ", 
	         				String.valueOf(getPosition()),
	         				" to ",
	         				String.valueOf(newTime / 1000));
	         		AbstractMediaPlayer currentPlayer = this.currentPlayer;
					mSeekTo = newTime;
					currentPlayer.seekTo(newTime);
					logTime = true;
	 			}
			}
			catch (Exception e)
			{
				log.log("PM: Error seeking:", e.toString());
				XScreenManager.doAlert(service,
										SU.exceptionToString("Error seeking in this episode: ", e));
			}
		}
	}

	@Override
	protected void setActualVolume(int vol) 
	{
	}

	@Override
	protected int getActualVolume(int def) 
	{
		// Returns a 0 to 100 percentage of the music stream volume, or def when there is no
		// AudioManager.
		return (manager != null) ?
			   ((manager.getStreamVolume(STREAM) * 100) / maxVolume) : def;
	}

	@Override
	protected void startPlayerOs() throws Exception 
	{
		// A failure to register media buttons is only logged, so playback still starts.
		try
		{
			registerRemoteControl();
		}
		catch (Exception e)
		{
			log.log("Unexpected error setting up media controls: ", e);
		}
		//ask the stock music player to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		service.sendBroadcast(i);
		
		mediaTimeLog("startPlayerOs()");
		setState(1);
		
		try
		{
			// After starting, it notifies the listener and the duration, pauses downloads if the
			// setting asks for it, then updates widgets, requests audio focus and enters the
			// foreground. Any exception is logged and rethrown, so setVolume at the end is skipped
			// when start fails.
			currentPlayer.start();
			log.log("currentPlayer.start()");
			int position = getPosition();
			notifyListener(currentListener,
					   	   PlayerStatusListener.STATUS_PLAYING,
					   	   position);
	
			notifyDuration();
			if (logTime)
			{
				logTime = false;
				log.log("Media time: ", String.valueOf(position));
			}
			if (service.getSettings().getPauseDownloadWhileListening())
			{
				service.getDownloadQueue().checkCurrentDownload(true);
			}
			
			updateWidgets();
			service.getCentralizedListener().requestAudioFocus();
			service.startForeground();
		}
		catch (Exception e)
		{
			log.log(SU.exceptionToString("Error caught in start player", e));
			throw e;
		}
		setVolume(0, true);
	}
	
	public void updateWidgets()
	{
		updateWidgets(false);
	}
		
	/**
	 * With closed set, it shows a not-running message and reports nothing playing. Otherwise the
	 * title comes from the current item or, if nothing is playing, from the last played episode
	 * when it is not finished; haveMedia is true only when one of these is found. A null or empty
	 * title falls back to "Stopped.". Widget failures are ignored.
	 */
	public void updateWidgets(boolean closed)
	{
		String text = "Stopped.";
		boolean isPlaying = isPlaying();
		boolean haveMedia = false;
		if (closed)
		{
			text = "PodTrapper is not running.";
			isPlaying = false;
		}
		else
		{
			Playable p = whatsPlaying();
			if (p == null)
			{
				Playable lastPlayed = service.getSettings().getLastPlayed();
				if ((lastPlayed != null) && 
					(!lastPlayed.isFinishedListening()))
				{
					p = lastPlayed;
				}
			}
			if (p != null)
			{
				text = p.getTitle();
				haveMedia = true;
			}
		}
		if ((text == null) || 
			(text.length() == 0))
		{
			text = "Stopped.";
		}
		try
		{
			PodTrapperWidgetProvider.updateWidgets(service, text, isPlaying, haveMedia);
		}
		catch (Exception ignore)
		{			
		}
	}


	/**
	 * Pauses rather than releasing the player, then reapplies the current volume. Errors are
	 * logged and not rethrown.
	 */
	@Override
	protected void stopCurrent() 
	{
		try
		{
			mediaTimeLog("stopPlayer()");
			setState(2);
			updateWidgets();
			
			if (currentPlayer != null)
			{
				stopPlayer();
				setVolume(this.getActualVolume(), false);
			}
		}
		catch (Exception e)
		{
			log.log("Error during stopCurrent: ", 
					e.getClass().getName(),
					"/",
					e.getMessage());
		}
	}

	/**
	 * Pauses the current player and notifies the listener.
	 */
	private void stopPlayer()
	{
		stopExpected = true;
		mediaTimeLog("stopPlayer()");

		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.pause();
				// Pause time recorded; assignPlayer clears it.
				stopTime = System.currentTimeMillis();
			}
		}
		catch (Exception e)
		{
			log.log(SU.exceptionToString("Error in stopPlayer player.stop: ", e));
		}
		try
		{
			notifyListener(currentListener,
					   	   PlayerStatusListener.STATUS_STOPPED,
					   	   getPosition());
		}
		catch (Exception e)
		{
			log.log(SU.exceptionToString("Error in stopPlayer postStop: ", e));
		}
		// When needResume is set, the foreground state and audio focus are kept.
		if (!needResume)
		{
			notifyPlaybackStopped();
		}
	}	

	public static MyMenuItem getOutputMethodMenuItem(Context playbackScreen,
	  		  										 PodcatcherService service) 
	{
		return null;
	}
	
	@Override
	protected void updateDuration() 
	{
		// Reports the duration in seconds, and only when both a player and a listener exist.
		final AbstractMediaPlayer player = currentPlayer;
		PlayerStatusListener listener = currentListener;
		if ((player != null) && (listener != null))
		{
			notifyListener(listener, 
						   PlayerStatusListener.STATUS_DURATION,
						   player.getDuration() / 1000);
		}
	}

	public static void setLocalAudioPath(int path) 
	{
		audioPath = path; 
	}
	
	private int getAudioPath() 
	{
		if (audioPath == -1)
		{
			audioPath = service.getSettings().getAudioPath();
		}
		return audioPath; 
	}

	private void setAudioPath(int path, boolean doLog) 
	{
	}

	/**
	 * Like the other callbacks below, it forwards to the video view only when that view is bound
	 * to this same player instance, so a view left from an earlier player gets no events.
	 */
	public void onBufferingUpdate(AbstractMediaPlayer mp, int percent) 
	{
		if ((mVideoScreen != null) &&
			(mVideoScreen.mVideoView.mPlayer == mp))
		{
			mVideoScreen.mVideoView.mBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
		mediaTimeLog("Buffering update: ", String.valueOf(percent));
	}

	public void onCompletion(AbstractMediaPlayer mp) 
	{
		mediaTimeLog("Media player completed playback");
		if ((mVideoScreen != null) &&
			(mVideoScreen.mVideoView.mPlayer == mp))
		{			
			mVideoScreen.mVideoView.mCompletionListener.onCompletion(mp);			
		}
		// Runs after the view has been informed, whether or not any view exists.
		handleEndOfMedia();
	}

	public boolean onError(AbstractMediaPlayer mp, int what, int extra) 
	{
		if ((mVideoScreen != null) &&
			(mVideoScreen.mVideoView.mPlayer == mp))
		{			
			mVideoScreen.mVideoView.mErrorListener.onError(mp, what, extra);			
		}
		String msg = SU.concat("Received error from media player: ",
							   what,
							   ", ",
							   extra);
		log.log(msg);
		// Every player error is shown to the user, not only logged.
		XScreenManager.doAlert(service, msg);
		return false;
	}

	public boolean onInfo(AbstractMediaPlayer mp, int what, int extra) 
	{
		log.log("Received info update: ", String.valueOf(what), ", ", String.valueOf(extra));
		return false;
	}

	public void onPrepared(AbstractMediaPlayer mp) 
	{
		mediaTimeLog("Received onPrepared");
		if ((mVideoScreen != null) &&
			(mVideoScreen.mVideoView.mPlayer == mp))
		{
			mVideoScreen.mVideoView.mPreparedListener.onPrepared(mp);
		}
		// Passes a width of 0 so that detection relies on the player's own video width; the
		// duration is then reported.
		checkVideo(mp, 0);
		updateDuration();
	}

	public void onSeekComplete(AbstractMediaPlayer mp) 
	{
		int pos = mediaTimeLog("Received seek complete");
		// mSeekTo is still nonzero only if no retry has run for it yet.
		if (mSeekTo != 0)
		{
			mediaTimeLog("Still making sure we seek to ", mSeekTo);
		}
		// If a nonzero target exists but the player reports position 0, it seeks again with
		// seekAbs in seconds (90000 becomes 90). mSeekTo is then cleared so this retry happens
		// only once per target.
		if ((mSeekTo != 0) && (pos == 0))
		{
			mediaTimeLog("Re-Seeking due to errant zero seek");
			seekAbs(mSeekTo / 1000, currentlyPlaying);
			mSeekTo = 0;
		}
	}

	public void onVideoSizeChanged(AbstractMediaPlayer mp, int width, int height) 
	{
		if ((mVideoScreen != null) &&
			(mVideoScreen.mVideoView.mPlayer == mp))
		{				
			mVideoScreen.mVideoView.mSizeChangedListener.onVideoSizeChanged(mp, width, height);					
		}
		log.log("Received video size changed: ", String.valueOf(width), "x", String.valueOf(height));
		// The new width is passed on, so a positive width marks the media as video even before
		// getVideoWidth reports it.
		checkVideo(mp, width);
	}
	
	/**
	 * VideoScreen calls this with itself once connected and with null when destroyed. Null closes
	 * playback if the current media is video. A non-null screen is bound to the current player and
	 * starts the timeout clock, or closes itself when there is no player. In both non-null cases
	 * the wait in playPlayableOsB is woken.
	 */
	public void setVideoScreen(VideoScreen videoScreen)
	{
		log.log("setVideoScreen ", (videoScreen == null) ? "null" : "non-null");
		mVideoScreen = videoScreen;
		if (videoScreen == null)
		{
			if (currentIsVideo)
			{
				closeCurrent("Video screen closed");
			}
		}
		else
		{
			if (currentPlayer != null)
			{
				videoStartTime = System.currentTimeMillis();
				videoScreen.mVideoView.setPlayerManager(this, currentPlayer);
			}
			else
			{
				videoScreen.close();
			}
			synchronized (videoMutex)
			{
				videoMutex.notifyAll();
			}
		}
	}

	/**
     * Call this once before calling registerRemoteControl or
     * unregisterRemoteControl.
     * It will initialize the private methods mRegisterMediaButtonEventReceiver
     * and mUnregisterMediaButtonEventReceiver.
     */    
	private static void initializeRemoteControlRegistrationMethods()
	{
		try 
		{
			if (mRegisterMediaButtonEventReceiver == null) 
			{
				mRegisterMediaButtonEventReceiver = AudioManager.class
					.getMethod("registerMediaButtonEventReceiver",
							new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) 
			{
				mUnregisterMediaButtonEventReceiver = AudioManager.class
					.getMethod("unregisterMediaButtonEventReceiver",
							new Class[] { ComponentName.class });
			}
		}
		catch (NoSuchMethodException nsme) 
		{
			// not available on this platform, we'll just stop here
		}
	}

    /**
     * Registers a ComponentName to be the media button event receiver.
     */
	private void registerRemoteControl() 
	{
		try 
		{
			if (mRegisterMediaButtonEventReceiver != null) 
			{
				mRegisterMediaButtonEventReceiver.invoke(manager,
								mRemoteControlResponder);
			}
		} 
		catch (InvocationTargetException ite) 
		{
			// The exception thrown by the invoked method is unwrapped and rethrown. closeCurrent
			// swallows it, and startPlayerOs logs it.
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) 
			{
				throw (RuntimeException) cause;
			} 
			else if (cause instanceof Error) 
			{
				throw (Error) cause;
			} 
			else 
			{
				throw new RuntimeException(ite);
			}
		} 
		catch (IllegalAccessException ie) 
		{
			log.log("Unexpected exception registering remote control:", ie);
		}
	}

    /**
     * Unregisters a ComponentName that was previously registered to be the
     * media button event receiver.
     */
	private void unregisterRemoteControl()
	{
		try 
		{
			if (mUnregisterMediaButtonEventReceiver != null) 
			{
				mUnregisterMediaButtonEventReceiver.invoke(manager,
							mRemoteControlResponder);
			}
		} 
		catch (InvocationTargetException ite) 
		{
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) 
			{
				throw (RuntimeException) cause;
			} 
			else if (cause instanceof Error) 
			{
				throw (Error) cause;
			} 
			else 
			{
				throw new RuntimeException(ite);
			}
		} 
		catch (IllegalAccessException ie) 
		{
			log.log("Unexpected exception unregistering remote control:", ie);
		}
	}

	public void onSpeedAdjustmentAvailableChanged(AbstractMediaPlayer player,
												  boolean speedAdjustmentAvailable)
	{
		// Ignores callbacks from a player that is no longer current. When adjustment becomes
		// available it applies the saved speed, unless that speed is 100 percent.
		if (player == currentPlayer) //in case we stop then restart with a new one.
		{
			log.log("Speed adjustment available: ", String.valueOf(speedAdjustmentAvailable));
			this.speedAdjustmentAvailable = speedAdjustmentAvailable;
			if (speedAdjustmentAvailable)
			{
				int requestedSpeed = service.getSettings().getPlaybackSpeed();
				if (requestedSpeed != 100)
				{
					setPlaybackSpeed(requestedSpeed);
				}
			}
		}
	}


	/**
	 * A percentage becomes a rate factor: 150 gives 1.5. If adjustment is not yet available and
	 * the player cannot change speed, a request other than 100 returns true. It calls fixPlayer
	 * only when an adjustable-speed player is installed and the content type supports it. All
	 * other cases return false.
	 */
	@Override
	public boolean setPlaybackSpeed(int percent) 
	{
		final AbstractMediaPlayer player = currentPlayer;
		boolean result = false;
		if (this.speedAdjustmentAvailable)
		{
			player.setPlaybackSpeed((float)percent / 100.0F);
			result = true;
		}
		else if ((player != null) && 
				 (!player.supportsPlaybackSpeed()) && 
				 (percent != 100))
		{
			result = true;
			final Playable playing = whatsPlaying();
			if ((playing != null) && 
				AbstractMediaPlayer.adjustableSpeedPlayerInstalled(service) &&
				AbstractMediaPlayer.contentTypeSupportsPlaybackSpeed(playing.getContentType()))
			{
				fixPlayer();
			}
		}
		return result;
	}


	@Override
	public MyMenuItem getPlaybackSpeedMenuItem(final Playable p, 
	  		  						   		   final Context context,
	  		  						   		   final PodcatcherService service)
	{
		// Offers fixed speeds from 100 to 250 percent. A choice is saved to the settings and then
		// applied through the service's player manager. Unsupported content types get an alert. If
		// no adjustable-speed player is installed, the user is asked whether to open its store
		// listing through AocateMediaPlayer.doMarket.
		return new MyMenuItem("Set Playback Speed", (short)105, 4)
		{
			@Override
			public void myRun()
			{
				if(AbstractMediaPlayer.adjustableSpeedPlayerInstalled(context))
				{
					if (AbstractMediaPlayer.contentTypeSupportsPlaybackSpeed(p.getContentType()))
					{
						XScreenManager.askChoices(context, 
												  "What speed would you like to play?",
												  new String [] { "100%", "110%", "120%", "130%", "150%", "175%", "200%", "250%" },
												  new int [] { 100, 110, 120, 130, 150, 175, 200, 250 },
												  100, 
												  new XScreenManager.DlgChoiceHandler()
						{
							public void handleChoice(Object name, int value)
							{
								service.getSettings().setPlaybackSpeed(value);
								service.getPlayerManager().setPlaybackSpeed(value);
							}
						});
					}
					else
					{
						XScreenManager.doAlert(context, "Adjustable playback speed is only available for mp3 and ogg files.");
					}
				}
				else
				{
					XScreenManager.askYesNo(context, 
											"Playback speed requires a 3rd party app to be installed. Would you like to view it in the market?", 
											false, 
											new Runnable()
					{
						@Override
						public void run() 
						{
							AocateMediaPlayer.doMarket(context);							
						}
					});
				}
			}
		};
	}
}
