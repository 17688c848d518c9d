/*
 * Folder models one directory, or the device roots, in a file browser. list enumerates entry names
 * from the platform, and getFilesAndFolders turns each name into a MediaFile or a child Folder.
 * The shared comparator sorts folders before media files and then orders by title. getPlayables
 * builds on this to return only the media files, in display order.
 */
package net.belrazo.podtrapper.media;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.ui.EnhancedItem;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.SimpleSortingVector;
import net.rim.device.api.util.StringUtilities;

public class Folder implements EnhancedItemContainer {

	private EnhancedItem enhancedItem;
	
	private String title;
	
	/**
	 * A null path or "root" in any case marks the virtual root whose children are the platform
	 * roots.
	 */
	String path;
	private PodcatcherService service;
	
	public Folder(PodcatcherService service, String path) {
		super();
		this.path = path;
		this.service = service;
	}
	
	public PFile getFile() throws IOException {
		return service.getPlatform().getFile(path);
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isRoot() {
		return (path == null) || "root".equalsIgnoreCase(path);
	}
	
	/**
	 * At the root this delegates to the platform's listRoots; otherwise it opens the folder's
	 * file, takes its listing, and closes the file in the finally block.
	 */
	public Enumeration list() throws IOException {
		Enumeration e = null;
		
		if (isRoot()) {
			e = service.getPlatform().listRoots();
		} else {
			PFile p = null;
			try {
				p = getFile();
				e = p.list();
			} finally {
				Utilities.close(p);
			}
		}
		
		return e;
	}
	
	/**
	 * Any failure while listing is reported through an error screen and produces an empty vector
	 * rather than an exception.
	 */
	public Vector getPlayables() {
		Vector v = new Vector();
		SimpleSortingVector fandf = null;
		try {
			fandf = getFilesAndFolders();
		} catch (Exception e) {
			XScreenManager.doError(service, "Error loading playable items: " + e.toString());
			return v;
		}
		// Automatic sorting is turned off and one explicit reSort is done with the folder-first
		// comparator, so files come out in case-insensitive title order.
		fandf.setSort(false);
		fandf.setSortComparator(getComparator());
		fandf.reSort();
		
		for (int i = 0; i < fandf.size(); i++) {
			Object o = fandf.elementAt(i);
			if (o instanceof MediaFile) {
				MediaFile file = (MediaFile) o;
				v.addElement(o);
			}
		}
		
		return v;
	}
	
	/**
	 * Two folders are equal when their paths match ignoring case, so "A/b" equals "a/B".
	 */
	public boolean equals(Object o) {
		if (o instanceof Folder) {
			return StringUtilities.strEqualIgnoreCase(path, ((Folder) o).path);
		} else {
			return false;
		}
	}

	public EnhancedItemBase getEnhancedListElement() {
		if (enhancedItem == null) {
			enhancedItem = new EnhancedItem(this);
			updateItem();
		}
		return enhancedItem;
	}

	public void updateItem() {
		if (enhancedItem != null) {
			enhancedItem.setTitle(getTitle());
			enhancedItem.setSubtitle("");
			enhancedItem.setStatusLine("");
			enhancedItem.redraw();
		}
	}

	public String getTitle() {
		if (title == null) {
			// Cached on first call: the root shows a fixed label, and any other folder shows the
			// last item of its path.
			title = isRoot() ? "Browse Other Files..." : Utilities.lastPathItem(path);
		}
		
		return title;
	}
	
	/**
	 * Entries named "system" or "system/" are skipped. The media-file check runs on the name
	 * before the directory check, and entries that are neither media nor directories are dropped.
	 */
	public SimpleSortingVector getFilesAndFolders() throws IOException {
		SimpleSortingVector v = new SimpleSortingVector();
		v.setSort(false);
		Enumeration fileNames = list();
		while (fileNames.hasMoreElements()) {
			String filename = (String) fileNames.nextElement();
			if ("system".equals(filename) || "system/".equals(filename)) {
				continue;
			}
        	PFile file = null;
        	try {
        		file = service.getPlatform().getFile(filename);
				boolean isDir = file.isDirectory();
        		if (MediaFile.isMediaFile(filename)) {
        			// Media files come from the service rather than being constructed here.
        			MediaFile mediaFile = service.getMediaFile(filename);
        			v.addElement(mediaFile);
        		} else if (isDir) {
        			Folder f = new Folder(service, filename);
        			v.addElement(f);
        		}
        	} finally {
        		Utilities.close(file);
        	}
        }
		
		return v;
	}

	/**
	 * Folders rank 0 and media files rank 1, so for a Folder against a MediaFile t1-t2 gives -1
	 * and the folder sorts first. Items of the same kind are compared by title ignoring case, with
	 * a null title treated as "". Both arguments must implement EnhancedItemContainer because of
	 * the casts.
	 */
	public static Comparator getComparator() {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				int t1 = 0;
				int t2 = 0;
				
				if (o1 instanceof MediaFile) {
					t1 = 1;
				}
				if (o2 instanceof MediaFile) {
					t2 = 1;
				}
				
				if (t1 != t2) {
					return t1-t2;
				}
				
				String a1 = ((EnhancedItemContainer) o1).getTitle();
				String a2 = ((EnhancedItemContainer) o2).getTitle();
				if (a1 == null) {
					a1 = "";
				}
				if (a2 == null) {
					a2 = "";
				}
				
				return StringUtilities.compareToIgnoreCase(a1, a2);
			}
		};
	}
}
