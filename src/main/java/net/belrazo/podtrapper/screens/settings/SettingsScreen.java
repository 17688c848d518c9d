/*
 * Base for settings screens that persist their fields by calling the subclass's save each time the
 * screen pauses, once the service has connected. Any text save returns, or an error message built
 * from a thrown exception, is shown as an alert posted to the event thread.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.screens.LinearPtScreen;
import net.belrazo.util.SU;
import net.belrazo.xui.XScreenManager;

public abstract class SettingsScreen extends LinearPtScreen {
	private PodcatcherService service;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
	}

    public abstract String save() throws IOException;

    /* Settings screens are never marked dirty; they save on pause. */
    @Override
    protected void setDirty(boolean dirty) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the service connects no fields have been built, so nothing is saved.
        if (service != null) {
        	String msg;
        	try { msg = save(); }
        	catch (Exception e) { msg = "Error saving data!: " + exceptionToHuman(e); }
        	if (msg != null && msg.length() > 0) XScreenManager.runLaterInEventThread(service, getDoAlertRunnable(msg));
        }
    }

    public static ContextRunnable getDoAlertRunnable(final String msg) {
    	return new ContextRunnable() {
			public void run(Context c) {
    			XScreenManager.doAlert(c, msg);
			}
    	};
    }
    
    /**
     * Uses the exception message, or the class name when there is none.
     */
    private final static String exceptionToHuman(Throwable e)
    {
        String msg=e.getMessage();
        if (msg==null) msg=e.getClass().getName();
        return msg;
    }

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
	}

	protected String appendMsg(String msg, String newMsg) {
		// With no earlier message, newMsg is returned as is; otherwise msg, SU.LF and newMsg are
		// passed to SU.concat.
		return msg == null ? newMsg : SU.concat(msg, SU.LF, newMsg);
	}

}
