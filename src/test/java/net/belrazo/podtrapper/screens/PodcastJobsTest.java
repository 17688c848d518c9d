package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.PtButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Subscribing, updating, reading, editing, deleting and sharing podcasts from the main screen. */
public class PodcastJobsTest extends ProgramTest {
	private PodcatcherService service;
	private PodcatcherMainScreenOS main;

	/** An RSS feed with the given title and items (title, guid and a small enclosure each). */
	static String serveFeed(String path, String title, String... items) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
				.append(title).append("</title><description>About ").append(title).append("</description>");
		for (String item : items) {
			b.append("<item><title>").append(item).append("</title><guid>").append(path).append('/').append(item)
					.append("</guid><pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate>")
					.append("<description>&lt;p&gt;Show &lt;b&gt;").append(item).append("&lt;/b&gt; notes&lt;/p&gt;</description>")
					.append("<enclosure url=\"").append(Host.server).append("/media/").append(item).append(".mp3\" length=\"2048\" type=\"audio/mpeg\"/></item>");
		}
		b.append("</channel></rss>");
		return Host.serve(path, "application/rss+xml", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void startMain() {
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		service = Host.startService();
		main = Host.open(PodcatcherMainScreenOS.class, new Intent(service, PodcatcherMainScreenOS.class));
		Host.waitFor("main screen rows", () -> main.getCount() > 0);
	}

	static void runMenu(AndroidScreen screen, String label) {
		PtMenu menu = new PtMenu();
		screen.onCreateMenu(menu);
		run(menu, label);
	}

	static void runContextMenu(AndroidScreen screen, Object item, String label) {
		PtMenu menu = new PtMenu();
		screen.onContextMenu(item, menu);
		run(menu, label);
	}

	private static void run(PtMenu menu, String label) {
		Vector items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			if (((PtMenuItem) items.elementAt(i)).getText().equals(label)) {
				((PtMenuItem) items.elementAt(i)).run();
				Host.idle(50);
				return;
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	/** Clicks the button with this label on the latest dialog. */
	static void clickDialog(String label) {
		Host.idle(50);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("a dialog", d);
		View b = find(d.getWindow().getDecorView(), label);
		assertNotNull("button " + label, b);
		((PtButton) b).performClick();
		Host.idle(50);
	}

	static View find(View v, String text) {
		if (v instanceof PtButton && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static <T extends Activity> T openNext(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("started activity", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Host.open(screen, next);
	}

	private boolean mainShows(String title) {
		for (int i = 0; i < main.getCount(); i++) {
			if (title.equals(main.elementAt(i).getTitle())) {
				return true;
			}
		}
		return false;
	}

	private Podcast podcast(String title) {
		Vector v = service.getPodcastManager().getPodcasts();
		for (int i = 0; i < v.size(); i++) {
			if (title.equals(((Podcast) v.elementAt(i)).getTitle())) {
				return (Podcast) v.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void addPodcastsByUrlShowsThemOnTheMainScreen() {
		String a = serveFeed("/a.xml", "Alpha Cast", "a1", "a2");
		String b = serveFeed("/b.xml", "Beta Cast", "b1");
		startMain();
		runMenu(main, "Add Podcasts");
		clickDialog("Enter feed urls manually");
		AddManyPodcastsScreen add = openNext(main, AddManyPodcastsScreen.class);
		add.field.setText(a + "\n" + b);
		((PtButton) find(add.getWindow().getDecorView(), "Add Podcast[s]")).performClick();
		Host.waitFor("both podcasts on the main screen", () -> mainShows("Alpha Cast") && mainShows("Beta Cast"));
		Host.waitFor("episodes", () -> podcast("Alpha Cast").getEpisodeCount() == 2 && podcast("Beta Cast").getEpisodeCount() == 1);
		// An empty field adds nothing.
		runMenu(main, "Add Podcasts");
		clickDialog("Enter feed urls manually");
		add = openNext(main, AddManyPodcastsScreen.class);
		((PtButton) find(add.getWindow().getDecorView(), "Add Podcast[s]")).performClick();
		Host.idle(300);
		assertEquals(2, service.getPodcastManager().getPodcasts().size());
	}
}
