package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.download.Media;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.EnhancedProgressItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtMenuItem;
import net.belrazo.podtrapper.ui.widgets.TitleField;

import org.junit.Test;

public class DownloadScreenTest extends ProgramTest {
	@Test
	public void queueShowsProgressAndItsMenuItemsAct() {
		PodcatcherService service = Media.start();
		byte[] body = Media.body(Media.SIZE);
		Podcast p = Media.subscribe(service, Media.feed("/q.xml", Media.slow("/q3.mp3", body, 10000),
				Host.serve("/q2.mp3", "audio/mpeg", body), Host.serve("/q1.mp3", "audio/mpeg", body)), 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2");
		Host.waitFor("Ep3 part-way", () -> e3.getDownloadPercent() == 40);
		DownloadScreen screen = Host.open(DownloadScreen.class, DownloadScreen.createIntent(service));
		Host.waitFor("queue listed", () -> rows(screen).equals(Arrays.asList(e3, e2)));
		Host.waitFor("row shows progress", () -> ((EnhancedProgressItem) e3.getEnhancedListElement()).getValue() == 40);

		context(screen, e2, "Move To Top");
		Host.waitFor("Ep2 first and done", e2::isDownloadComplete);
		Host.waitFor("Ep3 again", () -> service.getDownloadQueue().getCurrentDownload() == e3.getDownload()
				&& e3.getDownloadPercent() == 40);
		context(screen, e3, "Cancel Download (Del)");
		Media.press("Delete");
		Host.waitFor("Ep3 cancelled", () -> service.getDownloadQueue().getCurrentDownload() == null);

		Media.menu(screen, "Show Completed");
		Host.waitFor("completed", () -> rows(screen).contains(e2) && title(screen).equals("Completed Downloads"));
		Media.menu(screen, "Show Failed");
		Host.waitFor("failed", () -> rows(screen).contains(e3) && title(screen).equals("Failed Downloads"));
		context(screen, e3, "View log");
		Intent log = shadowOf(screen).getNextStartedActivity();
		assertTrue(log.getStringExtra("text").contains("Cancelled by user"));
		Media.menu(screen, "Show In Progress");
		Host.waitFor("in progress", () -> rows(screen).isEmpty() && title(screen).equals("Queued Downloads"));

		Media.menu(screen, "Disable Downloading");
		Media.press("Yes");
		assertEquals(false, service.getSettings().getDownloadsEnabled());
		Media.menu(screen, "Enable Downloading");
		assertEquals(true, service.getSettings().getDownloadsEnabled());
	}

	private static List<Object> rows(ListScreen screen) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < screen.list.getAdapter().getCount(); i++) {
			rows.add(screen.list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static String title(StandardPtScreen screen) {
		return ((TitleField) screen.getPtMainView().getChildAt(0)).getTitle();
	}

	/** Runs the item with this label from the row's context menu, as a long press does. */
	static void context(AndroidScreen screen, Object row, String label) {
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
