package net.belrazo.podtrapper.plat.concrete.err;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.util.DeviceUtil;

/**
 * <div>Exception handler that handles all Exceptions and Errors for all threads.</div>
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UNHANDLED_EXCEPTION";
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	// constructor
	/**
	 * Constructor saving the default exception handler.
	 * @param pDefaultExceptionHandler
	 *          default exception handler
	 */
	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}
	
	/**
	 * Handles the exception by first saving it to a file and then passing it on to the original exception handler.
	 * @param t
	 *                         the thread that has an uncaught exception
	 * @param e
	 *                         the exception that was thrown
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The report must be on disk before delegating, because the previous handler may end the
		// process; with a null context nothing is sent from here.
		reportException(null, e, false);
		defaultExceptionHandler.uncaughtException(t, e);	
	}

	/**
	 * Report off exceptions, whether it be by real error handling or caught off errors that shouldn't happen.
	 * @param context
	 * @param e
	 * @param sendNow
	 */
	public static void reportException(final Context context, final Throwable e, final boolean sendNow) {
    	final Writer result = new StringWriter();
    	final PrintWriter printWriter = new PrintWriter(result);
    	e.printStackTrace(printWriter);

    	// save stack trace to file
    	try {
    		// The random suffix (0 to 99998) keeps reports from one version apart; a repeated
    		// number makes FileWriter overwrite the earlier file.
    		int random = new Random().nextInt(99999);
    		// Readers split this name on '-', so "podtrapper_1.2-4711.stacktrace" is reported as
    		// version "podtrapper_1.2".
    		final String filename = "podtrapper_" + Podcatcher.APP_VERSION + "-" + Integer.toString(random);
    		Log.d(TAG,"Writing unhandled exception to: "+G.FILES_PATH+"/"+filename+".stacktrace");
    		final BufferedWriter bos = new BufferedWriter(new FileWriter(G.FILES_PATH+"/"+filename+".stacktrace"));
    		// Header lines are read back in this order by ExceptionHandler.submitStackTraces()
    		bos.write(G.ANDROID_VERSION + "\n");
    		bos.write(G.PHONE_MODEL + "\n");
    		// The reader consumes only two header lines, so this date arrives as the first line of
    		// the stacktrace body.
    		bos.write(DeviceUtil.getDateAsString() + "\n");
    		bos.write(result.toString());
    		bos.flush();
    		bos.close();
    	} catch (Exception ebos) {
    		ebos.printStackTrace();
    	}
    	Log.d(TAG,result.toString());

    	// Sending needs a context to look up package info.
    	if (sendNow && (context != null)) {
    		ExceptionHandler.sendStackTraces(context);
    	}
	}
}
