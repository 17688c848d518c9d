/*
 * Subscribes two feeds and waits until both episodes are downloaded. It then writes four extra
 * files into the storage folder and runs the prune menu item. The files named like an episode of a
 * that doesn't exist, a temp file and a thumbnail must be deleted. The unrelated text file and
 * both real episode files must remain.
 */
package net.belrazo.podtrapper.screens.settings;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.app.Media;
import net.belrazo.podtrapper.app.Ui;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;

import org.junit.Test;

public class StorageSettingsScreenTest extends ProgramTest {
	@Test
	public void pruneRemovesStrayFilesThatNoEpisodeOwns() throws Exception {
		PodcatcherService service = Host.startServiceWithFreeSpace();
		byte[] body = Media.body();
		Podcast a = Media.subscribe(service, Media.feed("/a.xml", Media.serveMedia("/a.mp3")), 1);
		Podcast b = Media.subscribe(service, Media.feed("/b.xml", Media.serveMedia("/b.mp3")), 1);
		Episode ea = (Episode) a.getEpisodes().elementAt(0), eb = (Episode) b.getEpisodes().elementAt(0);
		Host.waitFor("both downloaded", () -> ea.isDownloadComplete() && eb.isDownloadComplete());
		File dir = new File(service.getSettings().getStoragePath());
		// Three names follow the patterns that prune is expected to remove, and the stray one uses
		// podcast a's id with an episode number no episode has; notes.txt follows no pattern.
		File stray = new File(dir, "Show - Old (PT_E_" + a.getId() + "_999).mp3"), temp = new File(dir, "PT_TEMP_7.dat"),
				thumb = new File(dir, "PT_T_555.dat"), other = new File(dir, "notes.txt");
		for (File f : new File[] { stray, temp, thumb, other }) {
			Files.write(f.toPath(), body);
		}

		StorageSettingsScreen screen = Ui.open(StorageSettingsScreen.class,
				StorageSettingsScreen.createIntent(service)).get();
		Ui.menu(screen, "Prune orphaned files");
		// The test waits because pruning finishes after the menu call returns.
		Host.waitFor("strays pruned", () -> !stray.exists() && !temp.exists() && !thumb.exists());
		assertTrue(other.exists() && new File(ea.getFilename()).exists() && new File(eb.getFilename()).exists());
	}
}
