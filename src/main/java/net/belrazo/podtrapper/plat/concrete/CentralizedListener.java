/*
 * Receives the device broadcasts and call-state changes that the podcast service reacts to and
 * turns them into player, download-queue and widget actions. One receiver, registered in the
 * constructor, dispatches on the intent action. The manifest-declared MediaButtonReceiver reaches
 * it through the static running field, which the constructor sets and shutdown clears. Call state
 * and battery state are cached here and read back by getDisallowReason, and audio focus is
 * requested and abandoned on demand when the platform supports it. A minute tick fans out on a new
 * thread to weakly held clock listeners shared by all instances.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.widgets.PodTrapperWidgetProvider;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.WeakListenerUtilities;

public class CentralizedListener {
    public static long PODCAST_ADD_GUID = -632342474540302591L;
    public static long CALL_ACTION_GUID = -632342474540302590L;
    public static long PLAY_PAUSE_GUID = -632342474540302589L;
    public static long BRING_TO_FRONT = 4290988431619724943L;

    public final static String META_CHANGED = "com.android.music.metachanged";
    public final static String QUEUE_CHANGED = "com.android.music.queuechanged";
    public final static String PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";
    public final static String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    public final static String ASYNC_OPEN_COMPLETE = "com.android.music.asyncopencomplete";
    
    public final static String ACTION_WIDGET = "net.belrazo.podtrapper.ACTION_WIDGET";
    
    /**
     * Maximum gap in milliseconds between a screen off and the following screen on (or the
     * reverse) for the pair to count as one play/pause press.
     */
    private final static long ON_OFF_THRESHOLD = 1000L;

    private TelephonyManager telephonyManager;
    /**
     * Last call state seen; only changes are acted on in callStateChanged. Stays 0, which is
     * CALL_STATE_IDLE, if the telephony setup in the constructor fails.
     */
    private int callState;
    /**
     * Whether the last battery broadcast reported any power source plugged in, meaning a nonzero
     * plugged extra.
     */
    boolean charging = false;
    /**
     * Battery percentage from the last battery broadcast. It is static so getBatteryLevel works
     * without an instance, and it is 50 until the first broadcast arrives.
     */
    private static int batteryLevel = 50;

    // our handle to the service being run
    private PodcatcherService service;

    private static final String HTC_HERO_NONSTANDARD_MEDIA_EVENT_ACTION = "android.bluetooth.avrcp.intent.action.AVRCP_PANEL_OPERATION";
    /**
     * A media key press whose down time is closer than this many milliseconds to the previous one
     * is dropped as a duplicate.
     */
    private static final long MEDIA_KEY_INTERVAL = 150L;  

    /** The running service's listener, which MediaButtonReceiver hands its broadcasts to. */
    private static CentralizedListener running;

    /** The media-button receiver component PlayerManagerOS registers (declared in the manifest). */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The static field is read once into a local so that a shutdown clearing it between
            // the null check and the call cannot cause a null dereference; broadcasts arriving
            // with no running listener are dropped.
            CentralizedListener cl = running;
            if (cl != null) cl.myReceiver.onReceive(context, intent);
        }
    }

    /**
     * Single receiver for every action the constructor registers and for media buttons forwarded
     * from MediaButtonReceiver. Any exception from a branch is caught at the end and reported
     * through DeviceUtil.report.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        // Down time of the last media key, whether accepted or dropped; it starts at 0 so the
        // first press always passes the debounce.
        private long lastMediaButton;
        // Time of the last unpaired screen on/off broadcast, or 0 after a pair has been consumed.
        private long lastOnOff;
        
        /** Called when the broadcast is received **/
        public void onReceive(final Context context, final Intent intent) {

            try {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int status = intent.getIntExtra("plugged", 0);
                    boolean plugged = status != 0;

                    boolean check = false;
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Scales the raw level to a percentage; for example, level 37 on scale 50
                    // gives 74.
                    int newLevel = (int) ((100 * level) / scale);
                    if (plugged != charging) {
                        check = true;
                        charging = plugged;
                    }
                    if (newLevel != batteryLevel) {
                        check = true;
                        batteryLevel = newLevel;
                    }
                    // The download queue is rechecked only when the plugged state or the
                    // percentage actually changed, not on every battery broadcast.
                    if (check) {
                        service.getDownloadQueue().checkCurrentDownload(false);
                    }
                } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                    // Clock listeners run on a fresh thread so their work does not hold up the
                    // receiver's onReceive.
                    new Thread() {
                        public void run() {
                            fireTimeChange();
                        }
                    }.start();

                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    // Errors from the connectivity recheck are logged here rather than reported by
                    // the outer catch.
                    try {
                        service.getDownloadQueue().checkCurrentDownload(false);
                    } catch (Exception e) {
                        service.log().log("Error receiving CONNECTIVITY_ACTION: ");
                        service.log().log(e);
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    long last = lastOnOff;
                    long time = System.currentTimeMillis();
                    long delta = time - last;
                    // A quick screen off/on toggle acts as a play/pause key
                    if (delta < ON_OFF_THRESHOLD && delta > 10) {
                        if (service.getSettings().getAndroidPowerPlayPause() && service.getPlayerManager().isListeningForKeys()) {
                            service.getKeyManager().reallyDoStuff(1);
                        }
                        lastOnOff = 0;
                    } else {
                        lastOnOff = time;
                    }
                } else if (action.equals(Intent.ACTION_CAMERA_BUTTON)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    // The camera key is consumed only when the setting is on and the player wants
                    // keys; otherwise the broadcast passes on untouched.
                    if (service.getSettings().getAndroidCameraPlayPause() && service.getPlayerManager().isListeningForKeys()) {
                        service.getKeyManager().reallyDoStuff(1);
                        try {
                            abortBroadcast();
                        } catch (Exception e) {
                            // Ignore any exceptions from this--they may be thrown depending on our current permissions
                        }
                    } 
                } else if (action.equals(ACTION_WIDGET)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    PodTrapperWidgetProvider.widgetAction(service, intent);
                    
                } else if (action.equals(Intent.ACTION_MEDIA_BUTTON) 
                        || action.equals(HTC_HERO_NONSTANDARD_MEDIA_EVENT_ACTION)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    // The nonstandard AVRCP action is handled only when Bluetooth compensation is
                    // enabled; the standard media button action always continues.
                    if ((!service.getSettings().getBluetoothCompensation()) 
                            && action.equals(HTC_HERO_NONSTANDARD_MEDIA_EVENT_ACTION)) {
                        return;
                    }
                    Parcelable o = intent
                            .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    
                    if (!(o instanceof KeyEvent)) {
                        return;
                    }
    
                    KeyEvent keyEvent = (KeyEvent) o;
                    // Only key-down events count, so each press acts once instead of once for down
                    // and again for up.
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        return;
                    }
    
                    long time = ((KeyEvent) keyEvent).getDownTime();
                    // Debounce example: down times 1000 and 1100 give a delta of 100, which is
                    // under 150, so the second event is dropped. lastMediaButton still moves to
                    // 1100, so a run of closely spaced events keeps being dropped until a gap of
                    // 150 ms occurs.
                    if ((time - lastMediaButton) < MEDIA_KEY_INTERVAL) {
                        lastMediaButton = time;
                        return;
                    }
                    lastMediaButton = time;
    
                    int keycode = keyEvent.getKeyCode();
                    if (service.getPlayerManager().isListeningForKeys()) {
                        // Each media keycode maps to a numeric code for the key manager. Other
                        // keycodes do nothing here, but they are still consumed by the
                        // abortBroadcast below.
                        switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            service.getKeyManager().reallyDoStuff(1);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            service.getKeyManager().reallyDoStuff(11);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            service.getKeyManager().reallyDoStuff(5);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            service.getKeyManager().reallyDoStuff(7);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            service.getKeyManager().reallyDoStuff(6);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            service.getKeyManager().reallyDoStuff(4);
                            break;
                        }
                        try {
                            // We must intercept so that other media apps don't interfere.
                            abortBroadcast();
                        } catch (Exception e) {
                            // Ignore any exceptions from this--they may be thrown depending on our current permissions
                        }
                    } 
                } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    service.log().log("Received Broadcast (", String.valueOf(System.currentTimeMillis()), "): ", intent.toString());
                    // Pauses only if something is playing, passing the action name as the pause
                    // reason.
                    if (service.getPlayerManager().isPlaying()) {
                        service.getPlayerManager().pause("android.media.AUDIO_BECOMING_NOISY");
                    }
                }
            } catch (Exception e) {
                DeviceUtil.report(service, "Error in centralized listener's Broadcast Receiver: ", e);
            }
        }
    };
    
    /**
     * Static nested class that holds an explicit reference instead of an implicit outer one, so
     * breakLink can cut it and later call-state callbacks become no-ops.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        private CentralizedListener mCl;
        
        public MyPhoneStateListener(CentralizedListener cl) {
            mCl = cl;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CentralizedListener cl = mCl;
            if (cl != null) {
                cl.callStateChanged(state, incomingNumber);
            }
        }
        
        public void breakLink() {
            mCl = null;
        }
    }
    private final MyPhoneStateListener phoneListener = new MyPhoneStateListener(this); 
    
    /**
     * Forwards focus changes to the private handler below; requestAudioFocus and abandonFocus both
     * pass this one instance.
     */
    private MyOnAudioFocusChangeListener audioFocusListener = new MyOnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            CentralizedListener.this.onAudioFocusChange(focusChange);
        }
    };

    /**
     * Set in the constructor from whether AudioFocusWrapper.checkAvailable completes without
     * throwing.
     */
    private boolean supportsAudioFocus = false;
    /**
     * True between a requestAudioFocus and the next abandonFocus, so abandoning without a prior
     * request does nothing.
     */
    private boolean focusRequested = false;
    
    /**
     * Ignored entirely when the ignore-audio-focus setting is on. Gaining focus ends the pause
     * reason, and every kind of loss pauses the player, including a transient loss that would
     * allow ducking.
     */
    private void onAudioFocusChange(int focusChange) {
        if (!service.getSettings().getIgnoreAudioFocus()) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.log().log("AUDIOFOCUS_GAIN");
                service.getPlayerManager().pauseReasonEnded();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.log().log("AUDIOFOCUS_LOSS");
                service.getPlayerManager().pauseForReason();
                break;
            }
        }
    }
    
    public void requestAudioFocus() {
        if (supportsAudioFocus) {
            AudioManager am = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
            // focusRequested is set after this call whatever the wrapper reports back.
            AudioFocusWrapper.requestAudioFocus(am, audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            focusRequested = true;   
        }
    }
    
    public void abandonFocus() {
        if (supportsAudioFocus && focusRequested) {
            AudioManager am = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
            AudioFocusWrapper.abandonAudioFocus(am, audioFocusListener);
            focusRequested = false;   
        }
    }

    /**
     * Private; instances come from createCentralizedListener. running is set first so forwarded
     * media buttons reach this instance at once. Each of the three setup steps has its own try, so
     * a failure in one leaves the others in place.
     */
    private CentralizedListener(PodcatcherService service, boolean isPodtrapper) {
        this.service = service;
        running = this;
        try {
            telephonyManager = (TelephonyManager) service.getServiceContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            callState = telephonyManager.getCallState();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            service.log().log("Error registering phone listener:");
            service.log().log(e);
        }
        
        try {
            // Catching Throwable rather than Exception also covers Errors such as linkage
            // failures, which likewise leave audio focus unsupported.
            AudioFocusWrapper.checkAvailable();
            supportsAudioFocus = true;
        } catch (Throwable t) {
            supportsAudioFocus = false;
        }
        
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            intentFilter.addAction(HTC_HERO_NONSTANDARD_MEDIA_EVENT_ACTION);
            intentFilter.addAction(ACTION_WIDGET);
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Receivers with higher priority get ordered broadcasts first, which lets
            // abortBroadcast in the media and camera branches stop them before lower-priority
            // receivers see them.
            intentFilter.setPriority(1010);
            // The battery broadcast is sticky, so registering delivers the current battery state
            // right away and replaces the default level of 50.
            service.getServiceContext().registerReceiver(myReceiver, intentFilter);
        } catch (Exception e) {
            service.log().log("Error setting up broadcast receiver: ");
            service.log().log(e);
        }

    }

    /**
     * Order matters. The telephony listener is deregistered and unlinked first, running is cleared
     * only if no newer instance has replaced it, and the receiver is unregistered last; an
     * exception from that last step propagates to the caller.
     */
    public void shutdown() {
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                // Ignore any errors deregistering our listeners
            }
            phoneListener.breakLink();
            telephonyManager = null;
        }
        if (running == this) running = null;
        // Throws an exception if the receiver is not registered
        service.getServiceContext().unregisterReceiver(myReceiver);
    }
    
    /**
     * Repeated reports of the same state are ignored. Any non-idle state (ringing or off-hook)
     * pauses, so ringing followed by off-hook calls pauseForReason twice; returning to idle calls
     * pauseReasonEnded.
     */
    private void callStateChanged(int state, String incomingNumber) {
    	if (callState != state) {
    		callState = state;
    		if (callState != TelephonyManager.CALL_STATE_IDLE) {
    		    service.getPlayerManager().pauseForReason();
    		} else {
    		    service.getPlayerManager().pauseReasonEnded();
    		}
    	}
    }
    
    public static CentralizedListener createCentralizedListener(PodcatcherService service,
            boolean isPodtrapper) {
        CentralizedListener inst = new CentralizedListener(service, isPodtrapper);
        return inst;
    }

    public boolean onCall() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * A call in progress takes precedence over low battery, and low battery counts only when
     * unplugged. Example: level 15 with a low-level setting of 20 gives "Battery low" when
     * unplugged and null when plugged in; null means nothing disallows.
     */
    private String disallowReason() {
        return onCall() ? "Call in progress" : (isBatteryLow() && !isPluggedIn()) ? "Battery low"
                : null;
    }

    private boolean isBatteryLow() {
        return batteryLevel < service.getSettings().getBatteryLowLevel();
    }

    public boolean isPluggedIn() {
        return charging;
    }

    public String getDisallowReason() {
        return disallowReason();
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Weak references, so registering does not keep a clock listener alive; the add and remove
     * helpers return the array to store back. The field is static, so listeners are shared across
     * instances.
     */
    private static WeakReference[] timeListeners;
    /**
     * Casts each live listener to RealTimeClockListener and calls clockUpdated on it.
     */
    private static WeakListenerUtilities.WeakListenerEventGun timeEventGun = new WeakListenerUtilities.WeakListenerEventGun() {
        public void fireEvent(Object listenerObject) {
            ((DeviceUtil.RealTimeClockListener) listenerObject).clockUpdated();
        }
    };

    public static void addRealTimeClockListener(DeviceUtil.RealTimeClockListener l) {
        timeListeners = WeakListenerUtilities.addListener(timeListeners, l);
    }

    public static void removeRealTimeClockListener(DeviceUtil.RealTimeClockListener l) {
        timeListeners = WeakListenerUtilities.removeListener(timeListeners, l);
    }

    private static void fireTimeChange() {
        WeakListenerUtilities.fireEvent(timeListeners, timeEventGun);
    }

    public boolean isBgDataEnabled() {
        ConnectivityManager mgr = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the background data setting from ConnectivityManager on each call rather than
        // caching it.
        return mgr.getBackgroundDataSetting();
    }
}
