package net.belrazo.podtrapper.plat.concrete.err;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The exceptionhandler that collects all exceptions from your application and
 * writes it to a text file.<br>
 * It can be submitted to your own http post script.
 */
public class ExceptionHandler {
	public static String TAG = "com.nullwire.trace.ExceptionsHandler";
	/**
	 * Filled by a search and reused until the next send or submit clears it.
	 */
	private static String[] stackTraceFileList = null;


	/**
	 * Register DefaultExceptionHandler
	 * 
	 * @param context
	 */
   public static boolean register(final Context context) {
     // This also fills G from the package manager, so it runs before the handler is installed and
     // uses those paths.
     boolean sent = sendStackTraces(context);		
     final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

     if (currentHandler != null) {
    	 Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
     }

     // if we are already registered, do not override
     if(!(currentHandler instanceof DefaultExceptionHandler)) {
        // Wraps the previous handler so it still runs after the report is saved; it may be null if
        // none was set.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
              currentHandler));
     }

		return sent;
	}

	/**
	 * Send any stack traces to the server. useful from within the Activity for
	 * debugging catched exceptions.
	 * 
	 * @param context
	 */
	public static boolean sendStackTraces(final Context context) {
		Log.i(TAG, "Registering default exceptions handler");

		// get package info
		final PackageManager pm = context.getPackageManager();
		try {
			final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			G.APP_VERSION = pi.versionName;
			G.APP_PACKAGE = pi.packageName;
			G.FILES_PATH = context.getFilesDir().getAbsolutePath();
			G.PHONE_MODEL = Build.MODEL;
			G.ANDROID_VERSION = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		boolean stackTracesFound = false;
		// Only files already on disk count; new reports are picked up on a later call.
		stackTraceFileList = null;
		if (searchForStackTraces().length > 0) {
			stackTracesFound = true;
		}

		// if we found any ...send them
		if (stackTracesFound) {
			// Uploading runs on its own thread so the caller is not held up by network I/O.
			Thread thread = new Thread() {
				@Override
				public void run() {
					submitStackTraces();
				}
			};
			thread.start();
		}

		// True means files were found, not that they were delivered.
		return stackTracesFound;

	}

  public static void register(final Context context, final String url) {
	   Log.i(TAG, "Registering default exceptions handler: " + url);

		// Set before register so the upload thread it may start posts here.
		G.URL = url;
		register(context);
	}

	/*
	 * Search for stack trace files; the result is cached
	 */
	private static String[] searchForStackTraces() {

		if (stackTraceFileList != null) return stackTraceFileList;

		// Try to create the files dir
		File dir = new File(G.FILES_PATH + "/");
		// The result is ignored; the directory may already exist.
		dir.mkdir();

		// See if we already have reports
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		// Holds bare file names without the directory; File.list returns null if the directory
		// cannot be read.
		stackTraceFileList = dir.list(filter);
		return stackTraceFileList;
	}

	/*
	 * Send all found stack trace files, then delete them
	 */
	public static void submitStackTraces() {
		try {
			Log.d(TAG, "Looking for exceptions in: " + G.FILES_PATH);
			stackTraceFileList = null;
			final String[] list = searchForStackTraces();

			if (list != null && list.length > 0) {
				Log.d(TAG, "Found " + list.length + " stacktrace(s)");
				for (int index = 0; index < list.length; index++) {
					final String traceFile = G.FILES_PATH + "/"+ list[index];
					// The file name up to the first '-' is sent as the package version.
					final String traceFileVersion = list[index].split("-")[0];
					Log.d(TAG, "Stacktrace in file '" + traceFile + "' belongs to version " + traceFileVersion);

					final StringBuilder contents = new StringBuilder();
					final BufferedReader input = new BufferedReader(new FileReader(traceFile));
					String line = null;
					String androidVersion = null;
					String phoneModel = null;
					// The first two lines are the Android version and phone model, in the order
					// DefaultExceptionHandler writes them; everything after is the body.
					while ((line = input.readLine()) != null) {
						if (androidVersion == null) {
							androidVersion = line;
							continue;
						} else if (phoneModel == null) {
							phoneModel = line;
							continue;
						}
						contents.append(line);
						contents.append(System.getProperty("line.separator"));
					}
					input.close();
					
					String stacktrace = contents.toString();

					Log.d(TAG, "Transmitting stack trace: " + stacktrace);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(G.URL);
					httpPost.getParams();
					// Disables "Expect: 100-continue" so the form body goes out with the request.
					httpPost.getParams().setBooleanParameter(
							"http.protocol.expect-continue", false);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("package_name",
							G.APP_PACKAGE));
					nvps.add(new BasicNameValuePair("package_version", traceFileVersion));
					nvps.add(new BasicNameValuePair("phone_model", phoneModel));
					nvps.add(new BasicNameValuePair("android_version", androidVersion));
					nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

					httpPost.addHeader("User-Agent", "PodTrapper Stack Trace Reporter");
					//We don't care about the response, so we just hope it succeeded
					try {
						httpClient.execute(httpPost);
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Delete always
			try {
				// Runs even after a failed or partial upload, so each report file gets at most one
				// upload attempt.
				final String[] list = searchForStackTraces();
				for (int index = 0; index < list.length; index++) {
					final File file = new File(G.FILES_PATH + "/"+ list[index]);
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
