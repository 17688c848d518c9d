package net.belrazo.podtrapper.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.EpisodeScreen;

import org.junit.Test;

public class DownloadTest extends ProgramTest {
	@Test
	public void updateAutoDownloadsNewestEpisodesUnderTheirNames() throws Exception {
		PodcatcherService service = Media.start();
		byte[] body = Media.body(Media.SIZE);
		String feed = Media.feed("/feed.xml", Host.serve("/e3.mp3", "audio/mpeg", body),
				Host.serve("/e2.mp3", "audio/mpeg", body), Host.serve("/e1.mp3", "audio/mpeg", body));
		Podcast p = Media.subscribe(service, feed, 3);
		Episode e3 = Media.episode(p, "Ep3"), e2 = Media.episode(p, "Ep2"), e1 = Media.episode(p, "Ep1");
		Host.waitFor("two newest downloaded", () -> e3.isDownloadComplete() && e2.isDownloadComplete());
		File f = new File(e3.getFilename());
		assertEquals(new File(service.getSettings().getStoragePath()), f.getParentFile());
		assertEquals("Show - Ep3 (PT_E_" + p.getId() + "_" + e3.getId() + ").mp3", f.getName());
		assertArrayEquals(body, Files.readAllBytes(f.toPath()));
		assertTrue(e3.getDownloadStatus().startsWith("100% Downloaded"));
		assertFalse(e1.isDownloadComplete());
		EpisodeScreen screen = Host.open(EpisodeScreen.class, EpisodeScreen.createIntent(service, e1));
		Media.menu(screen, "Download episode (G)");
		Host.waitFor("Ep1 downloaded by hand", () -> e1.isDownloadComplete());
		assertEquals(Media.SIZE, new File(e1.getFilename()).length());
	}
}
