package net.belrazo.podtrapper.plat.concrete.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;

import org.junit.Test;

public class CrashReportTest extends ProgramTest {
	@Test
	public void uncaughtExceptionIsWrittenAndPostedAtTheNextStart() throws Exception {
		PodcatcherService s = Host.startService();
		FileFilter traces = f -> f.getName().endsWith(".stacktrace");
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		t.start();
		t.join();
		File[] written = s.getFilesDir().listFiles(traces);
		assertEquals(1, written.length);
		assertTrue(written[0].getName().startsWith("podtrapper_3.0.20-"));

		AtomicReference<String> posted = new AtomicReference<>();
		Host.serve("/ptstack.pl", x -> {
			posted.set(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		Host.stopService();
		// The next start is a new process: the list of report files it found earlier is gone.
		Field found = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
		found.setAccessible(true);
		found.set(null, null);
		s = Host.startService();
		Host.waitFor("report posted and removed", () -> posted.get() != null && !written[0].exists());
		String body = URLDecoder.decode(posted.get(), "UTF-8");
		assertTrue(body, body.startsWith("POST package_name=net.belrazo.podtrapper&package_version=podtrapper_3.0.20&"));
		assertTrue(body, body.contains("java.lang.IllegalStateException: crash for the report"));
	}
}
