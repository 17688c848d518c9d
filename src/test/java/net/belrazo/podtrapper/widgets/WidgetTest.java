/*
 * Creates the small and large home-screen widgets and checks what they show and what their buttons
 * do. shown joins the title text with the resource id the play/pause drawable was made from. While
 * song.mp3 plays, and again after the small widget pauses it, each widget shows its own drawable
 * for that state. The large rr button moves the position, the icon opens only the main screen, and
 * the title opens the main screen and then the playing item's screen.
 */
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
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.screens.MediaFileScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends ProgramTest {
	/** The widget's title and the drawable of its play/pause button. */
	static String shown(View widget) {
		Drawable d = ((ImageView) widget.findViewById(R.id.playPause)).getDrawable();
		// With no drawable the id part is 0, so the result ends in " 0"; otherwise the id comes
		// from the drawable's Robolectric shadow.
		return ((TextView) widget.findViewById(R.id.text)).getText() + " " + (d == null ? 0 : shadowOf(d).getCreatedFromResId());
	}

	@Test
	public void smallAndLargeWidgetsShowTheTitleAndStateAndTheirButtonsActOnThePlayer() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
		int small = widgets.createWidget(PodTrapperWidgetProviderSmall.class, R.layout.podtrapper_widget);
		int large = widgets.createWidget(PodTrapperWidgetProviderLarge.class, R.layout.podtrapper_widget_large);
		// Both widgets exist before playback starts, so both must be updated by the player.
		PlayerManagerOS pm = Media.playUnderWay(service);
		assertEquals("song.mp3 " + R.drawable.paused, shown(widgets.getViewFor(small)));
		// The two layouts use different drawables for one state: while playing, small shows paused
		// and large shows pause, and after a pause they show playing and play.
		assertEquals("song.mp3 " + R.drawable.pause, shown(widgets.getViewFor(large)));

		widgets.getViewFor(large).findViewById(R.id.rr).performClick();
		// A click on the large widget's rr button is expected to set the position to 130.
		Host.waitFor("ff 30", () -> pm.getPosition() == 130);
		widgets.getViewFor(small).findViewById(R.id.playPause).performClick();
		// Both widgets are checked after a pause done from the small one, to show the update
		// reaches each of them.
		Host.waitFor("paused shown", () -> !pm.isPlaying() && shown(widgets.getViewFor(small)).equals("song.mp3 " + R.drawable.playing)
				&& shown(widgets.getViewFor(large)).equals("song.mp3 " + R.drawable.play));
	}

	@Test
	public void titleOpensThePlayingItemThroughTheMainScreenAndTheIconOnlyTheMainScreen() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
		int small = widgets.createWidget(PodTrapperWidgetProviderSmall.class, R.layout.podtrapper_widget);
		Playable f = Media.fileScreen(service, "song.mp3", 600).getPlayable();
		f.playOrPause("test");
		Media.playing(service);

		widgets.getViewFor(small).findViewById(R.id.doPodtrapper).performClick();
		PodcatcherMainScreenOS main = Ui.next(RuntimeEnvironment.getApplication(), PodcatcherMainScreenOS.class).get();
		// The idle gives the main screen time to start a further screen, which must not happen for
		// an icon click.
		Host.idle(500);
		assertNull(shadowOf(main).getNextStartedActivity());
		widgets.getViewFor(small).findViewById(R.id.text).performClick();
		PodcatcherMainScreenOS again = Ui.next(RuntimeEnvironment.getApplication(), PodcatcherMainScreenOS.class).get();
		// The title click must lead through a new main screen to a MediaFileScreen for the same
		// playable that is playing.
		MediaFileScreen screen = Ui.next(again, MediaFileScreen.class).get();
		assertEquals(f, screen.getPlayable());
	}
}
