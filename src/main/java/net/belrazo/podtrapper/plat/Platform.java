package net.belrazo.podtrapper.plat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;

public interface Platform {
	/**
	 * Bit flags, combined with OR. Example: 0x02 | 0x08 = 0x0A means wifi, and only while
	 * charging.
	 */
	public static final int TRANSPORT_CLASS_DESKTOP  = 0x01;
	public static final int TRANSPORT_CLASS_WIFI     = 0x02;
	public static final int TRANSPORT_CLASS_OTA      = 0x04;
	/**
	 * This flag and BACKGROUND are conditions checked by Downloader rather than transports.
	 */
	public static final int TRANSPORT_CLASS_WHILE_CHARGING = 0x08;
	public static final int TRANSPORT_CLASS_BACKGROUND = 0x10;

	/** Get the external storage directory on this device
	 * 
	 * @return The directory that the user should choose to be their storage point.
	 */
	public PFile getExternalStorageDir();
	
	/** Turn a string path into a FileConnection-like object.
	 * 
	 * @param path the URI-like path to retrieve.
	 * @return the object for this connection.
	 * @throws IOException if we can't access this file at all.
	 */
	public PFile getFile(String path) throws IOException;
	
	public Enumeration listRoots();

	public Vector getDownloaders();

	public BBDataStoreOS getDataStore();

	public void registerFileSystemListener(FileSystemListener listener, String uniquePathPrefix);
	/**
	 * Must be given the same listener and prefix that were used to register.
	 */
	public void deregisterFileSystemListener(FileSystemListener listener, String uniquePathPrefix);


	public void scheduleRestart();
	
	public void startDiagnostic();
	
	public void logToDesktop(String message);
}
