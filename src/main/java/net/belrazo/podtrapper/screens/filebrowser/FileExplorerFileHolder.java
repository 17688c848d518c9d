/*
 * Holds one path from the file browser's listing and derives its display name from the last path
 * segment. The caller sets the directory flag separately. The list element is built on first
 * request and cached.
 */
package net.belrazo.podtrapper.screens.filebrowser;

import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;

final class FileExplorerFileHolder implements EnhancedItemContainer
{
    private EnhancedItem enhancedItem;
    
    private String _path;
    private String _filename;
    /**
     * Stays false until setDirectory is called, so every holder reads as a plain file until the
     * caller sets it.
     */
    private boolean _isDir;

    FileExplorerFileHolder(String fileinfo)
    {
        _path = fileinfo;

        // Trailing slashes are stripped only to extract the name, and _path keeps them. For
        // example, "/SDCard/Music/" gives "Music", and "Music" with no slash gives itself because
        // lastIndexOf returns -1.
        while (fileinfo.endsWith("/"))
        {
            fileinfo = fileinfo.substring(0, fileinfo.length() - 1);
        }

        int slash = fileinfo.lastIndexOf('/');

        _filename = fileinfo.substring(slash + 1);
    }

    public String getFilename()
    {
        return _filename;
    }

    public String getFullPath()
    {
        return _path;
    }

    public boolean isDirectory()
    {
        return _isDir;
    }

    public void setDirectory(boolean isDir)
    {
        _isDir = isDir;
    }

    public String toString()
    {
        return getFilename();
    }

	public EnhancedItemBase getEnhancedListElement() {
		// The title is copied once, at creation; the filename it comes from never changes
		// afterwards.
		if(enhancedItem == null) {
			enhancedItem = new EnhancedItem(this);
			enhancedItem.setTitle(this.toString());
		}
		return enhancedItem;
	}

	@Override
	public String getTitle() {
		return toString();
	}
}
