package net.belrazo.podtrapper;

/**
 * The final flags are compile-time constants, fixed per build. The non-final String fields can be
 * reassigned at run time.
 */
public class CorpSettings {
	
	public static final boolean CORPORATE_MODE = false;
	
	public static final boolean IGNORE_REGISTRATION_ALTOGETHER = false;
	
	public static final boolean CORP_ALLOW_UPDATES = false;
	
	public static final boolean ALLOW_PODCAST_DELETION = true;
	
	public static final boolean ALLOW_PODCAST_ADDITION = true;
	
	// The url of the OPML file:
	public static String OPML_URL = "http://podcasts.example/t/google-reader-subscriptions.xml";
	
	// The list of allowed podcasts, if any.
	public static String[] ALLOWED_PODCAST_LIST = null;
	
	// Message shown when an action isn't allowed, if set.
	public static String DISALLOWED_MESSAGE = null;
	
	// The text that gets put at the top of every screen, if set.
	public static String MAIN_SCREEN_MESSAGE = null;
	
	
	// The corporate key.
	public static String CORPORATE_KEY = "";
	
	// The label that gets put in front of the corporate key.
	public static String CORPORATE_LABEL = "The Source";

	// Should the "email developer" menu item be shown in the settings menu?
	public static final boolean DISPLAY_EMAIL_DEVELOPER = false;
	
	// The "email developer" item is always shown.
	public static boolean displayEmailDeveloperItem() {
		// Returns true whatever DISPLAY_EMAIL_DEVELOPER holds.
		return true;
	}
	
	public static final boolean ALLOW_FILE_PLAYBACK = true;
}
