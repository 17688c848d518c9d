package net.belrazo.podtrapper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.TitleField;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Driving the program's screens and dialogs as a user does: opening and leaving screens, menus,
 * list rows, buttons, fields, and reading what they show. Every wait here runs the main looper.
 */
public final class Ui {
	private Ui() {
	}

	// ---- Screens

	/** Starts the screen (its service bound) and keeps its controller, so the test can pause or close it. */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		Host.idle(200);
		return c;
	}

	/** Starts the screen the intent names. */
	public static ActivityController<? extends Activity> open(Intent intent) {
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent of the next activity that from (a screen, the service, the application) started; waits for it. */
	public static Intent started(ContextWrapper from) {
		Intent[] next = new Intent[1];
		Host.waitFor(from.getClass().getSimpleName() + " to start an activity",
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The intent the screen sent through the chooser it started; waits for the chooser. */
	public static Intent sentThroughChooser(ContextWrapper from) {
		Intent chooser = started(from);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Opens the screen that from started next; waits for it. */
	public static ActivityController<? extends Activity> next(ContextWrapper from) {
		return open(started(from));
	}

	/** Opens the screen that from started next, which must be one of that class; waits for it. */
	public static <T extends Activity> ActivityController<T> next(ContextWrapper from, Class<T> screen) {
		Intent next = started(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return open(screen, next);
	}

	/** Closes the screen as the user leaving it does: pause, stop, destroy. */
	public static void close(ActivityController<?> c) {
		c.pause().stop().destroy();
		Host.idle(100);
	}

	/** Taps the screen's button label and opens the screen it starts over it, pausing it. */
	public static ActivityController<? extends Activity> button(ActivityController<?> under, String label) {
		click(under.get(), label);
		under.pause();
		return next(under.get());
	}

	/** Leaves the screen, back to the one under it. */
	public static void back(ActivityController<?> screen, ActivityController<?> under) {
		close(screen);
		under.resume();
		Host.idle(100);
	}

	/** The title the screen shows. */
	public static String title(Activity screen) {
		return views(root(screen), TitleField.class).get(0).getTitle();
	}

	// ---- Menus and list rows

	/** Runs the screen's options-menu item with this label, as a tap in the options menu does. */
	public static void menu(Activity screen, String label) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue("menu item " + label + " ran", screen.onOptionsItemSelected(item(menu, label)));
		Host.idle(100);
	}

	/** Runs the context-menu item with this label of the screen's list row of row, as a long press does; waits for the row. */
	public static void contextMenu(Activity screen, Object row, String label) {
		ListView list = list(screen);
		int at = position(screen, row);
		RoboMenu menu = new RoboMenu(screen);
		ContextMenu asContextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> method.invoke(menu, args));
		screen.onCreateContextMenu(asContextMenu, list,
				new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(at, null, list), at, at));
		assertTrue("context-menu item " + label + " ran", screen.onContextItemSelected(item(menu, label)));
		Host.idle(100);
	}

	private static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.size(); i++) {
			if (label.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	/** Taps the screen's list row of row; waits for the row. */
	public static void tap(Activity screen, Object row) {
		ListView list = list(screen);
		int at = position(screen, row);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		Host.idle(100);
	}

	/** Taps the row titled title and opens the screen it starts, which must be one of that class. */
	public static <T extends Activity> ActivityController<T> openRow(Activity screen, String title, Class<T> next) {
		tap(screen, row(screen, title));
		return next(screen, next);
	}

	/** The objects the screen's list shows, one a row. */
	public static List<Object> rows(Activity screen) {
		ListView list = list(screen);
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i));
		}
		return rows;
	}

	/** The titles of the screen's rows. */
	public static List<String> titles(Activity screen) {
		List<String> titles = new ArrayList<>();
		for (Object row : rows(screen)) {
			titles.add(((EnhancedItemContainer) row).getTitle());
		}
		return titles;
	}

	/** The titles of the screen's rows, once it shows count of them. */
	public static List<String> titles(Activity screen, int count) {
		Host.waitFor(count + " rows", () -> rows(screen).size() == count);
		return titles(screen);
	}

	/** The screen's row titled title, once it shows. */
	public static Object row(Activity screen, String title) {
		Host.waitFor("row " + title, () -> titles(screen).contains(title));
		return rows(screen).get(titles(screen).indexOf(title));
	}

	private static int position(Activity screen, Object row) {
		Host.waitFor("row " + row, () -> rows(screen).contains(row));
		return rows(screen).indexOf(row);
	}

	private static ListView list(Activity screen) {
		return views(root(screen), ListView.class).get(0);
	}

	/** Opens the file explorer the screen asker started for a result; waits for it. */
	public static ActivityController<FileExplorerScreen> explorer(Activity asker) {
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Host.waitFor("explorer asked for", () -> (request[0] = shadowOf(asker).getNextStartedActivityForResult()) != null);
		return open(FileExplorerScreen.class, request[0].intent);
	}

	/** Runs "Select" on the explorer's folder named name and hands the explorer's result back to asker. */
	public static void selectFolder(Activity asker, FileExplorerScreen explorer, String name) {
		contextMenu(explorer, row(explorer, name), "Select");
		assertTrue(explorer.isFinishing());
		shadowOf(asker).receiveResult(explorer.getIntent(), shadowOf(explorer).getResultCode(),
				shadowOf(explorer).getResultIntent());
		Host.idle(200);
	}

	// ---- Views and what they show

	/** The screen's whole view. */
	public static View root(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	/** Every view under root, depth first. */
	public static List<View> views(View root) {
		return views(root, View.class);
	}

	/** Every view of the type under root, depth first. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return out;
	}

	/** The first view of the type under root that passes the test; waits for one. */
	public static <T extends View> T find(View root, Class<T> type, Predicate<? super T> test) {
		List<T> found = new ArrayList<>();
		Host.waitFor(type.getSimpleName() + " sought", () -> {
			views(root, type).stream().filter(test).findFirst().ifPresent(found::add);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** The first text view of the type under root that shows text (any, if text is null); waits for one. */
	public static <T extends TextView> T find(View root, Class<T> type, String text) {
		return find(root, type, v -> text == null || text.contentEquals(v.getText()));
	}

	/** The texts the views under root show, one a text view. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView v : views(root, TextView.class)) {
			texts.add(v.getText().toString());
		}
		return texts;
	}

	/** All the text the views under root show, one line a text view. */
	public static String text(View root) {
		StringBuilder b = new StringBuilder();
		for (String t : texts(root)) {
			b.append(t).append('\n');
		}
		return b.toString();
	}

	public static String text(Activity screen) {
		return text(root(screen));
	}

	// ---- Buttons and fields

	/** Clicks the button labelled label under root, once it shows. */
	public static void click(View root, String label) {
		find(root, TextView.class, v -> v.isClickable() && label.contentEquals(v.getText())).performClick();
		Host.idle(100);
	}

	public static void click(Activity screen, String label) {
		click(root(screen), label);
	}

	/** Picks choice in the screen's drop-down field whose label starts with label. */
	public static void choose(Activity screen, String label, String choice) {
		Spinner s = views(field(root(screen), EnumField.class, label), Spinner.class).get(0);
		for (int i = 0; i < s.getCount(); i++) {
			if (choice.equals(String.valueOf(s.getItemAtPosition(i)))) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError("No choice " + choice + " in " + label);
	}

	/** Types text into the edit field under root whose label starts with label (the first edit field, if label is null). */
	public static void type(View root, String label, String text) {
		View field = label == null ? root : field(root, PtEditField.class, label);
		find(field, EditText.class, (String) null).setText(text);
	}

	public static void type(Activity screen, String label, String text) {
		type(root(screen), label, text);
	}

	/** The labelled field of the type under root whose label starts with label; waits for it. */
	private static <T extends ViewGroup> T field(View root, Class<T> type, String label) {
		return find(root, type, f -> text(f).startsWith(label));
	}

	// ---- Dialogs

	/** The view of the newest showing dialog whose text holds part; waits for it. */
	public static View dialog(String part) {
		View[] found = new View[1];
		Host.waitFor("dialog with " + part, () -> (found[0] = showing(part)) != null);
		return found[0];
	}

	/** The view of the newest showing dialog whose text holds part, or null. */
	public static View showing(String part) {
		return newestShowing(d -> text(d).contains(part));
	}

	/** Waits for the dialog showing part and clicks its button. */
	public static void answer(String part, String button) {
		click(dialog(part), button);
	}

	/** Clicks the button labelled label in the newest showing dialog that has one; waits for it. */
	public static void press(String label) {
		View[] found = new View[1];
		Host.waitFor("dialog button " + label, () -> (found[0] = newestShowing(
				d -> views(d, TextView.class).stream().anyMatch(v -> v.isClickable() && label.contentEquals(v.getText())))) != null);
		click(found[0], label);
	}

	/** What the newest showing dialog says: the texts of its views but its buttons; waits for a dialog. */
	public static String dialogText() {
		View[] found = new View[1];
		Host.waitFor("a dialog", () -> (found[0] = newestShowing(d -> true)) != null);
		StringBuilder b = new StringBuilder();
		for (TextView v : views(found[0], TextView.class)) {
			if (!(v instanceof Button)) {
				b.append(v.getText());
			}
		}
		return b.toString();
	}

	private static View newestShowing(Predicate<View> test) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && test.test(shown.get(i).getWindow().getDecorView())) {
				return shown.get(i).getWindow().getDecorView();
			}
		}
		return null;
	}

	// ---- The process's end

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
