package net.belrazo.podtrapper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import net.belrazo.podtrapper.PodcastManager;
import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;

import org.junit.Test;

/** The packed podcast flags, its tags, and the sorted lists the program keeps. */
public class PodcastRulesTest extends ProgramTest {
	@Test
	public void podcastSettingsSurviveSaveAndLoad() {
		PodcatcherService service = Host.startService();
		Podcast p = Podcast.getNewPodcast(service, null);
		p.setUrl("http://127.0.0.1:9/flags.xml");
		// every packed field at its largest value, so a field that spills shows in its neighbour
		p.setPlaybackPriority(31);
		p.setUpdateTime((23 * 60 + 59) * 60000L);
		p.setViewPriority(31);
		p.setDuplicateMatchMode(1);
		p.setDownloadMoreAfterDelete(true);
		p.setUpdateDayOfWeek(7);
		p.setDeleteAfterListening(true);
		p.setDownloadOrderMode(7);
		p.setSortMode(1);
		p.setViewMode(3);
		p.setImpersonateItunes(true);
		p.setUpdateInterval(Podcast.DAILY);
		p.setTags(" news, ,Tech ,");
		p.save();

		Podcast q = Podcast.getNewPodcast(service, null);
		assertTrue(q.load(p.getId()));
		assertEquals(31, q.getPlaybackPriority());
		assertEquals(31, q.getViewPriority());
		assertEquals(1, q.getDuplicateMatchMode());
		assertTrue(q.getDownloadMoreAfterDelete());
		assertEquals(7, q.getUpdateDayOfWeek());
		assertTrue(q.getDeleteAfterListening());
		assertEquals(7, q.getDownloadOrderMode());
		assertEquals(1, q.getSortMode());
		assertEquals(3, q.getViewMode());
		assertTrue(q.getImpersonateItunes());
		assertEquals("news,Tech", q.getTags());
		// the update time is kept in 5-minute steps (all 9 bits): 23:59 comes back as 23:55
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(q.nextUpdateMilis());
		assertEquals(55, next.get(Calendar.MINUTE));

		// clearing one field leaves the others as they were
		q.setViewMode(1);
		q.setPlaybackPriority(2);
		q.setImpersonateItunes(false);
		assertEquals(1, q.getViewMode());
		assertEquals(2, q.getPlaybackPriority());
		assertFalse(q.getImpersonateItunes());
		assertEquals(1, q.getSortMode());
		assertEquals(31, q.getViewPriority());
		assertEquals(7, q.getDownloadOrderMode());
		next.setTimeInMillis(q.nextUpdateMilis());
		assertEquals(55, next.get(Calendar.MINUTE));
	}

	@Test
	public void listsKeepTheirOrder() {
		PodcatcherService service = Host.startService();
		SettingsManager settings = service.getSettings();
		// shortcuts rely on the sorted insert alone
		settings.addFolderShortcut("/sdcard/Zed/");
		settings.addFolderShortcut("/sdcard/alpha/");
		settings.addFolderShortcut("/sdcard/Mid/");
		assertEquals("[alpha, Mid, Zed]", titles(settings.getFolderShortcuts()));

		PodcastManager manager = service.getPodcastManager();
		Podcast.addMany(null, service, "127.0.0.1:9/b 127.0.0.1:9/C 127.0.0.1:9/a");
		assertEquals("[http://127.0.0.1:9/a, http://127.0.0.1:9/b, http://127.0.0.1:9/C]",
				titles(manager.getPodcasts()));
		// as the podcast's edit screen saves a new view priority: the list re-sorts
		Podcast c = (Podcast) manager.getPodcasts().elementAt(2);
		c.setViewPriority(1);
		manager.setPodcastAltered(c);
		assertEquals("[http://127.0.0.1:9/C, http://127.0.0.1:9/a, http://127.0.0.1:9/b]",
				titles(manager.getPodcasts()));
	}

	private static String titles(Vector v) {
		Vector<String> t = new Vector<>();
		for (Object o : v) {
			t.add(o instanceof Folder ? ((Folder) o).getTitle() : ((Podcast) o).getTitle());
		}
		return t.toString();
	}
}
