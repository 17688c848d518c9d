/*
 * Base for menu items whose run is final: it calls the subclass's myRun and turns any Exception
 * into an error message naming the exception class and message.
 */
package net.belrazo.podtrapper.ui;

import net.belrazo.xui.XScreenManager;

public abstract class MyMenuItem extends PtMenuItem {
    public MyMenuItem( String name, short position, int ordinal ) {
        super( name, position, ordinal );
    }
    
	@Override
	public final void run() {
	    try {
	        myRun();
	    } catch ( Exception e) {
	        XScreenManager.doError(null, "There was an error running this menu item: " + e.getClass().getName() + ": " + e.getMessage());
	    }
	}
	
	public abstract void myRun();

}
