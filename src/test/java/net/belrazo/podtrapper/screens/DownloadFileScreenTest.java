package net.belrazo.podtrapper.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;
import net.belrazo.podtrapper.download.Media;
import net.belrazo.podtrapper.screens.filebrowser.FileExplorerScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class DownloadFileScreenTest extends ProgramTest {
	@Test
	public void downloadsUrlIntoFolderChosenInFileExplorer() throws Exception {
		PodcatcherService service = Media.start();
		File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
		folder.mkdirs();
		byte[] body = Media.body();
		String url = Host.serve("/files/talk.mp3", "audio/mpeg", body);

		DownloadFileScreen screen = Host.open(DownloadFileScreen.class, DownloadFileScreen.createIntent(service));
		Media.click(screen, "Choose Folder");
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		FileExplorerScreen explorer = Host.open(FileExplorerScreen.class, request.intent);
		Host.waitFor("roots", () -> Lists.rows(explorer).size() == 1);
		Lists.context(explorer, Lists.rows(explorer).get(0), "Go into");
		Host.waitFor("Saved listed", () -> Lists.rows(explorer).toString().contains("Saved"));
		Object saved = Lists.rows(explorer).stream().filter(r -> r.toString().equals("Saved")).findFirst().get();
		Lists.context(explorer, saved, "Select");
		shadowOf(screen).receiveResult(request.intent, shadowOf(explorer).getResultCode(),
				shadowOf(explorer).getResultIntent());

		screen.url.setText(url);
		Media.click(screen, "Start Download");
		File saved2 = new File(folder, "talk.mp3");
		Host.waitFor("file downloaded", () -> saved2.length() == body.length);
		assertArrayEquals(body, Files.readAllBytes(saved2.toPath()));
	}
}
