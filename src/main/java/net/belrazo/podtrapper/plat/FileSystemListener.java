package net.belrazo.podtrapper.plat;

/** Listen for changes to external file systems, like user events connecting/disconnecting data cables,
 *  starting/stopping mass storage, mounting/unmounting sdcards, etc.
 *   
 * @see net.belrazo.podtrapper.plat.Platform#registerFileSystemListener(FileSystemListener, String)
 */
public interface FileSystemListener {
	/** Called when something happens to the file system.
	 */
	public void fileSystemChanged();
}
