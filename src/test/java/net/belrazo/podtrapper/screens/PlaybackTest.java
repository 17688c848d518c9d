package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;

import org.junit.Test;

public class PlaybackTest extends ProgramTest {
	@Test
	public void localFileFromFolderScreenPlaysPausesSeeksAndKeepsItsPlaceOverARestart() throws Exception {
		PodcatcherService service = Play.start();
		String path = Play.file(service, "song.mp3", 600);
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		FolderScreen root = Play.open(main, "Browse Other Files...", FolderScreen.class);
		FolderScreen storage = Play.open(Play.open(root, "external-cache", FolderScreen.class), "podtrapper", FolderScreen.class);
		MediaFileScreen screen = Play.open(storage, "song.mp3", MediaFileScreen.class);
		Playable f = screen.getPlayable();
		Play.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(40);
		Host.waitFor("position", () -> f.getListened() == 40);
		Play.menu(screen, "Pause (Space)");
		Host.waitFor("paused", () -> !pm.isPlaying());
		Play.advance(20);
		Play.menu(screen, "Play (Space)");
		Play.playing(service);
		assertEquals(40, pm.getPosition());
		screen.doSeek(MenuParentScreen.FF_LITTLE); // 30 s
		Host.waitFor("ff 30", () -> pm.getPosition() == 70);
		screen.doSeek(MenuParentScreen.FF_LOTS); // 1/40 of 600 s
		Host.waitFor("ff 15", () -> pm.getPosition() == 85);
		screen.doSeek(MenuParentScreen.RW_LITTLE); // 5 s
		Host.waitFor("rw 5", () -> pm.getPosition() == 80);
		Play.menu(screen, "Pause (Space)");
		Host.waitFor("saved", () -> !pm.isPlaying() && f.getListened() == 80);

		Host.stopService();
		service = Play.start();
		Play.playable(path, 600);
		MediaFileScreen again = Host.open(MediaFileScreen.class, MediaFileScreen.createIntent(service, service.getMediaFile(path)));
		EnhancedProgressItem row = (EnhancedProgressItem) again.itemWrapper.getEnhancedItem();
		assertEquals("1:20 8:40/10:00 13", row.getLeftText() + " " + row.getRightText() + " " + row.getValue());
		Play.menu(again, "Play (Space)");
		PlayerManagerOS pm2 = Play.playing(service);
		assertEquals(80, pm2.getPosition());
		again.doSeek(MenuParentScreen.FF_END);
		Host.waitFor("at the end", () -> pm2.getPosition() == 599 && again.getPlayable().getListened() == 599);
		Play.advance(2);
		Host.waitFor("closed at the end", () -> pm2.whatsPlaying() == null);
		assertTrue(again.getPlayable().isFinishedListening());
	}

	@Test
	public void downloadedEpisodeFromEpisodeScreenPlaysAndShowsWhereItWasAfterARestart() {
		PodcatcherService service = Play.start();
		Episode e = Play.episode(service, 300);
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		EpisodeScreen screen = Play.open(Play.open(main, "Show", PodcastScreen.class), "Ep1", EpisodeScreen.class);
		Play.menu(screen, "Play (Space)");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(60);
		screen.doSeek(MenuParentScreen.RW_LOTS); // 30 s
		Host.waitFor("rw 30", () -> pm.getPosition() == 30);
		Play.menu(screen, "Pause (Space)");
		Host.waitFor("saved", () -> !pm.isPlaying() && e.getListened() == 30);

		Host.stopService();
		service = Play.start();
		Episode again = service.getPodcastManager().findEpisode(e.getId());
		Play.playable(again.getFilename(), 300);
		EpisodeScreen shown = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, again));
		Host.waitFor("listened shown", () -> Play.text(shown).contains("Listened: 10% Listened (0:30)"));
		Play.menu(shown, "Play (Space)");
		assertEquals(30, Play.playing(service).getPosition());
	}

	@Test
	public void speedItemWithoutTheSpeedPlayerOffersItsMarketPage() throws Exception {
		MediaFileScreen screen = Play.screen(Play.start(), "talk.mp3", 60);
		Play.menu(screen, "Set Playback Speed");
		Play.click("Playback speed requires a 3rd party app", "Yes");
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.aocate.presto", market.getAction() + " " + market.getDataString());
	}

	@Test
	public void speedItemWithTheSpeedPlayerAsksTheSpeedForMp3AndSaysNoForOtherTypes() throws Exception {
		PodcatcherService service = Play.start();
		PackageInfo app = new PackageInfo();
		app.packageName = "com.aocate.presto";
		shadowOf(service.getPackageManager()).installPackage(app);
		Play.menu(Play.screen(service, "talk.wav", 60), "Set Playback Speed");
		Play.dialog("Adjustable playback speed is only available for mp3 and ogg files.");
		Play.menu(Play.screen(service, "talk.mp3", 60), "Set Playback Speed");
		Play.click("What speed would you like to play?", "150%");
		assertEquals(150, service.getSettings().getPlaybackSpeed());
	}

	@Test
	public void notificationWhilePlayingOpensTheMainScreenWhichOpensThePlaybackScreen() throws Exception {
		PodcatcherService service = Play.start();
		Playable f = Play.screen(service, "song.mp3", 600).getPlayable();
		f.playOrPause("test");
		Host.waitFor("notification", () -> shadowOf(service).getLastForegroundNotification() != null);
		Intent tapped = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(PodcatcherMainScreen.SOURCE_FOREGROUND_SERVICE_NOTIFICATION,
				tapped.getIntExtra(PodcatcherMainScreen.EXTRA_PODTRAPPER_MAIN_SCREEN_SOURCE, -1));
		MediaFileScreen screen = Play.next(Host.open(PodcatcherMainScreenOS.class, tapped), MediaFileScreen.class);
		assertEquals(f, screen.getPlayable());
	}

	@Test
	public void recentlyPlayedScreenListsWhatWasPlayedNewestFirst() throws Exception {
		PodcatcherService service = Play.start();
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			service.getPlayerManager().play(service.getMediaFile(Play.file(service, name, 60)));
			Host.waitFor(name, () -> service.getPlayerManager().whatsPlaying() != null
					&& service.getPlayerManager().whatsPlaying().getTitle().equals(name));
		}
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class,
				PodcatcherMainScreen.createIntent(service, PodcatcherMainScreen.SOURCE_SELF));
		RecentlyPlayedScreen recent = Play.open(main, "Recently Played", RecentlyPlayedScreen.class);
		Host.waitFor("three rows", () -> recent.getCount() == 3);
		assertEquals("c.mp3 b.mp3 a.mp3", recent.elementAt(0).getTitle() + " " + recent.elementAt(1).getTitle() + " "
				+ recent.elementAt(2).getTitle());
	}
}
