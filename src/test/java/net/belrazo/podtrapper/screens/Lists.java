package net.belrazo.podtrapper.screens;

import java.util.ArrayList;
import java.util.List;

import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.TitleField;

/** What the screen tests read from list screens, and their rows' context menus. */
public final class Lists {
	private Lists() {
	}

	/** The objects of the rows the list shows. */
	public static List<Object> rows(ListScreen screen) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < screen.list.getAdapter().getCount(); i++) {
			rows.add(screen.list.getAdapter().getItem(i));
		}
		return rows;
	}

	public static String title(StandardPtScreen screen) {
		return ((TitleField) screen.getPtMainView().getChildAt(0)).getTitle();
	}

	/** Runs the item with this label from the row's context menu, as a long press does. */
	public static void context(AndroidScreen screen, Object row, String label) {
		PtMenu menu = new PtMenu();
		screen.onContextMenu(row, menu);
		for (Object item : menu.getMenuItems()) {
			if (((PtMenuItem) item).getText().equals(label)) {
				((PtMenuItem) item).run();
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}
}
