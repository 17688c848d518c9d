package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.settings.MainSettingsScreen;
import net.belrazo.podtrapper.screens.settings.PlaybackSettingsScreen;

import org.junit.Test;

public class SleepTimerTest extends ProgramTest {
	@Test
	public void sleepTimerFromSettingsPausesPlaybackWhenItRunsOutAndCancelStopsIt() throws Exception {
		PodcatcherService service = Play.start();
		Play.screen(service, "song.mp3", 3600).getPlayable().playOrPause("test");
		PlayerManagerOS pm = Play.playing(service);

		Play.click(Host.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)), "Start Sleep Timer");
		Play.click("How long of a sleep timer?", "15 Minutes");
		assertTrue(service.isSleepTimerRunning());
		assertTrue(pm.getSleepTimerRemaining() > 14 * 60000 && pm.getSleepTimerRemaining() <= 15 * 60000);
		Play.click(Host.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)), "Cancel Sleep Timer");
		Play.click("Cancel sleep timer?", "Yes");
		assertFalse(service.isSleepTimerRunning());
		Host.idle(1500);
		assertTrue(pm.isPlaying());

		service.startSleepTimer(1000); // what the choice handler calls, with a shorter time
		Play.dialog("Paused by sleep timer");
		assertFalse(pm.isPlaying());
		assertFalse(service.isSleepTimerRunning());
	}

	@Test
	public void withStopBeforeNextEpisodeARunningTimerEndsPlaybackAtTheEndOfTheItem() throws Exception {
		PodcatcherService service = Play.start();
		MediaFile a = service.getMediaFile(Play.file(service, "a.mp3", 60));
		MediaFile b = service.getMediaFile(Play.file(service, "b.mp3", 60));
		service.getPodcastManager().getActivePlaylist().enqueue(new Vector(Arrays.asList(a, b)));
		PlaybackSettingsScreen playback = Host.open(PlaybackSettingsScreen.class, PlaybackSettingsScreen.createIntent(service));
		Play.choose(playback, "Stop sleep timer before next episode: ", "Yes");
		playback.save();
		Play.click(Host.open(MainSettingsScreen.class, MainSettingsScreen.createIntent(service)), "Start Sleep Timer");
		Play.click("How long of a sleep timer?", "15 Minutes");
		a.playOrPause("test");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(60);
		Host.waitFor("closed", () -> pm.whatsPlaying() == null);
		Host.idle(1000);
		assertNull(pm.whatsPlaying());
	}
}
