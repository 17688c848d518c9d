package net.belrazo.podtrapper.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.plat.concrete.err.G;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The Android host's part, which Robolectric leaves to the test: it creates the real
 * PodcatcherService, hands its binder to the screens' bindService, serves the program's servers
 * from this machine, tells what free space the storage has, and runs the main looper while the
 * program's own threads work.
 */
public final class Host {
	private Host() {
	}

	/** Where the program's servers are: nothing listens there unless a test serves it. */
	public static String server = "http://127.0.0.1:9";

	/** Points every server URL of the program at this machine. */
	public static void pointUrlsAt(String base) {
		server = base;
		Podcatcher.VERSION_URL = base + "/version.pl";
		Podcatcher.HELP_SITE = base + "/help.pl?page=";
		Podcatcher.PODCAST_BROWSE_URL = base + "/browse.pl";
		Podcatcher.PODCAST_RECOMMEND_URL = base + "/recommend.pl?anonId=";
		CorpSettings.OPML_URL = base + "/opml.xml";
		G.URL = base + "/ptstack.pl";
	}

	private static HttpServer httpServer;

	/** The service the running test started. */
	private static PodcatcherService current;

	/** Destroys the test's service, as Android does when the process ends. */
	public static void stopService() {
		if (current != null && !current.isStopped()) {
			current.onDestroy();
		}
		current = null;
	}

	/**
	 * Serves body at path from a server on 127.0.0.1, and points the program's URLs at it.
	 * Returns the full URL. A later call for the same path replaces the body.
	 */
	public static String serve(String path, String contentType, byte[] body) {
		return serve(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Serves path with the given handler from the local server; returns the full URL. */
	public static synchronized String serve(String path, HttpHandler handler) {
		String url = url(path);
		try {
			httpServer.removeContext(path);
		} catch (IllegalArgumentException notServedYet) {
		}
		httpServer.createContext(path, handler);
		return url;
	}

	/**
	 * The full URL of path on the local server, which starts (and the program's URLs point at it)
	 * if it has not yet.
	 */
	public static synchronized String url(String path) {
		if (httpServer == null) {
			try {
				httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			httpServer.start();
		}
		pointUrlsAt("http://127.0.0.1:" + httpServer.getAddress().getPort());
		return server + path;
	}

	/**
	 * Gives every storage path 400 MB free: Robolectric reports none unless told, and downloads
	 * check it. A test may still register less for a deeper path, which then wins.
	 */
	public static void registerFreeSpace() {
		ShadowStatFs.registerStats("/", 200000, 100000, 100000);
	}

	/**
	 * Starts the service with free space on the storage, its startup version check answered
	 * (no newer version), so that a test never meets the answer an earlier test served.
	 */
	public static PodcatcherService startServiceWithFreeSpace() {
		serve("/version.pl", "text/plain", "PTVC1 0.1 x".getBytes());
		registerFreeSpace();
		return startService();
	}

	/** Creates the service as Android would for the first screen, and waits for its startup. */
	public static PodcatcherService startService() {
		pointUrlsAt(server);
		PodcatcherService.instance = null;
		final PodcatcherService service = Robolectric.buildService(PodcatcherService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PodcatcherService.class),
				service.onBind(null));
		waitFor("service startup", () -> PodcatcherService.instance == service);
		current = service;
		return service;
	}

	/** Runs the main looper for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		} while (System.currentTimeMillis() < end);
	}

	/** Moves the main looper's clock, which the media player runs on, that many seconds on. */
	public static void advanceClock(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper until the condition holds; fails after 60 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
