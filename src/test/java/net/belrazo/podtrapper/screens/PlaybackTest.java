/*
 * Covers playback from file and episode screens, with each seek step checked as an exact position.
 * The file test plays 600 seconds, pauses, seeks in four ways, then restarts the service to check
 * the saved place, the row text and playing through to the end. Further tests cover an episode's
 * saved place across a restart, the playback-speed item with and without the helper package
 * installed, the notification path back to the playing file, and the newest-first order of
 * Recently Played.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;

import org.junit.Test;

public class PlaybackTest extends ProgramTest {
	@Test
	public void localFileFromFolderScreenPlaysPausesSeeksAndKeepsItsPlaceOverARestart() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		String path = Media.file(service, "song.mp3", 600);
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		FolderScreen root = Ui.openRow(main, "Browse Other Files...", FolderScreen.class).get();
		// Under the test storage setup, the file sits in "external-cache" then "podtrapper".
		FolderScreen external = Ui.openRow(root, "external-cache", FolderScreen.class).get();
		FolderScreen storage = Ui.openRow(external, "podtrapper", FolderScreen.class).get();
		MediaFileScreen screen = Ui.openRow(storage, "song.mp3", MediaFileScreen.class).get();
		Playable f = screen.getPlayable();
		Ui.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Media.playing(service);
		Host.advanceClock(40);
		Host.waitFor("position", () -> f.getListened() == 40);
		Ui.menu(screen, "Pause (Space)");
		Host.waitFor("paused", () -> !pm.isPlaying());
		// The clock moves 20 seconds while paused; the position must still read 40 when play
		// resumes.
		Host.advanceClock(20);
		Ui.menu(screen, "Play (Space)");
		Media.playing(service);
		assertEquals(40, pm.getPosition());
		screen.doSeek(MenuParentScreen.FF_LITTLE); // 30 s
		// The little fast-forward adds 30 seconds, so 40 becomes 70.
		Host.waitFor("ff 30", () -> pm.getPosition() == 70);
		screen.doSeek(MenuParentScreen.FF_LOTS); // 1/40 of 600 s
		// The large fast-forward adds 600 / 40 = 15 seconds, so 70 becomes 85.
		Host.waitFor("ff 15", () -> pm.getPosition() == 85);
		screen.doSeek(MenuParentScreen.RW_LITTLE); // 5 s
		// The little rewind takes off 5 seconds, so 85 becomes 80.
		Host.waitFor("rw 5", () -> pm.getPosition() == 80);
		Ui.menu(screen, "Pause (Space)");
		// Pausing stores the listened value, which the restart below reads back.
		Host.waitFor("saved", () -> !pm.isPlaying() && f.getListened() == 80);

		Host.stopService();
		service = Host.startServiceWithFreeSpace();
		// The new service needs the file registered as playable again, with the same 600-second
		// length.
		Media.playable(path, 600);
		MediaFileScreen again = Ui.open(MediaFileScreen.class, MediaFileScreen.createIntent(service, service.getMediaFile(path))).get();
		EnhancedProgressItem row = (EnhancedProgressItem) again.itemWrapper.getEnhancedItem();
		// At 80 of 600 seconds, the row shows 1:20 elapsed and 8:40 left of 10:00. Its value is
		// 13, from 80 * 100 / 600 = 13.3 truncated.
		assertEquals("1:20 8:40/10:00 13", row.getLeftText() + " " + row.getRightText() + " " + row.getValue());
		Ui.menu(again, "Play (Space)");
		PlayerManagerOS pm2 = Media.playing(service);
		assertEquals(80, pm2.getPosition());
		again.doSeek(MenuParentScreen.FF_END);
		// Seeking to the end lands one second short, at 599 of 600.
		Host.waitFor("at the end", () -> pm2.getPosition() == 599 && again.getPlayable().getListened() == 599);
		Host.advanceClock(2);
		// Two more seconds run past the end, which closes the file and marks it finished.
		Host.waitFor("closed at the end", () -> pm2.whatsPlaying() == null);
		assertTrue(again.getPlayable().isFinishedListening());
	}

	@Test
	public void downloadedEpisodeFromEpisodeScreenPlaysAndShowsWhereItWasAfterARestart() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		Episode e = Media.downloadedEpisode(service);
		Media.playable(e.getFilename(), 300);
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class)).get();
		EpisodeScreen screen = Ui.openRow(Ui.openRow(main, "Show", PodcastScreen.class).get(), "Ep1", EpisodeScreen.class).get();
		Ui.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Media.playing(service);
		Host.advanceClock(60);
		screen.doSeek(MenuParentScreen.RW_LOTS); // 30 s
		// After 60 seconds of play, the large rewind of 30 seconds leaves 30.
		Host.waitFor("rw 30", () -> pm.getPosition() == 30);
		Ui.menu(screen, "Pause (Space)");
		Host.waitFor("saved", () -> !pm.isPlaying() && e.getListened() == 30);

		Host.stopService();
		service = Host.startServiceWithFreeSpace();
		Episode again = service.getPodcastManager().findEpisode(e.getId());
		Media.playable(again.getFilename(), 300);
		EpisodeScreen shown = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, again)).get();
		// The saved 30 of 300 seconds shows as 10% with the time 0:30.
		Host.waitFor("listened shown", () -> Ui.text(shown).contains("Listened: 10% Listened (0:30)"));
		Ui.menu(shown, "Play (Space)");
		assertEquals(30, Media.playing(service).getPosition());
	}

	@Test
	public void speedItemWithoutTheSpeedPlayerOffersItsMarketPage() throws Exception {
		MediaFileScreen screen = Media.fileScreen(Host.startServiceWithFreeSpace(), "talk.mp3", 60);
		Ui.menu(screen, "Set Playback Speed");
		Ui.answer("Playback speed requires a 3rd party app", "Yes");
		// Accepting the prompt starts a view intent for the missing package's store details page.
		Intent market = Ui.started(screen);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.aocate.presto", market.getAction() + " " + market.getDataString());
	}

	@Test
	public void speedItemWithTheSpeedPlayerAsksTheSpeedForMp3AndSaysNoForOtherTypes() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		PackageInfo app = new PackageInfo();
		app.packageName = "com.aocate.presto";
		// Installs the package into the shadow package manager, so the speed item finds it
		// present.
		shadowOf(service.getPackageManager()).installPackage(app);
		Ui.menu(Media.fileScreen(service, "talk.wav", 60), "Set Playback Speed");
		// The wav file is refused with a message. Only the mp3 gets the speed question, and its
		// "150%" answer is stored as 150.
		Ui.dialog("Adjustable playback speed is only available for mp3 and ogg files.");
		Ui.menu(Media.fileScreen(service, "talk.mp3", 60), "Set Playback Speed");
		Ui.answer("What speed would you like to play?", "150%");
		assertEquals(150, service.getSettings().getPlaybackSpeed());
	}

	@Test
	public void notificationWhilePlayingOpensTheMainScreenWhichOpensThePlaybackScreen() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		Playable f = Media.fileScreen(service, "song.mp3", 600).getPlayable();
		f.playOrPause("test");
		Host.waitFor("notification", () -> shadowOf(service).getLastForegroundNotification() != null);
		// The notification's content intent is unwrapped to the Intent it was built from.
		Intent tapped = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(PodcatcherMainScreen.SOURCE_FOREGROUND_SERVICE_NOTIFICATION,
				tapped.getIntExtra(PodcatcherMainScreen.EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE, -1));
		// Opening the main screen with that intent goes on to open the MediaFileScreen of the file
		// that is playing.
		MediaFileScreen screen = Ui.next(Ui.open(PodcatcherMainScreenOS.class, tapped).get(), MediaFileScreen.class).get();
		assertEquals(f, screen.getPlayable());
	}

	@Test
	public void recentlyPlayedScreenListsWhatWasPlayedNewestFirst() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			service.getPlayerManager().play(service.getMediaFile(Media.file(service, name, 60)));
			// Each file must be the one playing before the next starts, so the recently-played
			// order follows a, b, c.
			Host.waitFor(name, () -> service.getPlayerManager().whatsPlaying() != null
					&& service.getPlayerManager().whatsPlaying().getTitle().equals(name));
		}
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class,
				PodcatcherMainScreen.createIntent(service, PodcatcherMainScreen.SOURCE_SELF)).get();
		RecentlyPlayedScreen recent = Ui.openRow(main, "Recently Played", RecentlyPlayedScreen.class).get();
		Host.waitFor("three rows", () -> recent.getCount() == 3);
		// Rows are listed newest first, the reverse of the play order.
		assertEquals("c.mp3 b.mp3 a.mp3", recent.elementAt(0).getTitle() + " " + recent.elementAt(1).getTitle() + " "
				+ recent.elementAt(2).getTitle());
	}
}
