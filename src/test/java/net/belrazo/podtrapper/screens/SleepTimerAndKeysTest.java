/*
 * Drives screens and the running service through the shared Host, Media and Ui helpers. It checks
 * that a seek shortcut chosen on the keyboard settings screen moves playback on a file screen,
 * while volume keys are left unhandled. It also checks that a sleep timer started from the main
 * settings screen can be cancelled, pauses playback when it runs out, and with the
 * stop-before-next-episode setting closes the player once the item ends. All key input goes
 * through press, which bumps the shared static clock so that every event gets a later time.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.settings.KeyboardSettingsScreen;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.screens.settings.PlaybackSettingsScreen;

import org.junit.Test;

public class SleepTimerAndKeysTest extends ProgramTest {
	/**
	 * Never reset, so event times keep rising across every test run in the same class load.
	 */
	static long time = 1000;

	/** Presses the key on the screen, as Android hands it a key no view took. */
	static boolean press(AndroidScreen screen, int code) {
		// Each press moves the clock 1000 ms ahead, so the first press gets a down event at 2000
		// and an up event whose event time is 2050.
		time += 1000;
		// Only the down result is returned, and false means the screen left the key unconsumed.
		boolean down = screen.onKeyDown(code, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
		screen.onKeyUp(code, new KeyEvent(time, time + 50, KeyEvent.ACTION_UP, code, 0));
		// Gives the host 100 ms of idle time so the caller's checks see the key's effects.
		Host.idle(100);
		return down;
	}

	@Test
	public void shortcutSetOnKeyboardSettingsActsOnThePlaybackScreenAndVolumeKeysAreLeftToTheMusicStream() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		KeyboardSettingsScreen keys = Ui.open(KeyboardSettingsScreen.class, KeyboardSettingsScreen.createIntent(service)).get();
		// "2min" is the step that KEYCODE_O is later expected to produce, taking playback from 0
		// to 120.
		Ui.choose(keys, "Fast Forward a Little: ", "2min");
		// Saved before the file screen opens, so the key handling sees the new step.
		keys.save();
		MediaFileScreen screen = Media.fileScreen(service, "song.mp3", 600);
		// Space is pressed first so that there is playback for Media.playing to return.
		press(screen, KeyEvent.KEYCODE_SPACE);
		PlayerManagerOS pm = Media.playing(service);
		press(screen, KeyEvent.KEYCODE_O);
		Host.waitFor("2 min on", () -> pm.getPosition() == 120);

		// Read before the volume presses so that the check below can show the app's own volume
		// setting did not move.
		int level = service.getSettings().getVolumeLevel();
		// KeyManager leaves the volume keys to Android, which turns the screen's music stream.
		assertFalse(press(screen, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(press(screen, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
		assertEquals(level, service.getSettings().getVolumeLevel());
		// An unchanged position shows the volume keys did not act as seek shortcuts either.
		assertEquals(120, pm.getPosition());
	}

	@Test
	public void sleepTimerFromSettingsPausesPlaybackWhenItRunsOutAndCancelStopsIt() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		Media.fileScreen(service, "song.mp3", 3600).getPlayable().playOrPause("test");
		PlayerManagerOS pm = Media.playing(service);

		Ui.click(Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)).get(), "Start Sleep Timer");
		Ui.answer("How long of a sleep timer?", "15 Minutes");
		assertTrue(service.isSleepTimerRunning());
		// The remaining time is in milliseconds: it must lie between 840000 and 900000, which
		// allows for the time passed since the timer started.
		assertTrue(pm.getSleepTimerRemaining() > 14 * 60000 && pm.getSleepTimerRemaining() <= 15 * 60000);
		Ui.click(Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)).get(), "Cancel Sleep Timer");
		Ui.answer("Cancel sleep timer?", "Yes");
		assertFalse(service.isSleepTimerRunning());
		// Playback still running 1.5 s after the cancel shows the cancel did not pause it.
		Host.idle(1500);
		assertTrue(pm.isPlaying());

		service.startSleepTimer(1000); // what the choice handler calls, with a shorter time
		// The test requires this dialog before it checks that the player stopped.
		Ui.dialog("Paused by sleep timer");
		assertFalse(pm.isPlaying());
		assertFalse(service.isSleepTimerRunning());
	}

	@Test
	public void withStopBeforeNextEpisodeARunningTimerEndsPlaybackAtTheEndOfTheItem() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		MediaFile a = service.getMediaFile(Media.file(service, "a.mp3", 60));
		MediaFile b = service.getMediaFile(Media.file(service, "b.mp3", 60));
		// a is queued before b, so b would follow when a ends unless the timer setting stops
		// playback.
		service.getPodcastManager().getActivePlaylist().enqueue(new Vector(Arrays.asList(a, b)));
		PlaybackSettingsScreen playback = Ui.open(PlaybackSettingsScreen.class, PlaybackSettingsScreen.createIntent(service)).get();
		Ui.choose(playback, "Stop sleep timer before next episode: ", "Yes");
		playback.save();
		Ui.click(Ui.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)).get(), "Start Sleep Timer");
		Ui.answer("How long of a sleep timer?", "15 Minutes");
		a.playOrPause("test");
		PlayerManagerOS pm = Media.playing(service);
		// The clock moves by 60, the length a.mp3 was made with, so a reaches its end long before
		// the 15-minute timer would run out.
		Host.advanceClock(60);
		Host.waitFor("closed", () -> pm.whatsPlaying() == null);
		// The second idle and re-check ensure that b was not started shortly after a closed.
		Host.idle(1000);
		assertNull(pm.whatsPlaying());
	}
}
