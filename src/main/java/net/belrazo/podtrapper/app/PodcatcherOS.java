package net.belrazo.podtrapper.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import net.belrazo.podtrapper.R;
import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.screens.PodcatcherMainScreenOS;
import net.belrazo.podtrapper.test.Log;
import net.belrazo.util.FontUtils;
import net.rim.device.api.ui.Font;

/**
 * Platform-level helpers. Settings are stored in the OsLevelPrefs shared preferences and cached in
 * static fields for the life of the process.
 */
public class PodcatcherOS extends Podcatcher {
    
    public static final int    HANDANGO_BUILD = 100;
    public static final int    PENDING_INTENT_REQUEST_CODE_NOTIFICATION = 1000;
    
    public static String JDE_TARGET = "Android_1.5";
    /**
     * -1 means the value has not yet been read from the preferences.
     */
    private static int fontSize = -1;
    private static String OS_PREFS = "OsLevelPrefs";
    private static String FONT_SIZE = "fontSize";
    private static String RUN_ON_START = "runOnStart";
    private static int runOnStart = -1;
    
	public static ContextRunnable getHardExitContextRunner() {
    	return(new ContextRunnable() { public void run(Context c) { hardExit(); }});
    }
    
    public static Runnable getHardExitRunner() {
    	return(new Runnable() { public void run() { hardExit(); }});
    }
  
    public static boolean useLargeIcons() {
    	return(false);
    }
   
    
    public static void startForegroundService(PodcatcherService service) {
    	int icon = R.drawable.icon;
    	CharSequence text = "PodTrapper is Playing";
    	long when = System.currentTimeMillis();

    	Notification notif = new Notification(icon, text, when);
    	Intent notifIntent = new Intent(service, PodcatcherMainScreenOS.class);
    	notifIntent.putExtra("net.belrazo.podtrapper.screens.PodcatcherMainScreen.source", 3);
    	// With a fixed request code and flags 0, repeated calls return the existing matching
    	// PendingIntent. Extras are not part of that match, so the extras set on the first call
    	// are kept.
    	PendingIntent realIntent = PendingIntent.getActivity(service, PENDING_INTENT_REQUEST_CODE_NOTIFICATION, notifIntent, 0);
    	
    	notif.setLatestEventInfo(service, "PodTrapper", text, realIntent);
    	// The same id is passed to stopForegroundCompat. Both calls must use the same id for stop
    	// to remove this notification.
    	service.startForegroundCompat(R.string.service_started, notif);
    }
    
    public static void stopForegroundService(PodcatcherService service) {
    	service.stopForegroundCompat(R.string.service_started);
    }
    
    public static void triggerDownloadNotification(PodcatcherService p) {}
    
  	public static void cancelNotifications() {}
  	
  	/**
  	 * Load a font with a given ID to be used on android
  	 * @param fontId the id of the font to be load
  	 * @param defaultSize default size to be used
  	 * @return the font of the given size
  	 * 
  	 */
  	public static Font loadFont(int fontId, int defaultSize) {
  		Font f;
  		
  		// Each font id maps to a style (0 plain, 1 bold) and a size percent
  		switch (fontId) {
     		// Example: id 1 asks for bold at 70 percent of defaultSize. Any unlisted id falls back
     		// to plain at 100 percent.
     		case 1: f = FontUtils.getRelativeFont(1, 70, defaultSize); break;
	        case 2: f = FontUtils.getRelativeFont(0, 100, defaultSize); break;
	        case 3: f = FontUtils.getRelativeFont(1, 100, defaultSize); break;
	        case 4: f = FontUtils.getRelativeFont(0, 70, defaultSize); break;
	        case 5: f = FontUtils.getRelativeFont(0, 70, defaultSize); break;
	        case 6: f = FontUtils.getRelativeFont(1, 70, defaultSize); break;
	        case 7: f = FontUtils.getRelativeFont(0, 100, defaultSize).setAndroidColor(Color.WHITE); break;
	        default: f = FontUtils.getRelativeFont(0, 100, defaultSize);
  		}
  		
  		return f;
  	}
  	
  	/**
  	 * Get the font size used by the application
  	 */
  	public static int getDefaultFontSizePercent(AndroidScreen context) {
  		// Read once per process. A missing key gives 100 percent.
  		if (fontSize == -1) {
  			// Check the prefs to see if we have set a font size
  	        SharedPreferences prefs = context.getSharedPreferences(OS_PREFS, 0);
  	        fontSize = prefs.getInt(FONT_SIZE, 100);
  		}
  		
  		return fontSize; 
  	}
  	
  	/**
  	 * Sets the font size for all of our screens
  	 */
  	public static void setDefaultFontSizePercent(AndroidScreen context, int size) {
  		// Set the font size (for all screens)
	    SharedPreferences prefs = context.getSharedPreferences(OS_PREFS, 0);
	    SharedPreferences.Editor editor = prefs.edit();

	    editor.putInt(FONT_SIZE, size);
	    editor.commit();
	    // The cache is updated as well as the preference, so later reads return the new size
	    // without going back to the preferences.
	    fontSize = size;
	    
  	}
  	
  	/**
  	 * Returns true if we should try running the app on startup
  	 */
  	public static boolean getRunOnStart(Context context) {
  		// Stored as 1 or 0. A missing key reads as 0, which means false.
  		if (runOnStart == -1) {
	        SharedPreferences prefs = context.getSharedPreferences(OS_PREFS, 0);
	        runOnStart = prefs.getInt(RUN_ON_START, 0);
  		}
  		
  		return (runOnStart == 1);
  	}
  	
  	public static void setRunOnStart(Context context, boolean val) {
  		runOnStart = (val ? 1 : 0);
  		
	        SharedPreferences prefs = context.getSharedPreferences(OS_PREFS, 0);
	        SharedPreferences.Editor editor = prefs.edit();

	        editor.putInt(RUN_ON_START, runOnStart);
	        editor.commit();
  	}
  	
  	/**
  	 * Returns the default font size in pixels
  	 */
  	public static int getSystemDefaultFontSize(AndroidScreen context) {
  	    // A throwaway TextView is made to read the platform's default text size. The cast
  	    // truncates, so 22.5 pixels becomes 22.
  	    TextView text = new TextView(context);
        return (int)text.getTextSize();
  	}
    	
    /**
     * Creates a LogListener to use for logging from the Podcatcher
     */
    public static Log.LogListener getLogListener() {
    	return (new Log.LogListener() {
    		public void log(String tag, String m1, String m2, String m3, String m4, String m5) {
    			String message = m1;
    			// m3 to m5 are appended only when m2 is non-null. With m2 null, only m1 is logged.
    			if (m2 != null) {
    				StringBuilder b = new StringBuilder();
    				b.append(m1);
    				b.append(m2);
    				if (m3 != null) { b.append(m3);}
    				if (m4 != null) { b.append(m4);}
    				if (m5 != null) { b.append(m5);}
    				message = b.toString();
    			}
    			android.util.Log.i(tag,message);
    		}
    	});
    }
    
   
    /**
     * Ends the whole process with status 0. Code after this call does not run.
     */
    private static void hardExit() { System.exit(0); }
}
