/*
 * Defines a platform-neutral file handle that leaves storage operations to subclasses and builds a
 * few operations on top of them. safeRename cuts a requested name down to a single path segment
 * before calling rename. move copies the file's bytes through openInputStream and openOutputStream
 * into a destination obtained from _getFile, and deletes the source only after the copy completes.
 * SeekableInputStream wraps another stream, forwards its calls, and adds seek through reset and
 * skip.
 */
package net.belrazo.podtrapper.plat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import net.belrazo.util.SU;

/** This is a class that abstracts out the most common file related stuff, from the java File class, with
 * out all of the extra Java "nice" functions we don't need on Blackberry. 
 */
public abstract class PFile {
	/**
	 * Selector passed to getSpecial.
	 */
	public static final int SPECIAL_ROOT          = 0;

	public static PFile createTempFile(String prefix, String suffix) {
		return null;
	}

	public static PFile createTempFile(String prefix, String suffix, PFile directory) {
		return null;
	}

	public String toString() {
		return getPath();
	}

	abstract public void close();
	abstract public String getPath();

	abstract public String getPathForPlayer();
	
	abstract public String getName();
	abstract public String getParent();
	abstract public PFile getParentFile();
	abstract public boolean isAbsolute();
	abstract public String getAbsolutePath();
	abstract public PFile getAbsoluteFile();
	abstract public String getCanonicalPath() throws IOException;
	abstract public PFile getCanonicalFile() throws IOException;
	abstract public boolean canRead();
	abstract public boolean canWrite();
	abstract public boolean exists();
	abstract public boolean isDirectory();
	abstract public boolean isFile();

	abstract public long lastModified();
	abstract public long length() throws IOException;
	abstract public void rename(String newName) throws IOException;
	public    void safeRename(String newName) throws IOException {
		// Trailing slashes are stripped only for directories, e.g. "music/old//" becomes
		// "music/old" before its last segment is taken.
		if (this.isDirectory()) {
			while (newName.length()>0 && newName.endsWith("/")) {
				newName = newName.substring(0, newName.length()-1);
			}
		}


		// Keeps only the last segment, e.g. "dir/ep.mp3" becomes "ep.mp3". A name ending in '/' is
		// left whole and is rejected below because it still contains '/'.
		int idx = newName.lastIndexOf('/');
		if (idx != -1 && idx+1 < newName.length()) {
			newName = newName.substring(idx+1);
		}

		// A directory name made only of slashes strips to empty and fails here.
		if (newName.length()==0) {
			throw new IOException("Invalid rename name: ");
		} else if (newName.indexOf('/') != -1) {
			throw new IOException("Invalid rename name: " + newName);
		}

		rename(newName);
	}

	abstract public boolean delete() throws IOException;
	abstract public Enumeration list() throws IOException;
	abstract public boolean mkdir() throws IOException;
	abstract public boolean mkdirs() throws IOException;
	abstract public boolean createNewFile() throws IOException;
	abstract public long totalSize() throws IOException;
	abstract public long usedSize() throws IOException;

	abstract protected PFile  _getFile(String newPath) throws IOException;
	abstract public boolean   equals(Object obj);
	abstract public int       hashCode();
	abstract public void      setHidden(boolean hidden) throws IOException;
	
	
	abstract public InputStream openInputStream() throws IOException;

	/** Open a stream to write to this file.
	 *
	 * @param offset the offset to open the file at.
	 * @return the output stream.
	 * @throws IOException
	 */
	abstract public OutputStream openOutputStream(long offset) throws IOException;

	abstract public void truncate(long offset) throws IOException;
	
	abstract public PFile getSpecial(int which);

	public static class FileExistsException extends IOException {
		public FileExistsException(String msg) {
			super(msg);
		}
	}

	public static class DirectoryMoveException extends IOException {
		public DirectoryMoveException() {
			super("Can't move directories");
		}
	}

	/**
	 * Delegates with the destination's absolute path.
	 */
	public void move(PFile newPath, boolean overwrite) throws DirectoryMoveException, IOException {
		move(newPath.getAbsolutePath(), overwrite);
	}

	/**
	 * Move this file to a new location.
	 * 
	 * @param newPath
	 * @param overwrite
	 * @throws DirectoryMoveException
	 * @throws IOException
	 */
	public void move(String newPath, boolean overwrite) throws DirectoryMoveException, FileExistsException, IOException {
		// Directories are refused before anything is opened, because the move is a byte copy of a
		// single file.
		if (this.isDirectory()) {
			throw new DirectoryMoveException();
		}
		
		String origPath = newPath;
		// The added slash lets _getFile open the destination as a directory if it is one.
		if (!newPath.endsWith("/")) {
			newPath = newPath + "/";
		}

		String newFile = this.getName();
		
		PFile fNewPath = null;
		PFile fNewFile = null;
		InputStream is = null;	
		OutputStream os = null;
		
		try {
			fNewPath = _getFile(newPath);
			// if we're renaming to a directory, use that instead
			String target;
			// Moving into a directory keeps this file's name, joined onto the directory's absolute
			// path; otherwise the caller's path, without the added slash, becomes the new file.
			if (fNewPath.isDirectory()) {
				target = SU.concat(fNewPath.getAbsolutePath(), newFile);
			} else {
				target = origPath;
			}
			if (fNewPath != null) {
				// Closed and nulled so that the finally block does not close it again.
				fNewPath.close();
				fNewPath = null;
			}
			
			fNewFile = _getFile(target);
			// Without overwrite, an existing destination stops the move with FileExistsException
			// and both files are left as they were; with overwrite, the destination is deleted
			// first.
			if (fNewFile.exists() && !overwrite) {
				throw new FileExistsException(SU.concat("Destination file ", target, " exists"));
			}
			if (fNewFile.exists()) {
				fNewFile.delete();
			}
			
			is = openInputStream();
			// Offset 0 writes from the start of the target.
			os = fNewFile.openOutputStream(0);
			
			// copy the contents over
			byte[] b = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1.
			while (true) {
				int read = is.read(b);
				
				if (read==-1) {
					break;
				}
					
				os.write(b, 0, read);
			}
			// Both streams are closed and nulled on the normal path so that the finally block does
			// not close them twice.
			is.close();
			is = null;
			os.close();
			os = null;
				
			// delete this file.
			this.delete();
		} finally {
			// If the copy throws, the source is never deleted; whatever stream or handle is still
			// open is closed here, and the destination may be left partly written.
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			if (fNewPath != null) {
				fNewPath.close();
			}
			if (fNewFile != null) {
				fNewFile.close();
			}
		}
	}


	/**
	 * Adds seek to any InputStream and passes every other call through to the wrapped stream.
	 */
	public static class SeekableInputStream extends InputStream {
		private InputStream s;

		public SeekableInputStream(InputStream s) {
			this.s = s;
		}

		public int available() throws IOException {
			return s.available();
		}
		public void close() throws IOException {
			s.close();
		}
		public boolean equals(Object obj) {
			return s.equals(obj);
		}
		public int hashCode() {
			return s.hashCode();
		}
		public void mark(int readlimit) {
			s.mark(readlimit);
		}
		public boolean markSupported() {
			return s.markSupported();
		}
		public int read() throws IOException {
			return s.read();
		}
		public int read(byte[] b, int off, int len) throws IOException {
			return s.read(b, off, len);
		}
		public int read(byte[] b) throws IOException {
			return s.read(b);
		}
		public void reset() throws IOException {
			s.reset();
		}

		public long skip(long n) throws IOException {
			return s.skip(n);
		}
		
		public String toString() {
			return s.toString();
		}
		
		public void seek(long pos) throws IOException {
			// Seeks relative to wherever reset() takes the wrapped stream, normally its last mark.
			// pos is therefore an offset from the start only if the stream was marked there and
			// supports reset.
			this.reset();
			this.skip(pos);
		}
	}
}
