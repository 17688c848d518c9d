/*
 * Checks that an episode deleted from its screen goes to the recycle bin with its file kept on
 * disk, and that restoring it from the bin's context menu empties the bin and leaves the episode
 * downloaded with its full file.
 */
package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;

import org.junit.Test;

public class RecycleBinScreenTest extends ProgramTest {
	@Test
	public void deletedEpisodeGoesToTheBinAndIsRestored() {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		// The feed serves two media files, and the test waits on the episode titled Ep2.
		Podcast p = Media.subscribe(service, Media.feed("/bin.xml", Media.serveMedia("/b2.mp3"),
				Media.serveMedia("/b1.mp3")), 2);
		Episode e = Media.episode(p, "Ep2");
		Host.waitFor("downloaded", e::isDownloadComplete);
		File file = new File(e.getFilename());

		EpisodeScreen episode = Ui.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e)).get();
		// doDelete(false), followed by pressing Delete, goes through the confirmation dialog.
		episode.doDelete(false);
		Ui.press("Delete");
		Host.waitFor("deleted", e::isDeleted);
		// The file stays on disk while the episode sits in the bin.
		assertTrue(file.exists());
		RecycleBinScreen bin = Ui.open(RecycleBinScreen.class, RecycleBinScreen.createIntent(service)).get();
		Host.waitFor("bin lists it", () -> Ui.rows(bin).equals(Collections.singletonList(e)));

		Ui.contextMenu(bin, e, "Restore Episode");
		Host.waitFor("bin empty", () -> Ui.rows(bin).isEmpty());
		assertTrue(Ui.find(Ui.root(bin), TextView.class, "** Empty **").isShown());
		assertTrue(e.isDownloadComplete() && !e.isDeleted());
		// Restoring keeps the file whole, at Media.SIZE bytes.
		assertEquals(Media.SIZE, file.length());
	}
}
