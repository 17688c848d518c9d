/*
 * Activity that lets the user browse the platform file system and return a chosen path. Intent
 * extras decide whether plain files are listed and whether delete and make-directory are offered.
 * Once the service connects, readRoots lists the current directory, or the platform roots when
 * none is set, filters and sorts the entries, and posts them to the list on the event thread.
 * Selecting a directory descends into it, goBack climbs one level, and the file-system listener
 * follows the shown directory so that changes trigger a refresh. "Select" finishes with
 * RESULT_SELECTED; any other exit reports RESULT_CANCELED.
 */
package net.belrazo.podtrapper.screens.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AdapterView;

import java.io.IOException;
import java.util.Enumeration;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.FileSystemListener;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.podtrapper.screens.ListScreen;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.EnhancedItemWrapper;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.Comparator;
import net.rim.device.api.util.SimpleSortingVector;

public final class FileExplorerScreen extends ListScreen implements AdapterView.OnItemClickListener, FileSystemListener
{
    /**
     * Result code set when the user picks an entry; the chosen full path travels in the "path"
     * extra of the result intent.
     */
    public static final int RESULT_SELECTED = 1;

    /**
     * Orders list elements by lowercase title, so "music" sorts before "Podcasts" no matter how
     * the titles are capitalised.
     */
    public static Comparator ENHANCED_ELEMENT_COMPARATOR = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            String t1 = ((EnhancedItemBase)o1).getTitle().toLowerCase();
            String t2 = ((EnhancedItemBase)o2).getTitle().toLowerCase();
            return (t1 != null) ? t1.compareTo(t2) : (t2 == null) ? 0 : -1;
        }
    };

    private PodcatcherService service;

    private boolean dirsOnly;
    private boolean allowDelete;
    private boolean allowMkdir;

    /**
     * Set only by useThisAction, so onDestroy can tell a successful pick from any other exit.
     */
    private boolean finished = false;
    
    /**
     * Both service callbacks call initialize; this flag, checked under the object lock, lets only
     * the first one set up the screen.
     */
    private boolean initialized = false;
    
    /**
     * Directory currently shown, or null while the platform roots are shown. The listener is
     * registered for this path, and Back appears in the menu only when it is non-null.
     */
    private String _parentRoot;

    /**
     * Set when an Escape key-down was consumed by goBack, so that the matching key-up is swallowed
     * too instead of reaching the base class.
     */
    private boolean ignoreEscape = false;

	private MyMenuItem _mkdirItem = new MyMenuItem("Make Directory", (short) 500, 500) {
			public void myRun() {
				mkdirAction();
			}
		};
    
	private MyMenuItem _backItem = new MyMenuItem("Back", (short) 500, 500) {
			public void myRun() {
				goBack();
			}
		};
	
    /**
     * The three flags travel as boolean extras under the same names that onCreate reads back.
     */
    public static Intent createIntent(Context context, boolean dirsOnly, boolean allowDelete, boolean allowMkdir)
    {
        Intent i = new Intent().setClass(context, FileExplorerScreen.class);
        i.putExtra("dirsOnly", dirsOnly);
        i.putExtra("allowDelete", allowDelete);
        i.putExtra("allowMkdir", allowMkdir);
        return i;
    }

    @Override
    protected void onCreate(Bundle b)
    {
    	super.onCreate(b);
    	// Defaults apply when an extra is absent: directories only, delete off, make-directory on.
    	dirsOnly = getIntent().getBooleanExtra("dirsOnly", true);
        allowDelete = getIntent().getBooleanExtra("allowDelete", false);
        allowMkdir = getIntent().getBooleanExtra("allowMkdir", true);
        setTitle((dirsOnly) ? "Choose directory" : "Choose file");
        connectToService();	
    }
    
    private synchronized void initialize(PodcatcherService service)
    {
    	if(!initialized) {
    		initialized = true;
	    	this.service = service;
	    	super.onServiceConnected(service);
	    	// Passing null starts browsing at the platform roots and registers no listener yet.
	    	readRoots(null);
    	}
    }

    @Override
    public void serviceStarting(PodcatcherService service)
    {
    	initialize(service);
    }

    @Override
    protected void onServiceConnected(PodcatcherService service)
    {
    	initialize(service);
    }
    
    @Override
    protected void onContextMenu(Object o, PtMenu menu)
    {
    	// Only file entries get item actions. "Go into" still appears for plain files but has no
    	// effect on them (see selectAction).
    	if(o instanceof FileExplorerFileHolder) {
	    	FileExplorerFileHolder fileholder = (FileExplorerFileHolder)o;
			menu.add(getSelectItem(fileholder));
			menu.add(getUseThisItem(fileholder));
	    	if (allowDelete) {
	    		menu.add(getDeleteItem(fileholder));
	    	}
    	}
		super.onContextMenu(o, menu);
    }

    @Override
	protected void onCreateMenu(PtMenu menu)
	{
		if (allowMkdir) {
			menu.add(_mkdirItem);
		}
		if (_parentRoot != null) {
			menu.add(_backItem);
		}
		menu.add(new HelpMenuItem(this, "filebrowser"));
		super.onCreateMenu(menu);
	}
	
	@Override
    public void onDestroy()
    {
        // Any exit without a pick, such as the back key or system teardown, reports cancellation
        // to the caller.
        if (!finished) {
            setResult(Activity.RESULT_CANCELED);
        }
        if(service != null) {
        	// Drops the listener for the directory currently shown; service is null if the screen
        	// closes before initialize ran.
        	service.getPlatform().deregisterFileSystemListener(this, _parentRoot);
        }
        super.onDestroy();
    }

    public void save() throws IOException {}

    private void deleteAction(final FileExplorerFileHolder fileholder)
    {
        if ((fileholder == null) || (fileholder == null)) {
            return;
        }

        // The path is captured now because the runnable below only runs later, from the askDelete
        // dialog.
        final String filename = fileholder.getFullPath();
        // The delete happens only inside this runnable. On success the listing is refreshed; on
        // any exception an alert names the path; the handle is closed either way.
        XScreenManager.askDelete(this, true, new Runnable() {
                public void run()
                {
                    PFile pfile = null;
                    try {
                        pfile = service.getPlatform().getFile(filename);
                        pfile.delete();
                        updateInNewThread();
                    } catch (Exception e) {
                        XScreenManager.doAlert(FileExplorerScreen.this, "Error deleting "+filename);
                    } finally {
                        Utilities.close(pfile);
                    }
                }
                });
    }

    /**
     * The force flag is not read; deletion still needs allowDelete and goes through the askDelete
     * prompt.
     */
    @Override
    public void doDelete(boolean force)
    {
        deleteAction();
    }

    private void deleteAction()
    {
        if (allowDelete) {
            deleteAction((FileExplorerFileHolder) getSelectedItemIfPresent());
        }
    }

    protected boolean onKeyDown(int keyCode, int time, int character, boolean alt, boolean shift, KeyEvent e)
    {
        // Character codes are ASCII: 8 and 127 are Backspace and Delete, 10 and 13 are line feed
        // and carriage return, and 27 is Escape.
        switch (character) {
        case 8:
        case 127:
            // The key is consumed even when delete is disabled, so it never reaches the base
            // class.
            if (allowDelete) {
                deleteAction();
            }
            return true;
        case 10:
        case 13:
            // Enter descends into the selected directory; for a plain file or no selection it does
            // nothing but is still consumed.
            return selectAction((FileExplorerFileHolder) getSelectedItemIfPresent());
        case 27:
            // Inside a directory, Escape climbs one level. At the roots it falls through, so the
            // base class handles it as usual.
            if (goBack()) {
                ignoreEscape = true;
                return true;
            } else {
                ignoreEscape = false;
            }
            // intentional fallthrough:
        default:
            return super.onKeyDown(keyCode,time,character,alt,shift,e);
        }
    }

    protected boolean onKeyUp(int keyCode, int time, int character, boolean alt, boolean shift, KeyEvent e)
    {
        switch (character) {
        case 27:
            // Swallows the key-up that belongs to an Escape already used for goBack.
            if (ignoreEscape) {
                return true;
            }
            // intentional fallthrough:
        default:
            return super.onKeyUp(keyCode,time,character,alt,shift,e);
        }
    }

    /**
     * Switches the shown directory to root, with null meaning the platform roots. It moves the
     * listener, lists the entries, drops those readSubroots rejects, sorts the rest and posts them
     * to the list.
     */
    private void readRoots(String root)
    {
        // The old directory is deregistered before _parentRoot is overwritten; otherwise its
        // listener would keep firing refreshes for a directory no longer shown.
        if (_parentRoot != null) {
            service.getPlatform().deregisterFileSystemListener(this, _parentRoot);
        }
        
        _parentRoot = root;

        if (_parentRoot != null) {
            service.getPlatform().registerFileSystemListener(this, _parentRoot);
        }
        
        PFile pfile = null;
        Enumeration rootEnum = null;
        final SimpleSortingVector contents = new SimpleSortingVector();

        // Null and "/" both mean top level. If listing the directory throws, rootEnum stays null
        // and the platform roots are listed instead, while _parentRoot keeps the requested path.
        if ((root != null) && !("/".equals(root))) {
            try {
                pfile = service.getPlatform().getFile(root);
                rootEnum = pfile.list();
            } catch (Exception ioex) {
                System.err.println("Error reading roots " + ioex.getMessage());
            } finally {
                Utilities.close(pfile);
            }
        }
        if (rootEnum == null) {
            rootEnum = service.getPlatform().listRoots();
        }
        while (rootEnum.hasMoreElements()) {
            String file = (String) rootEnum.nextElement();

            // Entries named "system" are hidden, with or without a trailing slash.
            if ("system".equals(file) || "system/".equals(file)) {
                continue;
            }

            FileExplorerFileHolder handle = readSubroots(file);

            if (handle != null) {
                contents.addElement(handle.getEnhancedListElement());
            }
        }
        
        // Sorting runs on the calling thread; only setElements is posted to the event thread.
        contents.setSortComparator(ENHANCED_ELEMENT_COMPARATOR);
        contents.reSort();

        XScreenManager.runInEventThread(this, new Runnable() {
            public void run()
            {
                setElements(contents);
            }
        });
    }

    /**
     * Returns a holder only when the entry can be opened and is a directory, or files are allowed.
     * Any exception from getFile or isDirectory yields null. The outer finally closes the handle
     * on every return path.
     */
    private FileExplorerFileHolder readSubroots(String file)
    {
        PFile pfile = null;
        try {
            try {
                pfile = service.getPlatform().getFile(file);
            } catch (Exception e) {
                return null;
            }
            try {
                FileExplorerFileHolder fileholder = new FileExplorerFileHolder(file);
                boolean isDir = pfile.isDirectory();
                fileholder.setDirectory(isDir);
                if (isDir || !dirsOnly) {
                    return fileholder;
                }
            } catch (Exception e) {
                // Ignore.
            }
        } finally {
            Utilities.close(pfile);
        }
        return null;
    }

    /**
     * Asks for a name and, after a yes/no confirmation, creates the folder under _parentRoot. For
     * example, _parentRoot "/SDCard/Music" and name "News" give "/SDCard/Music/News". A slash is
     * added only when missing. At the roots it only alerts. Always returns true.
     */
    private boolean mkdirAction()
    {
        FileNameInputScreen dlg = new FileNameInputScreen(this, "New Folder Name:", "", "Create Folder") {
            public void onSave(String filename)
            {
                String file = _parentRoot;
                if (_parentRoot == null) {
                    XScreenManager.doAlert(FileExplorerScreen.this, "Can't create folder here");
                } else {
                    if (!file.endsWith("/")) {
                        file = file + "/";
                    }
                    final String newFile = file + filename;
                    final PFile fToCreate;
                    try {
                        fToCreate = service.getPlatform().getFile(file + filename);
                    } catch (Exception e) {
                        XScreenManager.doAlert(FileExplorerScreen.this, "Error creating dirctory '" + newFile + "': " + e.getMessage());
                        return;
                    }
                    // The first runnable creates the folder and refreshes the list. The second
                    // runnable only closes the handle, so the file is released whichever answer is
                    // given.
                    XScreenManager.askYesNo(FileExplorerScreen.this, "Make folder " + fToCreate.getAbsolutePath() + "?", true, new Runnable() {
                            public void run()
                            {
                                try {
                                    // A false return from mkdir is turned into an exception, so
                                    // that both failure paths share the same alert.
                                    if (!fToCreate.mkdir()) {
                                        throw new RuntimeException("Unable to create folder");
                                    }
                                    fToCreate.close();
                                    updateInNewThread();
                                } catch (Exception e) {
                                    XScreenManager.doAlert(FileExplorerScreen.this, "Error creating dirctory '" + newFile + "': " + e.getMessage());
                                } finally {
                                    Utilities.close(fToCreate);
                                }
                            }
                        }, new Runnable() {
                            public void run()
                            {
                                Utilities.close(fToCreate);
                            }
                        });
                }
            }
        };
        dlg.show();
        return true;
    }

    /**
     * Descends only into directories and does nothing for files or null. It returns true in every
     * case, so callers treat the key as consumed.
     */
    private boolean selectAction(FileExplorerFileHolder fileholder)
    {
        if ((fileholder != null) && fileholder.isDirectory()) {
            readRoots(fileholder.getFullPath());
        }
        return true;
    }

    /**
     * Works for files and directories alike. finished is set before finish(), so onDestroy does
     * not replace the result with RESULT_CANCELED.
     */
    private boolean useThisAction(FileExplorerFileHolder fileholder)
    {
        if (fileholder == null) {
            XScreenManager.doAlert(this, "Nothing selected!");
        } else {
            setResult(RESULT_SELECTED, getIntent().putExtra("path", fileholder.getFullPath()));
            finished = true;
            finish();
        }
        return true;
    }

    /**
     * Re-lists the current directory on the event thread. Calling readRoots with the same path
     * deregisters and re-registers the listener for it.
     */
    protected void update()
    {
        XScreenManager.runInEventThread(this, new Runnable() {
            public void run()
            {
                readRoots(_parentRoot);
            }
        });
    }

    /**
     * Strips trailing slashes, then cuts at the last slash to find the parent. "/SDCard/Music/"
     * gives "/SDCard"; "/SDCard" gives "", which shows the roots; "Music" has no slash and also
     * shows the roots. Returns false only at the roots (null, or only slashes), which lets Escape
     * fall through.
     */
    private boolean goBack()
    {
        String current = _parentRoot;

        while ((current != null) && current.endsWith("/")) {
            current = current.substring(0, current.length() - 1);
            if (current.length() == 0) {
                current = null;
            }
        }
        boolean retval = (current != null);
        if (retval) {
            int idx = current.lastIndexOf('/');
            String backParentRoot = null;
            if (idx != -1) {
                backParentRoot = current.substring(0, idx);
            }
            if ((backParentRoot == null) || (backParentRoot.length() <= 0)) {
                readRoots(null);
            } else {
                readRoots(backParentRoot);
            }
        }
        return retval;
    }

    private ObjectMenuItem getDeleteItem(final FileExplorerFileHolder holder)
    {
        return new ObjectMenuItem("Delete", (short) 500, 500, holder) {
            public void myRun()
            {
                deleteAction((FileExplorerFileHolder)getObject());
            }
        };
    }

    private ObjectMenuItem getSelectItem(final FileExplorerFileHolder holder)
    {
        return new ObjectMenuItem("Go into", (short) 101, 500, holder) {
            public void myRun()
            {
                selectAction((FileExplorerFileHolder)getObject());
            }
        };
    }

    private ObjectMenuItem getUseThisItem(final FileExplorerFileHolder holder)
    {
        return new ObjectMenuItem("Select", (short) 100, 1, holder) {
            public void myRun()
            {
                useThisAction((FileExplorerFileHolder)getObject());
            }
        };
    }

	/**
	 * Listener callback for the shown directory: triggers a refresh so entries created or removed
	 * elsewhere appear.
	 */
	public void fileSystemChanged() {
    	updateInNewThread();
	}

	protected void onItemClick(Object obj, EnhancedItemWrapper wrapper) {
		viewItem(obj);
	}

	/**
	 * Tapping an entry behaves like Enter: it descends into directories and ignores plain files.
	 */
	protected void viewItem(Object o) {
		if(o instanceof FileExplorerFileHolder) {
			selectAction((FileExplorerFileHolder)o);
		}
	}
}
