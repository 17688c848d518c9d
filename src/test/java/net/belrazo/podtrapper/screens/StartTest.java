/*
 * Starts the service, opens the main screen and prints its title and each row's title once rows
 * exist. A second test checks that a message set in CorpSettings shows as a visible TextView on
 * that screen.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Ui;

import org.junit.Test;

/** The program's start, as README runs it: prints what the main screen shows. */
public class StartTest extends ProgramTest {
	@Test
	public void mainScreenShowsItsRows() {
		PodcatcherService service = Host.startService();
		PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class,
				new Intent(service, PodcatcherMainScreenOS.class)).get();
		// Rows may arrive after the screen opens, so the test waits before it reads getCount.
		Host.waitFor("main screen rows", () -> main.getCount() > 0);
		System.out.println("Title: " + Ui.title(main));
		for (int i = 0; i < main.getCount(); i++) {
			System.out.println("  " + main.elementAt(i).getTitle());
		}
		assertTrue(main.getCount() > 0);
	}

	@Test
	public void corporateMessageShowsAtTheTop() {
		PodcatcherService service = Host.startService();
		// Set after the service starts but before the screen opens, and reset in finally because
		// the static field would otherwise carry over into later tests.
		CorpSettings.MAIN_SCREEN_MESSAGE = "Corporate notice";
		try {
			PodcatcherMainScreenOS main = Ui.open(PodcatcherMainScreenOS.class,
					new Intent(service, PodcatcherMainScreenOS.class)).get();
			assertTrue(Ui.find(Ui.root(main), TextView.class, "Corporate notice").isShown());
		} finally {
			CorpSettings.MAIN_SCREEN_MESSAGE = null;
		}
	}
}
