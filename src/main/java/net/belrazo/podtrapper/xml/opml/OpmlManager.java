/*
 * Fetches the OPML podcast directory over HTTP and hands the parsed category tree to an
 * OpmlListener. getRootCategory first tries a weakly held cached root, and otherwise starts a
 * foreground runner with an OpmlGetter task. OpmlGetter asks HttpConnectionFactory for connections
 * in the transport order built by getHttpConFacPriorities and tries each one in turn. The first
 * response that parses goes to opmlReceived; if every transport fails, the accumulated log goes to
 * opmlFailed.
 */
package net.belrazo.podtrapper.xml.opml;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.microedition.io.HttpConnection;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.podtrapper.xml.opml.OpmlReaderSAX.OpmlCategory;
import net.belrazo.util.HttpConnectionFactory;
import net.belrazo.util.NoMoreTransportsException;
import net.rim.device.api.util.IntVector;

public class OpmlManager {
    public static String MESSAGE = "Retrieving Podcasts... ";
    private static WeakReference rootCategory;

    public static interface OpmlListener {
	public void opmlReceived(OpmlCategory root);
	
	public void opmlFailed(String log);
    }
    
    /**
     * Synchronized on the class. When the cached root is still alive, the listener is called
     * before this method returns; otherwise the method returns as soon as the runner has started.
     */
    public synchronized static void getRootCategory(Context ctx, PodcatcherService service, OpmlListener listener) {
	OpmlCategory root = null;
	if (rootCategory != null) {
	    root = (OpmlCategory)rootCategory.get();
	}
	if (root != null) {
	    listener.opmlReceived(root);
	}
	else {	    
	    new BetterForegroundRunner(ctx, "Fetching podcasts...", null, null, new OpmlGetter(service, listener)).start();
	}
    }
    
    public static String getOpmlUrl() {
    	return CorpSettings.OPML_URL;
    }

    /**
     * Builds the transport codes for the connection factory. Bit 2 of the allowed mask adds code
     * 1, and bit 4 adds each enabled setting's code in the fixed order 2, 4, 8, 16. Example: mask
     * 6 with only the TCP setting enabled gives [1, 8]. If neither bit is set, the array is empty.
     */
    public static int[] getHttpConFacPriorities(PodcatcherService service) {
	IntVector vec = new IntVector();
	int allowedTransports = service.getPodcastManager().getLeastRestrictiveDownloadTransports();
	SettingsManager mgr = service.getSettings();
	
	if ((allowedTransports & 2) != 0) {
	    vec.addElement(1);
	}

	if ((allowedTransports & 4) != 0) {
	    if (mgr.getMdsEnabled()) {
		vec.addElement(2);
			}
	    if (mgr.getBisEnabled()) {
		vec.addElement(4);
			}
	    if (mgr.getTcpEnabled()) {
		vec.addElement(8);
			}
	    if (mgr.getWap2Enabled()) {
		vec.addElement(16);
			}
	}

	return vec.toArray();
    }

    public static class OpmlGetter extends UpdatingTask {
	OpmlListener listener;
	StringBuffer log = new StringBuffer();
	PodcatcherService service;
	public OpmlGetter(PodcatcherService service, OpmlListener listener) {
	    this.listener = listener;
	    this.service = service;
	}
	

	/**
	 * The loop ends in only three ways: a successful parse returns, an interruption returns
	 * without calling the listener, or NoMoreTransportsException is thrown. Progress goes up by
	 * two per attempt against a total of 10, so the first attempt reports 0 then 1 and the second
	 * reports 2 then 3.
	 */
	public void realRun() {
			
	    // The header goes first, so the failure log always opens with it, even when the
	    // zero-attempt note is appended after it.
	    log.append("Failed to receive podcast list!\n");
	    int numAttempts= 0;
       	    int progress = 0;
	    HttpConnectionFactory conFac = 
		new HttpConnectionFactory(getOpmlUrl(), ";ConnectionTimeout=15000",getHttpConFacPriorities(service));
	    HttpConnection con = null;
	    InputStream in = null;
	    String tn = null;

	    try {	
		while (true) {
		    con = conFac.getNextConnection();
				
		    numAttempts++;
		    tn = HttpConnectionFactory.getTransportName(conFac.getLastTransport());

		    try {
			updateProgress(MESSAGE+tn, progress++, 10);
		    } catch (OperationInterruptedException interruptedExc) {
			return;
		    }

		    try {
			con.setRequestMethod(HttpConnection.GET);
						
			in = con.openInputStream();

			updateProgress("Reading from "+tn,progress++, 10);

			OpmlReaderSAX reader = new OpmlReaderSAX(service);						

			OpmlCategory root = reader.parse(in);						
						
			// The listener runs inside the try block. If it throws, that exception is logged like
			// a transport failure and the next transport is tried.
			listener.opmlReceived(root);
						
			return;
						
		    } catch (OperationInterruptedException interruptedExc) {
			return;
		    } catch (Exception generalExc) {
			// Each failed attempt adds one line in the form "transport: ExceptionClass --
			// message".
			log.append(tn);
			log.append(": ");
			log.append(generalExc.getClass().getName());
			log.append(" -- ");
			log.append(generalExc.getMessage());
			log.append('\n');
		    } finally {					
			// Closing and nulling here means the next attempt starts with no leftover stream or
			// connection, and the outer finally skips handles that are already closed.
			if (in != null) {
			    try {
				in.close();
				in = null;
			    } catch (Exception e) {
			    }
			}
			if (con != null) {
			    try {
				con.close();
				con = null;
			    } catch (Exception e) {
			    }
			}
		    }
		}
	    } catch (NoMoreTransportsException noMoreTransportExc) {
			
		// Zero attempts means the factory had no transport to give at all, so the log explains
		// why.
		if (numAttempts == 0) {
		    log.append("No available transports (out of coverage or disabled in settings)");

		}

		listener.opmlFailed(log.toString());
	    } finally {
		// Second close attempt for any reference still set, for example when a close in the inner
		// finally threw before the reference was nulled.
		if (in != null) {
		    try {
			in.close();
		    } catch (Exception e) {
		    }
		}
		if (con != null) {
		    try {
			con.close();
		    } catch (Exception e) {
		    }
		}
	    }
	}
    }
}
