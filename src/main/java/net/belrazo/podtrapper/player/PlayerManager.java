/*
 * Runs media playback on its own thread. Public calls from any thread wrap a request in an Action,
 * push it onto actionQueue and notify notifyObj. run() takes the actions one at a time and
 * dispatches them to the playback steps here and to the platform hooks that subclasses implement.
 * While state is STATUS_PLAYING the loop also wakes about once per UPDATE_INTERVAL to report
 * position and duration, call doWhilePlaying and check the sleep timer. Fields such as state,
 * currentlyPlaying, needResume and pauseTime are shared between the loop and callers, and playlist
 * advancing goes through the service's active playlist and saved settings.
 */
package net.belrazo.podtrapper.player;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Vector;

import net.belrazo.podtrapper.MediaCardUnavailableException;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.Pausable;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.belrazo.util.Utilities;
import net.belrazo.util.WeakListenerUtilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.io.FileNotFoundException;
import net.rim.device.api.util.ListenerUtilities;
import net.rim.device.api.util.MathUtilities;

public abstract class PlayerManager extends Thread {

	/**
	 * Values held in state; setState uses the transitions between them to track how long playback
	 * has been stopped.
	 */
	public static final int				STATUS_PLAYING				= 1;

	public static final int				STATUS_STOPPED				= 2;

	/**
	 * Milliseconds run() waits between polls while playing, so position updates reach the listener
	 * about once a second.
	 */
	static final long					UPDATE_INTERVAL				= 1000;

	public Log							log;

	/**
	 * Action codes read by run()'s switch; each queued Action carries exactly one of them and they
	 * are never combined, even though they are powers of two.
	 */
	protected final static int			ACTION_PLAY					= 1;

	protected final static int			ACTION_MOVE_REL				= 2;

	protected final static int			ACTION_PAUSE				= 4;

	protected final static int			ACTION_QUIT					= 8;

	protected final static int			ACTION_CLOSE_CURRENT		= 64;

	protected final static int			ACTION_TOGGLE_PAUSE			= 16;

	protected final static int			ACTION_TOGGLE_PAUSE_FORCE	= 512;

	protected final static int			ACTION_MOVE_ABS				= 32;

	protected final static int			ACTION_RESUME				= 128;

	protected final static int			ACTION_PAUSE_WITH_RESUME	= 1024;

	protected final static int			ACTION_KICK					= 256;

	/**
	 * Monitor the run loop waits on when it has nothing to do; every method that queues an action
	 * notifies it afterwards so the loop wakes.
	 */
	protected final static Object		notifyObj					= new Object();

	protected SynchronizedQueue			actionQueue;

	protected Playable					currentlyPlaying;

	protected PlayerStatusListener		currentListener;

	/**
	 * Changed through setState so pauseTime stays in step with it; read without locking by
	 * isPlaying and the loop.
	 */
	protected int						state						= STATUS_STOPPED;

	/**
	 * Set only after run() leaves its loop through ACTION_QUIT and closes the player; an exception
	 * out of the loop leaves it false.
	 */
	protected boolean					safeToClose					= false;

	protected PodcatcherService			service;

	protected final static int			VOL_MULT					= 10;

	/**
	 * Set when an ACTION_PAUSE_WITH_RESUME stop hits non-video playback; pauseReasonEnded reads it
	 * to decide whether to queue a resume, and most other actions clear it.
	 */
	protected boolean					needResume					= false;

	protected boolean					stopExpected				= false;

	/**
	 * Holds the start position handed to playPlayableOsB when a new playable is opened.
	 */
	protected long						seekTime					= 0;

	/**
	 * Counts consecutive FileNotFoundException failures in playPlayable; a successful open resets
	 * it, and the fourth failure in a row stops auto-advancing.
	 */
	protected int						failCount					= 0;

	/**
	 * True only while doubleStart is inside startPlayer.
	 */
	protected boolean					supressErrors				= false;

	protected int						currentDuration				= 0;

	/**
	 * notifyDuration sends currentDuration only when it differs from this last reported value.
	 */
	private int							sentDuration				= 0;

	private final static Object			createMutex					= new Object();

	/**
	 * Newest entry first, because addRecentlyPlayed inserts at the front.
	 */
	private SynchronizedQueue			recentlyPlayed				= new SynchronizedQueue(
																			10);

	/**
	 * While this reports paused, playPlayable refuses to start anything.
	 */
	private Pausable.PausableImpl		blockReason					= new Pausable.PausableImpl();

	private boolean						sleepTimerEnabled			= false;

	/**
	 * Absolute wall-clock deadline in milliseconds, not a remaining duration.
	 */
	private long						sleepTimerTime;

	/**
	 * Wall-clock time of the last switch to stopped; 0 while playing or before any stop.
	 */
	private long						pauseTime					= 0;

	/**
	 * One queued request. position is the seek amount for move actions and a delay in milliseconds
	 * for toggle-pause actions; run() does not read listener.
	 */
	protected static class Action {

		public int				action;

		public Playable			e;

		public PlayerStatusListener	listener;

		public long				position;

		Action(int act, Playable _e, PlayerStatusListener l, long pos) {
			action = act;
			e = _e;
			position = pos;
			listener = l;
		}
	}

	/**
	 * The thread is started before returning, so callers can queue actions at once; they are
	 * served in order once run() begins.
	 */
	public static PlayerManagerOS createPlayerManager(
			PodcatcherService service) {
		final PlayerManagerOS pm = new PlayerManagerOS(service);
		pm.start();
		return pm;
	}

	protected PlayerManager(PodcatcherService service) {
		this.service = service;
		actionQueue = new SynchronizedQueue();
		log = new Log("PM", 1200, PodcatcherOS
				.getLogListener());
	}

	public abstract void closeCurrent(String reason);

	/**
	 * Closes the current player at once on the caller's thread rather than through the queue;
	 * until removeBlockReason clears the reason, playPlayable ignores play requests.
	 */
	public void setBlockReason(String reason) {
		blockReason.pause(reason);
		closeCurrent("Blocked: " + reason);
	}

	public void removeBlockReason(String reason) {
		blockReason.unPause(reason);
	}

	/**
	 * Example: msTime 1,800,000 set at time T expires once the clock passes T + 1,800,000. Expiry
	 * is checked only when run() finishes a loop pass, about every second while playing, but not
	 * while the loop waits with nothing to do.
	 */
	public void setSleepTimer(long msTime) {
		sleepTimerEnabled = true;
		sleepTimerTime = System.currentTimeMillis() + msTime;
	}

	public void cancelSleepTimer() {
		sleepTimerEnabled = false;
	}

	/**
	 * Negative once the deadline has passed; after cancelSleepTimer the old deadline is still
	 * returned.
	 */
	public long getSleepTimerRemaining() {
		return sleepTimerTime - System.currentTimeMillis();
	}

	public boolean isSleepTimerEnabled() {
		return sleepTimerEnabled;
	}

	private boolean sleepTimerExpired() {
		return sleepTimerEnabled ? System.currentTimeMillis() > sleepTimerTime
				: false;
	}

	/**
	 * True during the final 60 seconds, which makes run() post a countdown status message on each
	 * pass.
	 */
	private boolean warnAboutSleepTimer() {
		return sleepTimerEnabled ? (sleepTimerTime - System.currentTimeMillis()) < 60000
				: false;
	}

	/**
	 * The timer is disabled first so the next pass does not fire again; the pause itself is only
	 * queued here, not applied.
	 */
	private void triggerSleepTimer() {
		sleepTimerEnabled = false;
		pause("Sleep timer triggered");
		XScreenManager.doAlert(service, "Paused by sleep timer");
		service.getDownloadQueue().fireStatusMessage("Playback paused by sleep timer");
	}

	/**
	 * The podcast list update event fires only when the list goes from empty to one entry.
	 */
	protected void addRecentlyPlayed(Playable p) {
		int curSize = recentlyPlayed.size();
		recentlyPlayed.unshift(p);
		if (curSize == 0)
			service.getPodcastManager().firePodcastListUpdatedEvent();
	}

	/**
	 * Returns a new Vector filled from the queue, so callers can change the Vector without
	 * touching the queue.
	 */
	public Vector getRecentlyPlayed() {
		Vector v = new Vector();
		recentlyPlayed.getAll(v);
		return v;
	}

	public int getRecentlyPlayedCount() {
		return recentlyPlayed.size();
	}

	/**
	 * Runs on the player thread through ACTION_PLAY or restartPlayback. Playing the same playable
	 * as currentlyPlaying restarts the existing player; a different one closes the current player
	 * and opens the new one from its stored listened position. Failures are reported by alert and
	 * leave the player closed, and a missing file on reachable storage removes the item and
	 * advances the playlist.
	 */
	protected void playPlayable(final Playable e) {
		if (blockReason.isPaused()) {
			log.log("Ignoring request to play: " + blockReason.getPauseReason());
			return;
		}
		playPlayableOsA(e);
		PFile f = null;
		try {
			e.setMediaMode(true);
			long pos = e.getListened();
			if (e != null) {
				// Recently played gains an entry only when the playable differs from the saved
				// last played, or when nothing is recorded yet; in the first case the previous
				// item gets status 16 through playerUpdate.
				Playable lastPlayed = (service.getSettings()
						.getLastPlayed());
				service.getSettings().setLastPlayed(e);
				if (lastPlayed != null && !lastPlayed.equals(e)) {
					addRecentlyPlayed(e);
					lastPlayed.playerUpdate(16,
							0);
				} else if (lastPlayed == null || recentlyPlayed.size() == 0) {
					addRecentlyPlayed(e);
				}
				if (e.equals(currentlyPlaying)) {
					log.log("Request to play same episode");
					try {
						// Same playable: resume the existing player without the unpause rewind;
						// doubleStart falls back to restartPlayback if starting throws.
						doubleStart(false);
					} catch (Throwable ex) {
						log.log("Error playing this episode (0x1): ",
								ex.getClass().getName(), "/", ex.getMessage());
						XScreenManager.doAlert(service,
								"Error playing this episode (0x1): (" + 0 + ")"
										+ ex.getClass().getName() + "/"
										+ ex.getMessage());
					}
				} else {
					log.log("Request to play different episode");
					if (havePlayer()) {
						closeCurrent("playing a different episode");
					}
					try {
						log.log("Switching to ", e.getTitle());
						// A switch is a fresh start, so any pending auto-resume from an earlier
						// interruption is dropped.
						needResume = false;
						e.infoToLog(log);
						// File details are only logged; a failure while reading them does not stop
						// playback.
						try {
							f = e.getFile();
							String path = f.getPathForPlayer();
							log.log("Path: ", path);
							log.log("Size: ", String.valueOf(f.length()));
						} catch (Exception ex) {
							log.log("Error displaying file size: ", ex);
						} finally {
							Utilities.close(f);
						}
						// pos came from getListened above, so a new playable resumes where it was
						// last left.
						seekTime = pos;
						playPlayableOsB(e, pos);
						// Reached only when the platform open succeeded, which ends a run of
						// missing-file failures.
						failCount = 0;
					} catch (MediaCardUnavailableException ex) {
						log.log("Media card unavailable while playing:", ex
								.getClass().getName(), "/", ex.getMessage());
						try {
							XScreenManager
									.doAlert(
											service,
											SU
													.concat(
															"It appears your media card isn't available trying to play: ",
															e.getTitle(), " - ",
															e.getFilename()));
						} catch (Exception e1) {
						}
						closeCurrent("Media card unavailable");
					} catch (FileNotFoundException ex) {
						log.log("File not found when playing:", ex.getClass()
								.getName(), "/", ex.getMessage());
						// The file counts as missing only when storage is reachable; otherwise the
						// whole storage folder is gone and the playlist is left untouched.
						if (service.isStorageAvailable()) {
							failCount++;
							service.getPodcastManager().getActivePlaylist()
									.dequeue(e,
											"FileNotFoundException in PlayerManager");
							// A fully downloaded episode with no file needs a redownload, while
							// one still expected to download is pushed back onto the active
							// playlist.
							if (e instanceof Episode) {
								Episode ee = (Episode) e;
								if (ee.isDownloadComplete()) {
									XScreenManager.doAlert(
											service,
											SU
													.concat(
															"Error playing, file was not found (need to redownload?) ",
															e.getTitle(),
															" - ", e
																	.getFilename()));
								} else if (ee.willDownload()) {
									service.getPodcastManager()
											.getActivePlaylist().push(e);
								}
							} else {
								XScreenManager.doAlert(
										service,
										SU
												.concat(
														"Error playing, file was not found (need to redownload?) ",
														e.getTitle(), " - ", e
																.getFilename()));
							}

							// failCount is raised before this check, so counts 1, 2 and 3 each
							// call playNext, and count 4 shows the alert and resets to 0 without
							// advancing.
							if (failCount < 4) {
								playNext();
							} else {
								failCount = 0;
								XScreenManager
										.doAlert(service,
												"Too many consecutive playlist errors, pausing playback");
							}

							service.getPodcastManager().getActivePlaylist()
									.save();
						} else {
							log.log("Storage folder isn't available");
							XScreenManager
									.doAlert(service,
											"The "
													+ Podcatcher.APP_NAME
													+ " storage folder isn't available, is mass storage mode on?");
						}
						// playNext only queues the next ACTION_PLAY, so this close runs before
						// that item is opened.
						closeCurrent("File not found");
						return;
					} catch (Throwable ex) {
						log.log("Error playing this episode (0x2): (", String
								.valueOf(0), ") ", ex.toString());
						XScreenManager.doAlert(service,
								"Error playing this episode (0x2): (" + 0 + ")"
										+ ex.getClass().getName() + "/"
										+ ex.getMessage());
						closeCurrent("Exception caught playing episode (0x2)");
					} finally {
						Utilities.close(f);
					}
				}
			}
		} catch (Exception ex) {
			log.log("Exception caught in outer playPlayable try: ", SU
					.exceptionToString("", ex));
			XScreenManager.doAlert(service,
					"Error playing this episode: " + ex.getClass().getName()
							+ "/" + ex.getMessage());
			closeCurrent("Exception caught in outer playPlayable try");
		}
	}

	protected abstract void playPlayableOsA(Playable e);

	protected abstract void playPlayableOsB(Playable e, final long pos)
			throws Exception;

	/**
	 * Rewinds only when resuming from a nonzero position: with getUnpauseSeek returning 5 it calls
	 * seek(-5, true) before startPlayerOs.
	 */
	protected final void startPlayer(boolean unpause) throws Exception {
		stopExpected = false;
		mediaTimeLog("startPlayer(" + unpause + ")");
		if (unpause && getPosition() != 0) {
			int p = service.getSettings().getUnpauseSeek();
			if (p != 0) {
				log.log("Rewinding by ", String.valueOf(p), " seconds after unpause");
				seek(p * -1,true);
			}
		}
		startPlayerOs();
		log.log("Finished startPlayer completely");
	}

	protected abstract void startPlayerOs() throws Exception;

	protected abstract void stopCurrent();

	protected abstract void seek(long where, boolean relative);

	public abstract int getPosition();
	
	/**
	 * Each mediaTimeLog form appends the current player position in parentheses, using a pooled
	 * buffer that is handed back afterwards; the single-argument form also returns that position.
	 */
	protected void mediaTimeLog(String what, String after) {
		int pos = getPosition();
		net.belrazo.util.StringBuilder sb = SU.getBuffer();
		sb.append(' ');
		sb.append('(');
		sb.append(pos);
		sb.append(')');
		log.log(what, after, sb.toString());
		SU.returnBuffer(sb);
	}
	
	protected void mediaTimeLog(String what, long val) {
		int pos = getPosition();
		net.belrazo.util.StringBuilder sb = SU.getBuffer();
		sb.append(val);
		sb.append(' ');
		sb.append('(');
		sb.append(pos);
		sb.append(')');
		log.log(what, sb.toString());
		SU.returnBuffer(sb);
	}
	
	protected int mediaTimeLog(String what) {
		int pos = getPosition();
		net.belrazo.util.StringBuilder sb = SU.getBuffer();
		sb.append(' ');
		sb.append('(');
		sb.append(pos);
		sb.append(')');
		log.log(what, sb.toString());
		SU.returnBuffer(sb);
		return pos;
	}

	protected abstract boolean havePlayer();

	protected abstract void updateDuration();

	/**
	 * State is set to stopped first, so pauseTime starts counting. The playlist advances only when
	 * the active playlist still holds the finished playable and the sleep timer is not limited to
	 * one file; otherwise the player is closed. The listener gets status 8 before either path.
	 */
	protected void handleEndOfMedia() {
		mediaTimeLog("Received END_OF_MEDIA");
		setState(PlayerManager.STATUS_STOPPED);
		boolean attemptNext = false;
		Playlist pl = service.getPodcastManager().getActivePlaylist();
		if (service.isSleepTimerRunning() && service.getSettings().getSleepTimerSingleFile()) {
			log.log("Sleep timer is set to only play one file, not playing next");
		} else {
			if (pl != null && pl.hasPlayable(currentlyPlaying)) {
				attemptNext = true;
			}
		}
		notifyListener(currentListener, 8, 0);
		if (attemptNext) {
			log.log("Attempting to playNext");
			playNext();
		} else {
			log.log("Not attempting to playNext");
			closeCurrent("END_OF_MEDIA encountered");
		}
	}

	/**
	 * Held as WeakReference entries, so a registered listener that is no longer referenced
	 * elsewhere can be collected.
	 */
	WeakReference[] trackListeners;

	
	public void addTrackListener(TrackChangeListener l) {
		trackListeners = WeakListenerUtilities.addListener(trackListeners, l);
	}
	
	public void removeTrackListener(TrackChangeListener l) {
		trackListeners = WeakListenerUtilities.removeListener(trackListeners, l);
	}
	
	private void fireTrackChangedEvent(Playable prev, Playable next) {
		WeakListenerUtilities.fireEvent(trackListeners, new TrackChangedGun(prev, next));
	}
	
	
	public void requestDurationUpdate() {
		updateDuration();
	}

	protected PodcatcherService getService() {
		return service;
	}

	/**
	 * The only consumer of actionQueue; it exits only through ACTION_QUIT or an exception. Each
	 * pass handles at most one action, then saves the current playable, sleeps 100 ms, and runs
	 * the periodic playing and sleep-timer work.
	 */
	public final void run() {
		try {
			boolean shouldQuit = false;

			while (!shouldQuit) {
				Action a = (Action) actionQueue.shift();
				// With an expired registration every action is discarded and the player closed, so
				// the loop only idles.
				if (service.isExpired()) {
					if (havePlayer())
						closeCurrent("Registration invalid/expired");
					a = null;
					log.log("Registration invalid/expired");
				}
				if (a == null) {
					// The queue size is checked while holding notifyObj. A producer that pushed
					// before the check is seen without waiting, and one pushing after it cannot
					// notify until wait releases the lock, so no wakeup is lost. While playing the
					// wait is bounded so position updates go on.
					synchronized (notifyObj) {
						try {
							if (state == PlayerManager.STATUS_PLAYING) {
								notifyObj.wait(UPDATE_INTERVAL);
							} else if (actionQueue.size() == 0) {
								notifyObj.wait();
							}
						} catch (Exception e) {
						}
					}
				} else {
					log.log("PM: Action is ", String.valueOf(a.action));
					switch (a.action) {
					case ACTION_RESUME:
						needResume = false;
						log.log("PM: Starting action ACTION_RESUME");
						// Resume only restarts an existing, stopped player.
						if (havePlayer() && state == STATUS_STOPPED) {
							try {
								if (havePlayer()) {
									log.log("Starting player");
									doubleStart(true);
								}
							} catch (Exception e) {
								log.log("PM: Error resuming playback:", e
										.toString());
								XScreenManager.doAlert(service
										.getServiceContext(), SU
										.exceptionToString(
												"Error resuming playback: ", e));
							}
						}
						break;
					case ACTION_KICK:
						// Closes and reopens the current playable; does nothing when there is no
						// player.
						log.log("PM: Starting action ACTION_KICK");
						restartPlayback();
						break;
					case ACTION_PLAY:
						log.log("PM: Starting action ACTION_PLAY");
						needResume = false;
						playPlayable(a.e);
						break;
					case ACTION_MOVE_ABS:
					case ACTION_MOVE_REL:
						log.log("PM: Starting action ACTION_MOVE_ABS/REL");
						// Seeks queued for a playable that is no longer current are dropped.
						if (a.e != null && a.e.equals(currentlyPlaying)) {
							boolean isRelative = a.action == ACTION_MOVE_REL;
							long seekAmt = a.position;

							if (DeviceUtil.needsSeekHelp()
									|| currentIsVideo()) {
								// wait for a quiet period, merging queued
								// seeks into a single one
								while (true) {
									Thread.sleep(750);
									boolean hadMore = false;
									synchronized (actionQueue.getMonitor()) {
										Action a2 = (Action) actionQueue
												.shift();
										// Example: queued REL +30, REL +30, ABS 600, REL +10
										// become one absolute seek to 610, because relative steps
										// add while an absolute one replaces the total and makes
										// the seek absolute. A non-seek action found while
										// draining goes back to the front and ends the merge, and
										// so does a pass that finds nothing.
										while (a2 != null
												&& (a2.action == ACTION_MOVE_REL || a2.action == ACTION_MOVE_ABS)) {
											hadMore = true;
											if (a2.action == ACTION_MOVE_REL) {
												seekAmt += a2.position;
											} else {
												seekAmt = a2.position;
												isRelative = false;
											}
											a2 = (Action) actionQueue
													.shift();
										}
										if (a2 == null && !hadMore)
											break;
										if (a2 != null
												&& !(a2.action == ACTION_MOVE_REL || a2.action == ACTION_MOVE_ABS)) {
											actionQueue.unshift(a2);
											break;
										}
									}
								}
							}

							seek(seekAmt, isRelative);
						}

						break;
					case ACTION_PAUSE_WITH_RESUME:
					case ACTION_PAUSE:
						log.log("PM: Starting action ACTION_PAUSE");
						// A pause while not playing is ignored, and video pauses never arm
						// auto-resume.
						if (isPlaying()) {
							boolean video = currentIsVideo();
							if (a.action == ACTION_PAUSE_WITH_RESUME && !video)
								needResume = true;
							else
								needResume = false;
							stopCurrent();
						}
						break;
					case ACTION_CLOSE_CURRENT:
						log.log("PM: Starting action ACTION_CLOSE_CURRENT");
						needResume = false;
						// The close is ignored unless it names the current playable.
						if (a.e != null && a.e.equals(currentlyPlaying)) {
							closeCurrent("ACTION_CLOSE_CURRENT encountered");
						}
						break;
					case ACTION_QUIT:
						log.log("PM: Starting action ACTION_QUIT");
						closeCurrent("ACTION_QUIT encountered");
						shouldQuit = true;
						break;
					case ACTION_TOGGLE_PAUSE_FORCE:
					case ACTION_TOGGLE_PAUSE:
						log.log("PM: Starting action ACTION_TOGGLE_PAUSE");
						// For toggle actions position is a delay in milliseconds slept before
						// acting; togglePause(String, boolean) always queues 0.
						if (a.position != 0) {
							try {
								Thread.sleep(a.position);
							} catch (Exception e) {
							}
						}
						// Stopped with a player means resume, anything else means stop. Unless
						// forced, a resume is refused when getPausedTime is 0 or has reached the
						// auto-stop time, and the help dialog is shown instead.
						if (havePlayer() && state == STATUS_STOPPED) {
							if (a.action != ACTION_TOGGLE_PAUSE_FORCE
									&& (getPausedTime() == 0 || getPausedTime() >= service
											.getSettings().getAutoStopTime())) {
								service.getDownloadQueue().fireStatusMessage(
										"Auto-Stop prevented playback");
								HelpBox.displayHelpDialog(service, service, 11);
								log
										.log("PM: Auto stop prevented resuming");
								break;
							}
							needResume = false;
							try {
								if (havePlayer()) {
									log.log("Starting player");
									doubleStart(true);
								} else {
									Playable lastPlayed = (service
											.getSettings().getLastPlayed());
									if (lastPlayed != null && !lastPlayed.isFinishedListening()) {
										play(lastPlayed);
									} else {
										playNext();
									}
								}
							} catch (Exception e) {
								log
										.log("PM: Error resuming playback:", e
												.toString());
								XScreenManager.doAlert(service
										.getServiceContext(), SU
										.exceptionToString(
												"Error resuming playback: ", e));
							}
						} else {
							needResume = false;
							log.log("Stopping player");
							stopCurrent();
						}
						break;
					default:
						break;
					}

					// The current playable is saved after every handled action; a failure while
					// saving is ignored.
					try {
						Playable currentP = currentlyPlaying;
						if (currentP != null) {
							currentP.save();
						}
					} catch (Exception e) {
					}
					log.log("Finished processing action");
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				// A position of 0 or less is not reported, but doWhilePlaying still runs on each
				// playing pass.
				if (state == PlayerManager.STATUS_PLAYING) {
					int mediaTime = getPosition();
					if (mediaTime > 0) {
						notifyListener(currentListener, 1, mediaTime);
						notifyDuration();
					}
					doWhilePlaying();
				}
				if (isSleepTimerEnabled()) {
					if (sleepTimerExpired()) {
						triggerSleepTimer();
					} else {
						if (warnAboutSleepTimer()) {
							// Example: 45,300 ms left gives "Sleep timer pausing in 45 seconds".
							int sTime = (int) getSleepTimerRemaining() / 1000;
							String msg = SU.concat("Sleep timer pausing in ", sTime, " seconds");
							service.getDownloadQueue().fireStatusMessage(msg);
						}
					}
				}
			}
			// Reached only after ACTION_QUIT; safeToClose is set last, after the player is closed.
			log.log("PM: Shutting down");
			closeCurrent(Podcatcher.APP_NAME + " shutting down");
			safeToClose = true;
		} catch (Exception e) {
			// After an exception the thread is over, and actions queued later are never handled.
			log.log("Exception caught in player manager run loop: ", e
					.toString());
			XScreenManager.doAlert(service.getServiceContext(), SU
					.concat(SU.exceptionToString(
							"Exception caught in player manager run loop: ", e),
							".\n" + Podcatcher.APP_NAME
									+ " will need to be restarted."));

		}
	}

	protected abstract void doWhilePlaying();

	public boolean isListeningForKeys() {
		return havePlayer();
	}

	/**
	 * Only real transitions touch pauseTime, so repeated stops keep the first stop time and
	 * getPausedTime measures from it.
	 */
	protected synchronized void setState(int newState) {
		if (newState != state) {
			if (newState == STATUS_STOPPED) {
				pauseTime = System.currentTimeMillis();
			} else if (newState == STATUS_PLAYING) {
				pauseTime = 0;
			}
			state = newState;
		}
	}

	public boolean isPlaying() {
		return state == STATUS_PLAYING;
	}

	public boolean isSafeToClose() {
		return safeToClose;
	}

	/**
	 * Queues instead of playing, so the switch happens on the player thread in order with other
	 * requests; the other request methods below follow the same pattern.
	 */
	public void play(final Playable e) {
		actionQueue.push(new Action(ACTION_PLAY, e, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void playNext() {
		playNext(false);
	}

	/**
	 * Items at the head that are not ready are removed until a ready one, r, is found. The unready
	 * ones that are unfinished and willing are then unshifted in reverse, so they keep their order
	 * ahead of r: [A, B, R] with A and B unready ends as [A, B, R] and R is played. With
	 * forceRequeue an unfinished current item goes first in that list and lands in front. Track
	 * listeners are told even when r is null.
	 */
	public void playNext(boolean forceRequeue) {
		Playlist currentPlaylist = service.getPodcastManager()
				.getActivePlaylist();
		Playable before = whatsPlaying();
		closeCurrent("playNext called");
		if (before != null) {
			currentPlaylist.dequeue(before, !forceRequeue,
					"Play next called (1)");
			currentPlaylist.save();
		}
		Playable r = (Playable) currentPlaylist.getFirst();
		Vector v = new Vector();
		if (forceRequeue && before != null) {
			if (!before.isFinishedListening())
				v.addElement(before);
		}
		while (r != null && !r.isReadyToPlay()) {
			v.addElement(r);
			currentPlaylist.dequeue(r, "Playnext called (2)");
			currentPlaylist.save();
			r = (Playable) currentPlaylist.getFirst();

		}
		if (v.size() > 0) {
			int sz = v.size();
			for (int i = sz - 1; i >= 0; i--) {
				Playable p = (Playable) v.elementAt(i);
				if (!p.isFinishedListening() && p.isWillingToPlay()) {
					currentPlaylist.unshift(p);
					currentPlaylist.save();
				}
			}
		}
		if (r != null) {
			log.log("Playing next item in playlist");
			play(r);
		} else {
			log.log("Nothing ready left in playlist to play");
		}
		fireTrackChangedEvent(before, r);
	}

	/**
	 * Targets whatever is current at queue time; if another playable is current when run() reaches
	 * it, the move is dropped.
	 */
	public void move(long where) {
		actionQueue.push(new Action(ACTION_MOVE_REL, currentlyPlaying, null, where));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	/**
	 * The stop arms needResume for non-video playback, so pauseReasonEnded can restart it later.
	 */
	public void pauseForReason() {
		actionQueue.push(new Action(ACTION_PAUSE_WITH_RESUME, null, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void pause(String reason) {
		log.log("pause(): ", reason);
		pause();
	}

	public void pause() {
		actionQueue.push(new Action(ACTION_PAUSE, null, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void seekAbs(long totalSecs, Playable e) {
		actionQueue.push(new Action(ACTION_MOVE_ABS, e, null, totalSecs));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void seekRel(long relSecs, Playable e) {
		actionQueue.push(new Action(ACTION_MOVE_REL, e, null, relSecs));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void close(Playable e) {
		actionQueue.push(new Action(ACTION_CLOSE_CURRENT, e, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public Playable whatsPlaying() {
		return currentlyPlaying;
	}

	public void togglePause(String reason, boolean force) {
		log.log("Toggle pause called because: ", reason);
		togglePause(0, force);
	}

	/**
	 * Without a player, reopens the saved last played unless it is finished listening; with no
	 * such item nothing is queued.
	 */
	public void togglePauseWithLastPlayed(String reason, boolean force) {
		if (havePlayer()) {
			togglePause(reason, force);
		} else {
			log.log("Resuming last played: ", reason);
			Playable lastPlayed = service.getSettings().getLastPlayed();
			if (lastPlayed != null && !lastPlayed.isFinishedListening()) {
				play(lastPlayed);
			}
		}
	}

	public void resume(String reason) {
		resume(reason, 0);
	}

	public void resume(String reason, long sleepTime) {
		log.log("Resume called because: ", reason);
		actionQueue.push(new Action(ACTION_RESUME, null, null, sleepTime));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	public void fixPlayer() {
		log.log("Fix player called");
		actionQueue.push(new Action(ACTION_KICK, null, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	/**
	 * Maps the saved volume level through the platform's getActualVolume.
	 */
	public int getActualVolume() {
		return getActualVolume(service.getSettings().getVolumeLevel());
	}

	/**
	 * @param input
	 *            the level to set to
	 * @param relative
	 *            if the level should be set relative to the current
	 *            volume
	 */
	public void setVolume(int input, boolean relative) {
		int target = 0;
		try {
			int oldVol;
			if (havePlayer()) {
				oldVol = getActualVolume();
			} else {
				oldVol = service.getSettings()
						.getVolumeLevel();
			}
			// Relative input counts VOL_MULT steps clamped to 0..100, so old 40 with input 3 gives
			// 70; relative input 0 restores the saved level. Absolute input is used as given.
			if (relative) {
				if (input == 0)
					target = service.getSettings().getVolumeLevel();
				else {
					target = MathUtilities.clamp(0, input * VOL_MULT
							+ oldVol, 100);
				}
			} else
				target = input;

			notifyVolumeChange(target);

			// Increases ramp up in VOL_MULT steps with 100 ms between them, so 40 to 70 goes 50,
			// 60, 70; decreases are applied in one step.
			if (target > oldVol) {
				int tVol = oldVol;
				while (tVol < target) {
					tVol = MathUtilities.clamp(oldVol, tVol
							+ VOL_MULT, target);
					setActualVolume(tVol);

					if (tVol != target)
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
				}
			} else
				setActualVolume(target);
			// Input 0 only reapplies the saved level, so nothing is saved back.
			if (input != 0)
				service.getSettings().setVolumeLevel(target);
		} catch (Exception e) {
			log.log("Exception setting volume: ", e.getClass().getName(), "/",
					e.getMessage());
		}
	}

	public void quit() {
		actionQueue.push(new Action(ACTION_QUIT, null, null, 0));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	protected void notifyListener(final PlayerStatusListener listener, final int status, final int position) {
		notifyListener(listener, status, position, false);
	}

	/**
	 * Nothing is sent to a null listener or for position -1. With inThread the call runs as a task
	 * on the service's background processor instead of the caller's thread; listener exceptions
	 * are logged and swallowed.
	 */
	protected void notifyListener(final PlayerStatusListener listener, final int status, final int position, boolean inThread) {
		if (listener != null && position != -1) {
			if (inThread) {
				service.getBgProcessor().addTask(new Runnable() {
					public void run() {
						try {
							listener.playerUpdate(status, position);
						} catch (Exception e) {
							log.log("Exception caught notifying listener of status ", String
									.valueOf(status), ": ", e.getClass()
									.getName());
						}
					}
				});
			} else {
				try {
					listener.playerUpdate(status, position);
				} catch (Exception e) {
					log.log("Exception caught notifying listener of status ", String
							.valueOf(status), ": ", e.getClass().getName());
				}
			}
		}
	}

	public Log getLog() {
		return log;
	}

	/**
	 * Queues a resume only when an interruption armed needResume, no call is active, the pause is
	 * shorter than the auto-stop time and auto-resume is on; needResume is cleared only when that
	 * resume is queued.
	 */
	public void pauseReasonEnded() {
		if (needResume) {
			if (!service.getCentralizedListener().onCall()) {
				if (getPausedTime() < service.getSettings().getAutoStopTime()) {
					if (service.getSettings().getAutoResume()) {
						needResume = false;
						resume("Pause reason ended");
					}
				}
			}
		}
	}

	/**
	 * Milliseconds since the last switch to stopped, or 0 while playing or before any stop.
	 */
	private long getPausedTime() {
		return pauseTime == 0 ? 0 : (System.currentTimeMillis() - pauseTime);
	}

	/**
	 * For an Episode, doDelete runs before advancing; both paths advance with forceRequeue.
	 */
	public void playNextDelete() {
		Playable p = whatsPlaying();
		if (p instanceof Episode) {
			Episode e = (Episode) p;
			e.doDelete(false, true);
			playNext(true);
		} else {
			playNext(true);
		}
	}

	/**
	 * Replays the same playable after a one-second pause, and playPlayable opens it from its
	 * stored listened position; does nothing without a player.
	 */
	protected void restartPlayback() {
		if (havePlayer()) {
			Playable e = whatsPlaying();
			closeCurrent("restartPlayback called");
			try {
				Thread.sleep(1000);
			} catch (Exception e1) {
			}
			if (e != null) {
				playPlayable(e);
			}
		}
	}

	/**
	 * supressErrors is true only while startPlayer runs, and any exception leads to one
	 * restartPlayback instead of propagating.
	 */
	protected void doubleStart(boolean unpause) {
		try {
			supressErrors = true;
			startPlayer(unpause);
			supressErrors = false;
		} catch (Exception e) {
			supressErrors = false;
			restartPlayback();
		}
		supressErrors = false;
	}

	/**
	 * Status 4 carries currentDuration and is sent only when it changed since the last send.
	 */
	protected void notifyDuration() {
		if (sentDuration != currentDuration) {
			notifyListener(currentListener,
					4, currentDuration);
			sentDuration = currentDuration;
		}
	}

	/**
	 * sleepTime travels in Action.position and is slept by run() before toggling.
	 */
	void togglePause(long sleepTime, boolean force) {
		actionQueue.push(new Action(force ? ACTION_TOGGLE_PAUSE_FORCE
				: ACTION_TOGGLE_PAUSE, null, null, sleepTime));
		synchronized (notifyObj) {
			notifyObj.notify();
		}
	}

	protected abstract int getActualVolume(int level);

	private Object[] volumeListeners;

	public abstract boolean setPlaybackSpeed(int speed);
	
	public abstract boolean currentIsVideo();
	
	public abstract MyMenuItem getPlaybackSpeedMenuItem(
			final Playable playable, Context context,
			final PodcatcherService service);

	protected abstract void setActualVolume(int tVol);

	/**
	 * A new listener is called at once with the current actual volume.
	 */
	public void addVolumeListener(VolumeListener l) {
		volumeListeners = ListenerUtilities.addListener(volumeListeners, l);
		l.volumeChanged(getActualVolume(service.getSettings().getVolumeLevel()));
	}

	public void removeVolumeListener(VolumeListener l) {
		volumeListeners = ListenerUtilities
				.removeListener(volumeListeners, l);
	}

	protected void notifyVolumeChange(int target) {
		// The field is read once, so the loop works on one array even if the field is replaced
		// meanwhile.
		Object[] listeners = volumeListeners;
		int sz = listeners == null ? 0 : listeners.length;
		for (int i = 0; i < sz; i++) {
			((VolumeListener) listeners[i]).volumeChanged(target);
		}
	}
	
	
	
	/**
	 * Carries the previous and next playable to a TrackChangeListener; next is null when playNext
	 * found nothing ready, and prev is null when nothing was playing.
	 */
	protected static class TrackChangedGun implements WeakListenerUtilities.WeakListenerEventGun {

		private Playable prev;
		private Playable next;
		
		public TrackChangedGun(Playable prev, Playable next) {
			this.prev = prev;
			this.next = next;
		}
		
		public void fireEvent(Object listenerObject) {
			((TrackChangeListener)listenerObject).trackChanged(prev, next);
			
		}
		
		
	}
	
	
	
}
