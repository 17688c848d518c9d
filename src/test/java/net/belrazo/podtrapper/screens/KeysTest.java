package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;
import android.view.KeyEvent;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.settings.KeyboardSettingsScreen;

import org.junit.Test;

public class KeysTest extends ProgramTest {
	static long time = 1000;

	/** Presses the key on the screen, as Android hands it a key no view took. */
	static boolean press(AndroidScreen screen, int code) {
		time += 1000;
		boolean down = screen.onKeyDown(code, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
		screen.onKeyUp(code, new KeyEvent(time, time + 50, KeyEvent.ACTION_UP, code, 0));
		Host.idle(100);
		return down;
	}

	@Test
	public void shortcutSetOnKeyboardSettingsActsOnThePlaybackScreenAndVolumeKeysAreLeftToTheMusicStream() throws Exception {
		PodcatcherService service = Play.start();
		KeyboardSettingsScreen keys = Host.open(KeyboardSettingsScreen.class, KeyboardSettingsScreen.createIntent(service));
		Play.choose(keys, "Fast Forward a Little: ", "2min");
		keys.save();
		MediaFileScreen screen = Play.screen(service, "song.mp3", 600);
		press(screen, KeyEvent.KEYCODE_SPACE);
		PlayerManagerOS pm = Play.playing(service);
		press(screen, KeyEvent.KEYCODE_O);
		Host.waitFor("2 min on", () -> pm.getPosition() == 120);

		int level = service.getSettings().getVolumeLevel();
		// KeyManager leaves the volume keys to Android, which turns the screen's music stream.
		assertFalse(press(screen, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(press(screen, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
		assertEquals(level, service.getSettings().getVolumeLevel());
		assertEquals(120, pm.getPosition());
	}
}
