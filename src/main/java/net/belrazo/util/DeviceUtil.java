/*
 * Gathers device helpers for an Android app: device-model checks, an email sender that writes an
 * optional attachment to external storage and opens a chooser, a hash of the app's signing
 * certificates, screen-size conversions and date formatting. Several answers are computed once and
 * kept in static fields, so the first caller's context or screen decides them. Several hardware
 * queries return fixed values. Error reports and clock listeners are handed to other app classes.
 */
package net.belrazo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.concrete.CentralizedListener;
import net.belrazo.podtrapper.plat.concrete.err.DefaultExceptionHandler;
import net.belrazo.podtrapper.plat.concrete.err.ExceptionHandler;
import net.belrazo.podtrapper.screens.AndroidScreen;
import net.rim.device.api.system.DeviceInfo;

public class DeviceUtil {
    
    /**
     * A compile-time constant, so branches on it are settled when compiling.
     */
    public static final boolean IS_ANDROID = true;  
    
    /**
     * Lazily filled caches; the checked and fetched flags, and -1 for the sizes, mark values not
     * yet computed.
     */
    private static boolean checkedCDMA = false;
    private static boolean isCDMA = false;   
    private static String signatures = null;
    private static int pixelsPerMm = -1;
    private static int minClickableSize = -1;

    private static boolean touchScreenFetched = false;
    private static boolean isTouchScreen = false;
    
    /**
     * Computed once from the device name: true when it ends in "30" or "30m", starts with "95" or
     * equals "8350i"; a null name gives false.
     */
    public static boolean isCDMA() {
        if (!checkedCDMA) {
            String devName = DeviceInfo.getDeviceName();
            if (devName == null) {
                isCDMA = false;
            } else {
                if (devName.endsWith("30") || devName.endsWith("30m") || devName.startsWith("95") || devName.equals("8350i"))  {
                    isCDMA = true;
                }
            }
            checkedCDMA = true;
        }
        return isCDMA;
    }
    
    public static boolean isStorm() {
        return false;
    }

    public static boolean needsSeekHelp() {
        return false;
    }

    public static void email(Context context, String toName, String toAddr, String subject, String content, String attachmentName, String attachmentType, byte[] attachmentData) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        File folder = Environment.getExternalStorageDirectory();        
        File file = null;
        FileOutputStream fos = null;
        // The do-while(false) lets a successful write break out. A failed write falls through with
        // file null, so the email goes out with the text body instead.
        do {
            if (attachmentName != null) {
                if (folder.exists()) {
                    try {
                        file = new File(folder,attachmentName);
                        fos = new FileOutputStream(file,false);
                        fos.write(attachmentData);
                        fos.close();
                        fos = null;
                        break;
                    } catch (Exception e) {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e2) {
                            }
                        }
                        if (file != null) {
                            file.delete();
                            file = null;
                        }
                    } catch (Error e) {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e2) {
                            }
                        }
                        throw e;
                    }
                }
            }
        } while(false);

        String[] tos = new String[] { toAddr };
        emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, tos);
        emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // When an attachment was written, the file is attached and content is not added as text;
        // otherwise content becomes the body.
        if (file != null && file.exists()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));            
        } else {
            emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, content);
        }
        // With no attachment type given, the type falls back to "message/rfc822".
        emailIntent .setType( attachmentType != null ? attachmentType : "message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, "Send Email..."));
    }
        
    public static void emailDev(Context context, String subject, String content, String attachmentName, String attachmentType, byte[] attachmentData) {
        email(context, Podcatcher.APP_NAME + " Support", Podcatcher.APP_EMAIL, subject, content, attachmentName, attachmentType, attachmentData);
    }
    
    public static void emailDev(Context context, String subject, String content) {
        email(context, Podcatcher.APP_NAME + " Support", Podcatcher.APP_EMAIL, subject, content, null, null, null);
    }
    
    public static String getBbOsVersion() {
        return "Unknown";
    }

    /**
     * Computes a short identifier of the app's signing certificates once per process and caches
     * it.
     */
    public static String getSignature(Context context) {
        if (signatures == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] sigs = info.signatures;
                // Sorting by char string makes the result independent of the order in which the
                // package manager lists signatures; null strings sort first.
                Arrays.sort(sigs, new Comparator<Signature>() {
                    public int compare(Signature object1, Signature object2) {
                        String s1 = object1.toCharsString();
                        String s2 = object2.toCharsString();
                        return s1 == null ? s2 == null ? 0 : -1 : s2 == null ? 1 : s1.compareTo(s2);
                    }});
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < sigs.length; i++) {
                    if (i != 0) {
                        b.append(',');
                    }
                    b.append(sigs[i].toChars());
                }
                if (b.length() == 0) {
                    signatures = "NONE";
                } else {
                    // The hex form of the joined string's hashCode; for example, a hash of 255
                    // gives "ff". No signatures gives "NONE", any exception gives "ERR", and both
                    // are cached like a real result.
                    signatures = Integer.toHexString(b.toString().hashCode());
                }
            } catch (Exception e) {
                signatures = "ERR";
            }
        }
        return signatures;
    }

    public static boolean isStormInCompatMode() {
        return false;
    }
    
    public interface RealTimeClockListener {
        void clockUpdated();
    }

    /**
     * Calls clockUpdated once right after registering, so the listener gets an update without
     * waiting for the first one from CentralizedListener.
     */
    public static void addRealTimeClockListener(RealTimeClockListener t) {
        CentralizedListener.addRealTimeClockListener(t);
        if (t != null) {
            t.clockUpdated();
        }
    }
    public static void removeRealTimeClockListener(RealTimeClockListener t) {
        CentralizedListener.removeRealTimeClockListener(t);
    }

    public static boolean isSureType() {
        return false;
    }
    
    public static int mmToPixels(AndroidScreen screen, int mm) {
        if (pixelsPerMm == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            screen.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // ydpi divided by 25.4 and truncated; for example, 160 dpi gives 6 px per mm, so 10 mm
            // gives 60 px. It is measured from the first screen passed and reused for all later
            // calls.
            pixelsPerMm = (int)(((double)dm.ydpi) / 25.4d);
        }
        return pixelsPerMm * mm;
    }
    
    /**
     * isTouchScreen returns true here, so this is 10 mm in pixels, cached after the first call.
     */
    public static int getMinClickableSize(AndroidScreen context) {
        if (minClickableSize < 0) {
            if (isTouchScreen()) {
                minClickableSize = mmToPixels(context, 10);
            } else {
                minClickableSize = 1;
            }
        }
        return minClickableSize;
    }
    
    
    public static final boolean isTouchScreen() {
        if (! touchScreenFetched) {
            isTouchScreen = true;
            touchScreenFetched = true;
        }
        return isTouchScreen;
    }

    public static final boolean isLocked() {
        return false;
    }

    public static String getDateAsString() {
        return DateFormat.format("MM/dd/yyyy kk:mm:ss z", System.currentTimeMillis()).toString();
    }
    public static String dateMillisToString(long millis) {
        // -1 stands for no date and yields an empty string.
        return millis == -1 ? "" : DateFormat.format("MM/dd/yyyy", millis).toString();
    }
    
    /**
     * A null context skips registration, and any exception from registering is swallowed so thread
     * startup goes on.
     */
    public static void doThreadStartup(Context context) {
        if (context != null) {
            try {
                ExceptionHandler.register(context);
            } catch (Exception e) {}
        }
    }
    
    /**
     * Returns the full printed stack trace, including causes, as text.
     */
    public static String throwableToString(Throwable t) {
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        t.printStackTrace(pw);
        return w.toString();
    }
    
    public static void report(PodcatcherService service, String string,
            Throwable e) {
        // Wraps the message and the cause in a new Exception so the report carries both.
        DefaultExceptionHandler.reportException(service, new Exception(string, e), true);        
    }
    
}
