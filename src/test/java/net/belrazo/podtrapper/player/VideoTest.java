package net.belrazo.podtrapper.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.screens.Play;

import org.junit.Test;

public class VideoTest extends ProgramTest {
	@Test
	public void videoFileOpensVideoScreenAndPlaysOnItsView() throws Exception {
		PodcatcherService service = Play.start();
		Play.menu(Play.screen(service, "clip.mp4", 120), "Play (Space)");
		Intent[] started = new Intent[1];
		Host.waitFor("video screen started", () -> (started[0] = shadowOf(service).getNextStartedActivity()) != null);
		assertEquals(VideoScreen.class.getName(), started[0].getComponent().getClassName());
		VideoScreen video = Host.open(VideoScreen.class, started[0]);
		Play.playing(service);
		assertNotNull(video.mVideoView.mPlayer);
		assertTrue(video.mVideoView.mPlayer.isPlaying() && video.mVideoView.isPlaying());
	}
}
