package net.belrazo.podtrapper.plat.concrete;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrazo.podtrapper.R;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.widgets.PodTrapperWidgetProviderLarge;
import net.belrazo.util.DeviceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Broadcasts into the running service: media-button receiver, widget buttons, clock tick. */
public class CentralizedListenerTest extends ProgramTest {

	/** Plays a 10-minute local mp3 through the player manager and waits until it plays. */
	private static PlayerManager playFile(PodcatcherService service) throws Exception {
		File f = new File(service.getPodcastManager().getStorageFilename("buttons.mp3"));
		new FileOutputStream(f).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.fromFile(f)),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		PlayerManager player = service.getPlayerManager();
		player.play(new MediaFile(service, f.getAbsolutePath()));
		Host.waitFor("playback", player::isPlaying);
		return player;
	}

	@Test
	public void mediaButtonToTheRegisteredComponentPausesPlayback() throws Exception {
		PodcatcherService service = Host.startService();
		PlayerManager player = playFile(service);
		Field f = PlayerManagerOS.class.getDeclaredField("mRemoteControlResponder");
		f.setAccessible(true);
		ComponentName component = (ComponentName) f.get(service.getPlayerManager());
		// The component is a receiver the manifest declares.
		service.getPackageManager().getReceiverInfo(component, 0);

		long now = SystemClock.uptimeMillis() + 1000;
		service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(component)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
		Host.waitFor("pause by media button", () -> !player.isPlaying());
	}

	@Test
	public void widgetPlayPauseButtonTogglesPlayback() throws Exception {
		PodcatcherService service = Host.startService();
		PlayerManager player = playFile(service);
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(service));
		int id = widgets.createWidget(PodTrapperWidgetProviderLarge.class, R.layout.podtrapper_widget_large);
		View playPause = widgets.getViewFor(id).findViewById(R.id.playPause);
		playPause.performClick();
		Host.waitFor("pause by widget", () -> !player.isPlaying());
		widgets.getViewFor(id).findViewById(R.id.playPause).performClick();
		Host.waitFor("resume by widget", player::isPlaying);
	}

	@Test
	public void timeTickReachesClockListenersUntilRemoved() {
		PodcatcherService service = Host.startService();
		AtomicInteger updates = new AtomicInteger();
		DeviceUtil.RealTimeClockListener clock = updates::incrementAndGet;
		DeviceUtil.addRealTimeClockListener(clock); // called once at once
		service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Host.waitFor("clock update", () -> updates.get() == 2);
		DeviceUtil.removeRealTimeClockListener(clock);
		service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Host.idle(300);
		assertEquals(2, updates.get());
	}
}
