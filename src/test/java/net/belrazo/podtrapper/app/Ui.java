package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.ui.widgets.EnumField;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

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

	/** Runs the screen's options-menu item with this label, as the menu does. */
	public static void menu(Activity screen, String label) {
		RoboMenu m = new RoboMenu(screen);
		screen.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (label.equals(String.valueOf(item.getTitle()))) {
				screen.onOptionsItemSelected(item);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("No menu item " + label + " on " + screen);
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

	/** Keeps the JVM alive through the program's hard exits: System.exit throws instead, and is counted. */
	public static final class NoExit extends SecurityManager {
		public volatile int exits;

		public static NoExit install() {
			NoExit n = new NoExit();
			System.setSecurityManager(n);
			return n;
		}

		public void uninstall() {
			System.setSecurityManager(null);
		}

		@Override
		public void checkExit(int status) {
			exits++;
			throw new SecurityException("exit(" + status + ") kept from ending the test JVM");
		}

		@Override
		public void checkPermission(Permission perm) {
		}
	}
}
