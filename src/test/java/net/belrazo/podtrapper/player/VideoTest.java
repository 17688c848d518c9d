package net.belrazo.podtrapper.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;

import org.junit.Test;

public class VideoTest extends ProgramTest {
	@Test
	public void videoFileOpensVideoScreenAndPlaysOnItsView() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		Ui.menu(Media.fileScreen(service, "clip.mp4", 120), "Play (Space)");
		VideoScreen video = Ui.next(service, VideoScreen.class).get();
		Media.playing(service);
		assertNotNull(video.mVideoView.mPlayer);
		assertTrue(video.mVideoView.mPlayer.isPlaying());
	}
}
