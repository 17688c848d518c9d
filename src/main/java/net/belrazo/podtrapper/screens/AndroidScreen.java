/*
 * Base activity that turns Android key and menu callbacks into the app's own hooks and tracks
 * which screen is in the foreground. Each key event is reduced to a relative time and a character
 * code and offered to the overridable six-argument hooks before the platform default. Options and
 * context menus are built by filling a fresh PtMenu through onCreateMenu or onContextMenu. Each
 * item's position becomes its Android item id, and the selection callbacks use that id to find and
 * run the same PtMenuItem. Static fields expose the resumed screen to code outside any activity.
 */
package net.belrazo.podtrapper.screens;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Vector;

import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.util.DeviceUtil;

public class AndroidScreen extends Activity {

	/**
	 * Set in onResume and cleared in onPause, so it is null whenever no screen derived from this
	 * class is resumed.
	 */
	private static AndroidScreen activeScreen = null;
	private static boolean isAnyActive = false;
	private boolean isThisActive = false;

	private PtMenu lastContextMenu, lastMenu;

	public AndroidScreen() {
		super();
	}

	// event time of the first key event seen; key times are reported relative to it
	private static long START_TIME = 0;

	/**
	 * Final so subclasses override the six-argument hook instead. A true result from that hook
	 * consumes the event.
	 */
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (START_TIME == 0)
			START_TIME = event.getEventTime();
		event.getUnicodeChar();
		// Time is the offset from START_TIME, cast to int, so the first key event ever seen
		// reports 0.
		if (onKeyDown(keyCode, (int) (event.getEventTime() - START_TIME),
				getCharacter(keyCode, event), event.isAltPressed(), event.isShiftPressed(), event))
			return true;
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Maps keys that print nothing to control codes: volume up to 24, volume down to 25, delete to
	 * 8 (127 with Alt held), back to 27 and enter to 10. Every other key takes the event's own
	 * character, which Android reports as 0 when the key produces none.
	 */
	public static final int getCharacter(int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			return 24;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return 25;
		case KeyEvent.KEYCODE_DEL:
			if (event.isAltPressed())
				return 127;
			else
				return 8;
		case KeyEvent.KEYCODE_BACK:
			return 27;
		case KeyEvent.KEYCODE_ENTER:
			return 10;
		}
		return event.getUnicodeChar();
	}

	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (START_TIME == 0)
			START_TIME = event.getEventTime();
		if (onKeyUp(keyCode, (int) (event.getEventTime() - START_TIME),
				getCharacter(keyCode, event), event.isAltPressed(), event.isShiftPressed(), event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The default returns false, so the event falls through to the Activity's own handling, such
	 * as Back closing the screen.
	 */
	protected boolean onKeyDown(int keyCode, int timeMillis, int unicodeChar, boolean altPressed,
			boolean shiftPressed, KeyEvent event) {
		return false;
	}

	protected boolean onKeyUp(int keyCode, int timeMillis, int unicodeChar, boolean altPressed,
			boolean shiftPressed, KeyEvent event) {
		return false;
	}

	protected void onResume() {
		activeScreen = this;
		isAnyActive = true;
		isThisActive = true;
		super.onResume();
	}

	protected void onPause() {
		// The static state is cleared whatever happens next, so between one screen pausing and the
		// next resuming no screen counts as active.
		isAnyActive = false;
		isThisActive = false;
		activeScreen = null;
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust media volume while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		DeviceUtil.doThreadStartup(this);
	}

	protected void setDirty(boolean dirty) {
	}

	public static AndroidScreen getActiveScreen() {
		return activeScreen;
	}

	protected boolean isActiveScreen() {
		return isThisActive;
	}

	public static boolean isAnyScreenActive() {
		return isAnyActive;
	}

	protected void setContentView(FieldWrapper wrapper) {
		setContentView(wrapper.getRealField());
	}

	protected void onContextMenu(Object object, PtMenu menu) {
	}

	/**
	 * The menu is rebuilt each time and kept in lastContextMenu. Each Android item id is the
	 * PtMenuItem's index, so onContextItemSelected can look the item up, and the item's ordinal
	 * sets its sort order.
	 */
	private void doContextMenu(ContextMenu inputMenu, Object object) {
		lastContextMenu = new PtMenu();
		onContextMenu(object, lastContextMenu);
		Vector menuItems = lastContextMenu.getMenuItems();
		int pLen = menuItems.size();
		for (int i = 0; i < pLen; i++) {
			PtMenuItem item = (PtMenuItem) menuItems.elementAt(i);
			inputMenu.add(Menu.NONE, i, item.getOrdinal(), item.getText());
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		try {
			// An id outside the stored menu, or any exception thrown while running the item, is
			// shown in a two-second toast, and the selection is reported as unhandled.
			PtMenuItem pItem = (PtMenuItem) lastContextMenu.getMenuItems().elementAt(index);
			pItem.run();
			return true;
		} catch (Exception e) {
			int duration = 2000;
			Toast.makeText(this, "Error launching menu item: " + e.toString(), duration).show();
		}
		return false;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only for adapter rows whose view is an EnhancedItemWrapper. Other long
		// presses get no items from this class.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View target = contextInfo.targetView;
			if (target instanceof EnhancedItemWrapper) {
				EnhancedItemWrapper wrapper = (EnhancedItemWrapper) target;
				Object object = wrapper.getItem();
				doContextMenu(menu, object);
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu inputMenu) {
		lastMenu = new PtMenu();
		onCreateMenu(lastMenu);
		Vector menuItems = lastMenu.getMenuItems();
		int pLen = menuItems.size();
		for (int i = 0; i < pLen; i++) {
			PtMenuItem item = (PtMenuItem) menuItems.elementAt(i);
			inputMenu.add(Menu.NONE, i, item.getOrdinal(), item.getText());
		}
		return true;
	}

	protected boolean onPrepareMenu(PtMenu menu) {
		return true;
	}

	protected void onCreateMenu(PtMenu menu) {
	}

	/**
	 * Ids index into lastMenu, so they refer to the menu built by the most recent
	 * onCreateOptionsMenu.
	 */
	public final boolean onOptionsItemSelected(MenuItem item) {
		int index = item.getItemId();
		try {
			PtMenuItem pItem = (PtMenuItem) lastMenu.getMenuItems().elementAt(index);
			pItem.run();
			return true;
		} catch (Exception e) {
			int duration = 2000;
			Toast.makeText(this, "Error launching menu item: " + e.toString(), duration).show();
		}
		return false;
	}

}
