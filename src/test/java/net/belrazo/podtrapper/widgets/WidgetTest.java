package net.belrazo.podtrapper.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.belrazo.podtrapper.R;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.MediaFileScreen;
import net.belrazo.podtrapper.screens.Play;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

public class WidgetTest extends ProgramTest {
	/** The widget's title and the drawable of its play/pause button. */
	static String shown(View widget) {
		Drawable d = ((ImageView) widget.findViewById(R.id.playPause)).getDrawable();
		return ((TextView) widget.findViewById(R.id.text)).getText() + " " + (d == null ? 0 : shadowOf(d).getCreatedFromResId());
	}

	@Test
	public void smallAndLargeWidgetsShowTheTitleAndStateAndTheirButtonsActOnThePlayer() throws Exception {
		PodcatcherService service = Play.start();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
		int small = widgets.createWidget(PodTrapperWidgetProviderSmall.class, R.layout.podtrapper_widget);
		int large = widgets.createWidget(PodTrapperWidgetProviderLarge.class, R.layout.podtrapper_widget_large);
		Play.screen(service, "song.mp3", 600).getPlayable().playOrPause("test");
		PlayerManagerOS pm = Play.playing(service);
		Play.advance(100);
		Host.waitFor("under way", () -> pm.whatsPlaying().getListened() == 100);
		assertEquals("song.mp3 " + R.drawable.paused, shown(widgets.getViewFor(small)));
		assertEquals("song.mp3 " + R.drawable.pause, shown(widgets.getViewFor(large)));

		widgets.getViewFor(large).findViewById(R.id.rr).performClick();
		Host.waitFor("ff 30", () -> pm.getPosition() == 130);
		widgets.getViewFor(small).findViewById(R.id.playPause).performClick();
		Host.waitFor("paused shown", () -> !pm.isPlaying() && shown(widgets.getViewFor(small)).equals("song.mp3 " + R.drawable.playing)
				&& shown(widgets.getViewFor(large)).equals("song.mp3 " + R.drawable.play));
	}

	@Test
	public void titleOpensThePlayingItemThroughTheMainScreenAndTheIconOnlyTheMainScreen() throws Exception {
		PodcatcherService service = Play.start();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
		int small = widgets.createWidget(PodTrapperWidgetProviderSmall.class, R.layout.podtrapper_widget);
		Playable f = Play.screen(service, "song.mp3", 600).getPlayable();
		f.playOrPause("test");
		Play.playing(service);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		widgets.getViewFor(small).findViewById(R.id.doPodtrapper).performClick();
		PodcatcherMainScreenOS main = Host.open(PodcatcherMainScreenOS.class, app.getNextStartedActivity());
		Host.idle(500);
		assertNull(shadowOf(main).getNextStartedActivity());
		widgets.getViewFor(small).findViewById(R.id.text).performClick();
		PodcatcherMainScreenOS again = Host.open(PodcatcherMainScreenOS.class, app.getNextStartedActivity());
		MediaFileScreen screen = Play.next(again, MediaFileScreen.class);
		assertEquals(f, screen.getPlayable());
	}
}
