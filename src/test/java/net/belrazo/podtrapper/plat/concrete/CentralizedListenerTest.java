/*
 * Sends events into the running service and checks how the player reacts. Media buttons go both to
 * the registered component and as ordered system broadcasts. Clock ticks go to DeviceUtil
 * listeners, and unplugging, call state and audio focus arrive through Robolectric shadows. Most
 * tests begin with playing, which sets service and pm; button and position act on those fields.
 * Reactions are asynchronous, so checks wait with Host.waitFor, or idle a fixed time when they
 * assert that nothing changed.
 */
package net.belrazo.podtrapper.plat.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.settings.PlaybackSettingsScreen;
import net.belrazo.util.DeviceUtil;

import org.junit.Test;

/**
 * Broadcasts into the running service's receivers: media buttons (to the registered component and
 * as the system sends them), widget buttons, the clock tick, unplugging, calls and audio focus.
 */
public class CentralizedListenerTest extends ProgramTest {
	private PodcatcherService service;
	private PlayerManagerOS pm;
	/**
	 * Event time for button; it rises by 1000 on each press, so every key event carries a
	 * distinct, later time.
	 */
	private long time = 1000;

	/** Starts the service and plays a file 100 s in. */
	private void playing() throws Exception {
		service = Host.startServiceWithFreeSpace();
		pm = Media.playUnderWay(service);
	}

	/** A media button as the system sends it: an ordered broadcast of the key's down event. */
	private void button(int code) {
		time += 1000;
		service.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0)), null);
		// A fixed idle gives the ordered broadcast time to pass through the receivers before the
		// caller checks the player.
		Host.idle(300);
	}

	private void position(int seconds) {
		// Waits for the exact whole second a seek should reach.
		Host.waitFor("at " + seconds, () -> pm.getPosition() == seconds);
	}

	@Test
	public void mediaButtonToTheRegisteredComponentPausesPlayback() throws Exception {
		playing();
		// The responder component is a private field of PlayerManagerOS, so it is read by
		// reflection.
		Field f = PlayerManagerOS.class.getDeclaredField("mRemoteControlResponder");
		f.setAccessible(true);
		ComponentName component = (ComponentName) f.get(pm);
		// The component is a receiver the manifest declares.
		service.getPackageManager().getReceiverInfo(component, 0);

		long now = SystemClock.uptimeMillis() + 1000;
		service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(component)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
		Host.waitFor("pause by media button", () -> !pm.isPlaying());
	}

	@Test
	public void mediaButtonsSeekAndPlayPause() throws Exception {
		// Playback starts 100 s into a 600 s file, so the seeks below go 100, then 130, then 145
		// (600 / 40 = 15), then 115, then 110.
		playing();
		button(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); // 30 s
		position(130);
		button(KeyEvent.KEYCODE_MEDIA_NEXT); // 1/40 of 600 s
		position(145);
		button(KeyEvent.KEYCODE_MEDIA_PREVIOUS); // 30 s
		position(115);
		button(KeyEvent.KEYCODE_MEDIA_REWIND); // 5 s
		position(110);
		// Play/pause toggles: the first press pauses and the second resumes.
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Host.waitFor("paused", () -> !pm.isPlaying());
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Host.waitFor("playing again", () -> pm.isPlaying());
	}

	@Test
	public void mediaButtonsAreLeftAloneWithNothingLoadedAndPlayPauseWaitsOutACall() throws Exception {
		service = Host.startServiceWithFreeSpace();
		pm = service.getPlayerManager();
		// With nothing loaded, the press must not start anything, so whatsPlaying stays null.
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertNull(pm.whatsPlaying());
		Media.fileScreen(service, "song.mp3", 600).getPlayable().playOrPause("test");
		Media.playing(service);
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Going off-hook pauses playback through the call listener.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "555");
		Host.waitFor("paused by a call", () -> !pm.isPlaying());
		// A play/pause press during the call does not resume; after a second of idling the player
		// is still paused.
		button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Host.idle(1000);
		assertFalse(pm.isPlaying());
	}

	@Test
	public void timeTickReachesClockListenersUntilRemoved() {
		service = Host.startService();
		AtomicInteger updates = new AtomicInteger();
		// The listener counts its calls. Adding it calls it once straight away, so one tick brings
		// the count to 2.
		DeviceUtil.RealTimeClockListener clock = updates::incrementAndGet;
		DeviceUtil.addRealTimeClockListener(clock); // called once at once
		service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Host.waitFor("clock update", () -> updates.get() == 2);
		DeviceUtil.removeRealTimeClockListener(clock);
		service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// A fixed idle is used because nothing should arrive to wait for; the count must stay at
		// 2.
		Host.idle(300);
		assertEquals(2, updates.get());
	}

	@Test
	public void unpluggingACallAndLosingAudioFocusPauseAndTheEndOfACallResumesAsSettingsSay() throws Exception {
		playing();
		// The becoming-noisy broadcast is the one Android sends when audio output is unplugged.
		service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.waitFor("paused by unplugging", () -> !pm.isPlaying());
		// Playback is resumed before each step so the next event has something to pause.
		pm.togglePause("test", true);
		Host.waitFor("playing", () -> pm.isPlaying());

		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		Host.waitFor("paused by a call", () -> !pm.isPlaying());
		// With the default settings, returning to idle resumes playback.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.waitFor("resumed after the call", () -> pm.isPlaying());
		PlaybackSettingsScreen settings = Ui.open(PlaybackSettingsScreen.class, PlaybackSettingsScreen.createIntent(service)).get();
		// With auto resume set to No, the end of the next call leaves playback paused.
		Ui.choose(settings, "Auto Resume when Interrupted: ", "No");
		settings.save();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "555");
		Host.waitFor("paused by a call", () -> !pm.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Idling 1.5 s gives any resume time to happen before the test asserts that none did.
		Host.idle(1500);
		assertFalse(pm.isPlaying());

		pm.togglePause("test", true);
		Host.waitFor("playing", () -> pm.isPlaying());
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// The shadow AudioManager keeps the last focus request, so the player's own listener is
		// called directly with a permanent loss.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Host.waitFor("paused by focus loss", () -> !pm.isPlaying());
	}

	@Test
	public void playbackSettingsIgnoreFocusLossAndRewindWhenResumingAfterACall() throws Exception {
		playing();
		PlaybackSettingsScreen settings = Ui.open(PlaybackSettingsScreen.class, PlaybackSettingsScreen.createIntent(service)).get();
		// With brief interruptions ignored, a transient focus loss keeps playback going, while a
		// call still pauses it.
		Ui.choose(settings, "Ignore brief interruptions: ", "Yes");
		// A 10 s rewind on unpausing turns the 100 s position into 90 once the call ends.
		Ui.choose(settings, "Rewind After Unpausing: ", "10 sec");
		settings.save();
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Host.idle(1000);
		assertTrue(pm.isPlaying());
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		Host.waitFor("paused by a call", () -> !pm.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.waitFor("resumed 10 s back", () -> pm.isPlaying() && pm.getPosition() == 90);
	}
}
