package net.belrazo.podtrapper.plat.concrete;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Enumeration;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;

/**
 * PFile backed by java.io.File. Deletions go through the deletion manager, and creating or writing
 * entries clears the podcast manager's directory cache.
 */
public class BBFile extends PFile {
	private static String FILE_PREFIX = "file://"; 
	private String path;
	private File osFile;
	private PodcatcherService service;
	
	public synchronized static BBFile getFile(PodcatcherService service, String path) throws java.io.IOException {
		return new BBFile(service, path);
	}
	
	private BBFile(PodcatcherService service, String path) {
		this.path = path;
		this.service = service;
		osFile = new File(path);
	}
	
	private BBFile(PodcatcherService service, File osFile) {
		this.path = osFile.getAbsolutePath();
		this.service = service;
		this.osFile = osFile;
	}
	
	
	public static Enumeration listRoots() {
		return new RootEnum();
	}
	
	public File getOsFile() {
		return osFile;
	}
	
	public synchronized void close() {
		return;
	}
	
	public boolean canRead() {
		return osFile.canRead();
	}
	
	public boolean canWrite() {
		return osFile.canWrite();
	}
	
	// Returns true, if a file has been created in this call. Returns
	// false if file already existed. Throws IOException if operation
	// failed.
	public boolean createNewFile() throws IOException {
		service.getPodcastManager().invalidateDirectoryCache();
		return osFile.createNewFile();
	}
	
	// Returns true, if succesful.
	boolean delete2() throws IOException {
		service.getPodcastManager().invalidateDirectoryCache();
		return osFile.delete();
	}
	
	/**
	 * Only queues the file with the deletion manager and always reports true; delete2 performs the
	 * removal.
	 */
	public boolean delete() {
		service.getDeletionManager().deleteFile(this);
		return true;
	}
	
	public boolean equals(Object other) {
		if (other instanceof BBFile) {
			return this.path.equals(((BBFile)other).path);
		} else {
			return false;
		}
	}
	
	public PFile getAbsoluteFile() {
		return new BBFile(service, osFile.getAbsolutePath());
	}
	
	public String getAbsolutePath() {
		String absPath = osFile.getAbsolutePath();
		// Directory paths always end with a slash so entry names can be appended directly.
		if (osFile.isDirectory() && !absPath.endsWith("/")) absPath = absPath + "/";
		return absPath;
	}
	
	public PFile getCanonicalFile() throws IOException {
		PFile result = new BBFile(service, osFile.getCanonicalPath());
		return result;
	}
	
	// Return canonical path to file.
	public String getCanonicalPath() throws IOException {
		String canPath = osFile.getCanonicalPath();
		if (osFile.isDirectory() && !canPath.endsWith("/")) canPath = canPath + "/";
		return canPath;
	}
	
	public String getName() {
		return osFile.getName();
	}
	
	public String getParent() {
		return osFile.getParent();
	}
	
	public PFile getParentFile() {
		String parentPath = osFile.getParent();
		return (parentPath == null) ? null : new BBFile(service, parentPath);
	}
	
	// Return platform specific system path.
	public String getPath() {
		return osFile.getPath();
	}
	
	public PFile getSpecial(int which) {
		return null;
	}
	
	/**
	 * Matches equals: both use the path string as given, so two spellings of one file are unequal.
	 */
	public int hashCode() {
		int hash = this.path.hashCode();
		return hash;
	}
	
	// Returns true, if path is absolute, false otherwise.
	public boolean isAbsolute() {
		return osFile.isAbsolute();
	}
	
	public boolean isDirectory() {
		return osFile.isDirectory();
	}
	
	public boolean isFile() {
		return !this.isDirectory();
	}
	
	public long lastModified() {
		return osFile.lastModified();
	}
	
	public long length() throws IOException {
		return osFile.length();
	}
	
	/**
	 * Shrinks the file to byteOffset bytes; a larger offset leaves it unchanged. Errors while
	 * closing are ignored.
	 */
	public void truncate(long byteOffset) throws IOException {
		RandomAccessFile randomFile = new RandomAccessFile(osFile, "rw");
		FileChannel ch = randomFile.getChannel();
		try {
			ch.truncate(byteOffset);
		} finally {
			try { ch.close(); } catch (Exception ex) {}
			try { randomFile.close(); } catch (Exception ex) {}
		}
	}
	
	// Returns Enumeration of String objects, if path is a directory
	// File objects could be created by concatenating path and the
	// String returned.
	public Enumeration list() throws IOException {
		return new ListEnum(this.getAbsolutePath(), osFile.list());
	}
	
	// Creates a directory.
	public boolean mkdir() throws IOException {
		service.getPodcastManager().invalidateDirectoryCache();
		return osFile.mkdir();
	}
	
	// Creates all parents, if necessary.
	public boolean mkdirs() {
		return osFile.mkdirs();
	} 

	// Open a stream to read data from this file.
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(osFile);
	}
	
	// Open a buffered stream that writes into this file, starting at the
	// given byte offset.
	public OutputStream openOutputStream(long start) throws IOException {
		// Writes start at the given offset. Bytes before it are kept and later bytes are
		// overwritten. Output is buffered in 24 KB (24,576-byte) blocks and reaches the file only
		// on flush or close.
		service.getPodcastManager().invalidateDirectoryCache();
		final RandomAccessFile file = new RandomAccessFile(osFile, "rw");
		file.seek(start);
		return new BufferedOutputStream(new OutputStream() {
			public void write(int b) throws IOException { file.write(b); }
			public void close() throws IOException { file.close(); }
			public void write(byte[] b, int off, int len) throws IOException { file.write(b, off, len); }
			public void write(byte[] b) throws IOException { file.write(b);	}
		}, 24 * 1024);
	}
	
	// Returns true, if file exists.
	public boolean exists() {
		// A file queued for deletion counts as missing even while it is still on disk.
		return exists2() && !service.getDeletionManager().pendingDeletion(getAbsolutePath());
	}
	
	boolean exists2() {
		return osFile.exists();
	}
	
	public String getPathForPlayer() {
		return getAbsolutePath();
	}
	
	public static String getPathForPlayer(String fileName) {
		return fileName;
	}
	
	public void rename(String to) throws IOException {
		File newFile = new File(osFile.getParent(), to);
		boolean renamed = osFile.renameTo(newFile);
		service.getPodcastManager().invalidateDirectoryCache();
		if (!renamed) throw new IOException("Could not rename " + path + " to " + to);
	}
	
	// Returns size of file system.
	public long totalSize() throws IOException {
		StatFs stat = this.getStatFs();
		// Cast to long before multiplying so large volumes do not overflow int. For example,
		// 1,000,000 blocks of 4096 bytes is about 4.1 GB.
		return ((long)stat.getBlockCount()) * stat.getBlockSize();
	}
	
	// Returns bytes that are currently used on the file system.
	public long usedSize() throws IOException {
		StatFs stat = this.getStatFs();
		return ((long)stat.getBlockCount() - stat.getAvailableBlocks()) * stat.getBlockSize();
		
	}
	
	/** Find a StatFs object that can be used to get file system info. Climb up the path until
	 * an existing file is found. */
	private StatFs getStatFs() {
		PFile file = this;
		// exists() treats queued deletions as missing, so the climb also passes over such files.
		while (!file.exists()) {
			file = file.getParentFile();
		}
		StatFs toRet = new StatFs(file.getAbsolutePath());
		return toRet;
	}
	
	/** For a path, get a related PFile */
	protected PFile _getFile(String path) throws IOException {
		return BBFile.getFile(this.service, path);
	}
	
	public static PFile getExternalStorageDir(PodcatcherService service) {
		return new BBFile(service, Environment.getExternalStorageDirectory());
	}
	
	/**
	 * Yields exactly one root: the external storage directory.
	 */
	private static class RootEnum implements Enumeration {
		private boolean hasMore = true;
		public boolean hasMoreElements() {
			return hasMore;
		}
		
		public Object nextElement() {
			if (!hasMore) return null;
			hasMore = false;
			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			return path;
		}
	}
	
	public void setHidden(boolean hidden) throws IOException {
	}
	
	
	/** Enum to get directory listing. Note that this looks at filesystem, not our
	 * pending deletion manager, so it's a lower level thing than list() */
	private static class ListEnum implements Enumeration {
		private int index = 0;
		private int count;
		private String[] list;
		private String path;
		
		public ListEnum(String path, String[] list) {
			// Adds the separator only when missing. A null listing, as File.list returns for a
			// non-directory, yields no elements.
			this.path = !path.endsWith("/") ? path + "/" : path;
			this.list = list;
			this.count = list == null ? 0 : list.length;
		}
		
		public boolean hasMoreElements() {
			return index < count;
		}
		
		public Object nextElement() {
			return (path + list[index++]);
		}
	}
}
