package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.download.Media;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;

import org.junit.Test;

public class RecycleBinScreenTest extends ProgramTest {
	@Test
	public void deletedEpisodeGoesToTheBinAndIsRestored() {
		PodcatcherService service = Media.start();
		byte[] body = Media.body();
		Podcast p = Media.subscribe(service, Media.feed("/bin.xml", Host.serve("/b2.mp3", "audio/mpeg", body),
				Host.serve("/b1.mp3", "audio/mpeg", body)), 2);
		Episode e = Media.episode(p, "Ep2");
		Host.waitFor("downloaded", e::isDownloadComplete);
		File file = new File(e.getFilename());

		EpisodeScreen episode = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e));
		episode.doDelete(false);
		Media.press("Delete");
		Host.waitFor("deleted", e::isDeleted);
		assertTrue(file.exists());
		RecycleBinScreen bin = Host.open(RecycleBinScreen.class, RecycleBinScreen.createIntent(service));
		Host.waitFor("bin lists it", () -> Lists.rows(bin).equals(Collections.singletonList(e)));

		Lists.context(bin, e, "Restore Episode");
		Host.waitFor("bin empty", () -> Lists.rows(bin).isEmpty());
		assertTrue(e.isDownloadComplete() && !e.isDeleted());
		assertEquals(Media.SIZE, file.length());
	}
}
