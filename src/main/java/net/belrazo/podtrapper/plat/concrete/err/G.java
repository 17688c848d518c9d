/*
 * Static, mutable settings shared by the crash-report code; ExceptionHandler.sendStackTraces
 * replaces the path, version, package, model and OS-release defaults with values read from the
 * Context, and report files are written and read under FILES_PATH.
 */
package net.belrazo.podtrapper.plat.concrete.err;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherOS;
import net.rim.device.api.system.DeviceInfo;

public class G {
   public static String FILES_PATH = "/sdcard/";
   
   public static String APP_VERSION = Podcatcher.APP_VERSION;
   public static String APP_PACKAGE = PodcatcherOS.JDE_TARGET;
   public static String PHONE_MODEL = DeviceInfo.getDeviceName();
   public static String ANDROID_VERSION = DeviceInfo.getPlatformVersion().toString();
   
   /**
    * URL of the http post script; must be set before calling ExceptionHandler.register(this);
    */
   public static String URL = "http://reports.example/ptstack.pl";

   public static String TraceVersion = "0.3.0";
}
