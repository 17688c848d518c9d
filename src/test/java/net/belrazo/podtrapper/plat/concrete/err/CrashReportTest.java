/*
 * Checks the crash-report path end to end. An uncaught exception on a new thread is written to a
 * .stacktrace file in the files folder. At the next start that file is posted to the served
 * endpoint and then deleted. Between the two starts, ExceptionHandler's static stackTraceFileList
 * is cleared by reflection, because both starts share one JVM.
 */
package net.belrazo.podtrapper.plat.concrete.err;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.belrazo.podtrapper.app.Host;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.app.ProgramTest;

import org.junit.Test;

public class CrashReportTest extends ProgramTest {
	@Test
	public void uncaughtExceptionIsWrittenAndPostedAtTheNextStart() throws Exception {
		PodcatcherService s = Host.startService();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		t.start();
		// Java runs the uncaught-exception handler on the dying thread, so join returns only after
		// the report has been written.
		t.join();
		File report = null;
		for (File f : s.getFilesDir().listFiles(x -> x.getName().endsWith(".stacktrace"))) {
			// Several report files may exist; the last one holding this message is kept.
			report = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("crash for the report") ? f : report;
		}
		// The report's file name begins with the app's version tag followed by a dash.
		assertTrue(report.getName().startsWith("podtrapper_3.0.20-"));

		List<String> posted = new CopyOnWriteArrayList<>();
		// The handler records the method and the URL-decoded body, then answers 200 with no body.
		Host.serve("/ptstack.pl", x -> {
			posted.add(x.getRequestMethod() + " " + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		Host.stopService();
		// The next start is a new process: the list of report files it found earlier is gone.
		Field found = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
		found.setAccessible(true);
		found.set(null, null);
		Host.startService();
		// A final copy of report so the lambda can use it.
		File sent = report;
		Host.waitFor("report posted and removed", () -> !sent.exists()
				&& posted.stream().anyMatch(p -> p.contains("java.lang.IllegalStateException: crash for the report")));
		// The first post's form body opens with the package name and package version fields.
		assertTrue(posted.get(0), posted.get(0).startsWith("POST package_name=net.belrazo.podtrapper&package_version=podtrapper_3.0.20&"));
	}
}
