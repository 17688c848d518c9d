/*
 * Checks that playing an .mp4 file from a media file screen opens VideoScreen, that the player
 * inside its video view is the one playing, and that the media controller both shows and moves the
 * shared position. Moving the clock advances playback, so each check waits for the expected
 * listened value before it reads the controller.
 */
package net.belrazo.podtrapper.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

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
		// The VideoScreen comes from the activity started after the service is told to play, not
		// from one the test opened itself.
		VideoScreen video = Ui.next(service, VideoScreen.class).get();
		PlayerManagerOS pm = Media.playing(service);
		assertNotNull(video.mVideoView.mPlayer);
		assertTrue(video.mVideoView.mPlayer.isPlaying());

		// At 0:40 of 2:00 the controller shows both times, and its forward button (15 s) lands at 0:55.
		Host.advanceClock(40);
		// The clock was moved by 40 seconds, so the wait ends once the listened value catches up
		// to 40 of the 120-second clip.
		Host.waitFor("0:40", () -> pm.whatsPlaying().getListened() == 40);
		video.mController.show();
		assertEquals("00:40", ((TextView) controllerView(video, "time_current")).getText().toString());
		assertEquals("02:00", ((TextView) controllerView(video, "time")).getText().toString());
		controllerView(video, "ffwd").performClick();
		Host.waitFor("0:55", () -> pm.whatsPlaying().getListened() == 55);
	}

	private static View controllerView(VideoScreen video, String name) {
		// The controller's widgets carry framework ids, so each name is resolved at run time as an
		// "id" in the "android" package, for example "ffwd" to the fast-forward button.
		return video.mController.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}
}
