/*
 * Supplies the Platform services the app core calls: a BBDataStoreOS data store, BBFile-based file
 * access and storage roots, and a lazily built list of downloaders. The Wi-Fi and cellular
 * downloaders share one ConnectivityManager obtained through AndroidDumbDownloader. Static helpers
 * print console lines to standard error and sort arrays with the imported comparator-based sort.
 * File system listeners, desktop logging and diagnostics are accepted but do nothing, and
 * scheduleRestart hands off to AlarmReceiver.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.net.ConnectivityManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.FileSystemListener;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.plat.Platform;
import net.belrazo.podtrapper.plat.concrete.dl.AndroidCellDownloader;
import net.belrazo.podtrapper.plat.concrete.dl.AndroidDumbDownloader;
import net.belrazo.podtrapper.plat.concrete.dl.AndroidWifiDownloader;
import net.rim.device.api.util.Arrays;
import net.rim.device.api.util.Comparator;

public class ConcretePlatform implements Platform {
    static final long PERSISTENT_STORE_ID = -1784611314496952747L;

    private BBDataStoreOS store;
    private Vector downloaders;

    private PodcatcherService service;

    public ConcretePlatform(PodcatcherService service) {
        this.store = new BBDataStoreOS(service);
        this.service = service;
    }

    public BBDataStoreOS getDataStore() {
        return store;
    }

    public PFile getFile(String s) throws IOException {
        return BBFile.getFile(service, s);
    }

    /**
     * Built on the first call and cached, so later calls return the same Vector.
     */
    public Vector getDownloaders() {
        if (downloaders == null) {
            downloaders = loadDownloaders();
        }
        return downloaders;
    }

    private Vector loadDownloaders() {
        Vector v = new Vector();
        ConnectivityManager man = AndroidDumbDownloader.getConnectivityManager(service);
        // The Wi-Fi downloader is added before the cellular one, so it comes first in the returned
        // Vector.
        v.addElement(new AndroidWifiDownloader(service, man));
        v.addElement(new AndroidCellDownloader(service, man));
        return v;
    }

    public Enumeration listRoots() {
        return BBFile.listRoots();
    }

    /**
     * Turns each root path into a PFile through getFile; an IOException from any root ends the
     * whole call.
     */
    public Enumeration listRootFiles() throws IOException {
        Enumeration e = listRoots();
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            String rootPath = (String) e.nextElement();
            v.addElement(getFile(rootPath));
        }
        return v.elements();
    }

    public static boolean isAndroid() {
        return false;
    }
    
    /**
     * Each console overload prints the class name, a colon and a space, then the arguments run
     * together with no separators and a newline; for example, console("X", "a", "b") prints "X:
     * ab".
     */
    public static void console(String className, String a) {
        System.err.print(className);
        System.err.print(": ");
        System.err.println(a);
    }
    
    public static void console(String className, String a, String b) {
        System.err.print(className);
        System.err.print(": ");
        System.err.print(a);
        System.err.println(b);
    }
    
    public static void console(String className, String a, String b, String c) {
        System.err.print(className);
        System.err.print(": ");
        System.err.print(a);
        System.err.print(b);
        System.err.println(c);
    }
    
    public static void console(String className, String a, String b, String c, String d) {
        System.err.print(className);
        System.err.print(": ");
        System.err.print(a);
        System.err.print(b);
        System.err.print(c);
        System.err.println(d);
    }
    
    public static void console(String className, String a, String b, String c, String d, String e) {
        System.err.print(className);
        System.err.print(": ");
        System.err.print(a);
        System.err.print(b);
        System.err.print(c);
        System.err.print(d);
        System.err.println(e);
    }

    public static void arraySort(Object[] a, Comparator c) {
    	Arrays.sort(a, c);
    }

    public void logToDesktop(String text) {
        // unsupported
    }

	@Override
	public void deregisterFileSystemListener(FileSystemListener l, String path) {
		// unsupported		
	}

	@Override
	public void registerFileSystemListener(FileSystemListener l, String path) {
		// unsupported
		
	}

	@Override
	public void startDiagnostic() {
		// unsupported
		
	}

	@Override
	public PFile getExternalStorageDir() {
		return BBFile.getExternalStorageDir(service);
	}

    @Override
    public void scheduleRestart() {
        // Delegates to AlarmReceiver.scheduleUpdate, passing the service as the context.
        AlarmReceiver.scheduleUpdate(service);
    }
}
