package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.TitleField;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** What the tests of the settings, backup, update and exit jobs share: driving screens and dialogs as a user does. */
public final class Ui {
	private Ui() {
	}

	/** Starts a screen (service bound) and keeps its controller, so the test can close it later. */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		Host.idle(200);
		return c;
	}

	/** Closes the screen as the user leaving it does: pause, stop, destroy. */
	public static void close(ActivityController<?> c) {
		c.pause().stop().destroy();
		Host.idle(100);
	}

	/** Opens the screen that from last started. */
	public static ActivityController<? extends Activity> next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** Taps the screen's button label and opens the screen it starts over it. */
	public static ActivityController<? extends Activity> button(ActivityController<?> under, String label) throws Exception {
		click(under.get().getWindow().getDecorView(), label);
		under.pause();
		return next(under.get());
	}

	/** Leaves the screen, back to the one under it. */
	public static void back(ActivityController<?> screen, ActivityController<?> under) {
		close(screen);
		under.resume();
		Host.idle(100);
	}

	private static MenuItem item(Menu m, String label) {
		for (int i = 0; i < m.size(); i++) {
			if (label.equals(String.valueOf(m.getItem(i).getTitle()))) {
				return m.getItem(i);
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	/** Runs the screen's options-menu item with this label, as the menu does. */
	public static void menu(Activity screen, String label) {
		RoboMenu m = new RoboMenu(screen);
		screen.onCreateOptionsMenu(m);
		screen.onOptionsItemSelected(item(m, label));
		Host.idle(100);
	}

	/**
	 * Waits for the screen's list row whose item reads as item, then taps it (label null) or runs
	 * its context-menu item label, as a long press does.
	 */
	public static void row(Activity screen, String item, String label) {
		ListView[] lv = new ListView[1];
		int[] pos = { -1 };
		Host.waitFor("row " + item, () -> {
			for (View v : views(screen.getWindow().getDecorView())) {
				for (int i = 0; v instanceof ListView && i < ((ListView) v).getAdapter().getCount(); i++) {
					if (item.equals(String.valueOf(((ListView) v).getAdapter().getItem(i)))) {
						lv[0] = (ListView) v;
						pos[0] = i;
					}
				}
			}
			return pos[0] >= 0;
		});
		View row = lv[0].getAdapter().getView(pos[0], null, lv[0]);
		if (label == null) {
			lv[0].performItemClick(row, pos[0], pos[0]);
		} else {
			RoboMenu m = new RoboMenu(screen);
			screen.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
					new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> method.invoke(m, args)),
					lv[0], new AdapterView.AdapterContextMenuInfo(row, pos[0], pos[0]));
			screen.onContextItemSelected(item(m, label));
		}
		Host.idle(100);
	}

	/** Every view under root, depth first. */
	public static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	/** All the text the views under root show, one line each. */
	public static String text(View root) {
		StringBuilder b = new StringBuilder();
		for (View v : views(root)) {
			if (v instanceof TextView) {
				b.append(((TextView) v).getText()).append('\n');
			}
		}
		return b.toString();
	}

	/** The title the screen shows. */
	public static String title(Activity screen) {
		for (View v : views(screen.getWindow().getDecorView())) {
			if (v instanceof TitleField) {
				return ((TitleField) v).getTitle();
			}
		}
		return null;
	}

	/** The showing dialog whose text holds part; waits for it. */
	public static Dialog dialog(String part) {
		Dialog[] found = new Dialog[1];
		Host.waitFor("dialog with " + part, () -> (found[0] = showing(part)) != null);
		return found[0];
	}

	/** The showing dialog whose text holds part, or null. */
	public static Dialog showing(String part) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && text(d.getWindow().getDecorView()).contains(part)) {
				return d;
			}
		}
		return null;
	}

	/** Clicks the button labelled label under root. */
	public static void click(View root, String label) {
		for (View v : views(root)) {
			if (v instanceof TextView && v.isClickable() && label.contentEquals(((TextView) v).getText())) {
				v.performClick();
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("No button " + label + " in\n" + text(root));
	}

	/** Waits for the dialog showing part and clicks its button. */
	public static void answer(String part, String button) {
		click(dialog(part).getWindow().getDecorView(), button);
	}

	/** Picks the choice shown as choice in the screen's field labelled label. */
	public static void choose(Activity screen, String label, String choice) {
		EnumField f = null;
		for (View v : views(screen.getWindow().getDecorView())) {
			if (v instanceof EnumField && text(v).startsWith(label)) {
				f = (EnumField) v;
			}
		}
		assertNotNull("field " + label, f);
		Spinner s = (Spinner) f.getChildAt(f.getChildCount() - 1);
		for (int i = 0; i < s.getCount(); i++) {
			if (choice.equals(String.valueOf(s.getItemAtPosition(i)))) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError("No choice " + choice + " in " + label);
	}

	/** Subscribes, as "add podcast" does, to a served feed of one 25000-byte episode, and waits until it is downloaded. */
	public static Episode downloadedEpisode(PodcatcherService s) {
		ShadowStatFs.registerStats(s.getSettings().getStoragePath(), 200000, 100000, 100000);
		String media = Host.serve("/ep1.mp3", "audio/mpeg", new byte[25000]);
		String feed = Host.serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<title>Show</title><item><title>Ep1</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\""
				+ media + "\" length=\"25000\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes());
		Podcast.addMany(null, s, feed);
		Host.waitFor("episode downloaded", () -> s.getPodcastManager().getPodcasts().size() == 1
				&& ((Podcast) s.getPodcastManager().getPodcasts().elementAt(0)).getEpisodes().size() == 1
				&& episode(s).isDownloadComplete());
		return episode(s);
	}

	/** The first episode of the first podcast. */
	public static Episode episode(PodcatcherService s) {
		return (Episode) ((Podcast) s.getPodcastManager().getPodcasts().elementAt(0)).getEpisodes().elementAt(0);
	}

	/** What a test does while the program may end the process. */
	public interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs the action while System.exit throws instead of ending the test JVM; returns how many
	 * exits the program asked for meanwhile.
	 */
	public static int exitsDuring(Action action) throws Exception {
		int[] exits = { 0 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exits[0]++;
				throw new SecurityException("exit(" + status + ") kept from ending the test JVM");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
		} catch (SecurityException kept) {
		} finally {
			System.setSecurityManager(null);
		}
		return exits[0];
	}
}
