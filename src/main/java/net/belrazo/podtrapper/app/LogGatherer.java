/*
 * Collects diagnostics into an in-memory buffer: version, storage path and tests, file roots,
 * device details, main, service, player, deletion and download logs, and the subscription list.
 * Progress is reported through update as each section starts. The buffer is gzip-compressed for
 * the two email actions and left plain for viewing. Once complete, depending on action, the bytes
 * go to a developer email after a modal prompt, to a generic email, or to a text display screen.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.screens.GenericTextDisplayScreen;
import net.belrazo.podtrapper.ui.foreground.OperationInterruptedException;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;
import net.belrazo.util.DeviceUtil;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.compress.GZIPOutputStream;
import net.rim.device.api.system.DeviceInfo;

public class LogGatherer extends UpdatingTask {
    /**
     * Action codes accepted by the constructor; any other value still builds the report but
     * matches no final step.
     */
    public static int ACTION_EMAIL_DEV=1;
    public static int ACTION_VIEW=2;
    public static int ACTION_EMAIL_GENERIC=3;

	private int action = ACTION_VIEW;
    int progressCount = 0;
    /**
     * The initial total of 9 is below the twelve update calls a full run with a known action
     * makes, so from the tenth call on size follows progressCount: the tenth reports 10 of 10, the
     * eleventh 11 of 11.
     */
    int size = 9;
    PodcatcherService service;
    private Context context;
    
    public LogGatherer(Context context, PodcatcherService service, int action) {
    	this.action = action;
    	this.service = service;
    	this.context = context;
    }
    
    public void realRun() {
        OutputStreamWriter writer = null;
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzip = null;

        try {
            baos = new ByteArrayOutputStream();
            
            // Logs sent by email are compressed; viewed logs stay plain text
            if (action == ACTION_EMAIL_DEV || action == ACTION_EMAIL_GENERIC) {
                // The writer wraps the gzip stream, so text is compressed before it reaches baos.
                gzip = new GZIPOutputStream(baos, 5);
                writer = new OutputStreamWriter(gzip);
            } else {
                writer = new OutputStreamWriter(baos);
            }

            update("Gathering version information");
            writer.write(Podcatcher.APP_NAME + " Version: ");
            writer.write(Podcatcher.APP_VERSION);
            writer.write("\nJDE Target: ");
            writer.write(PodcatcherOS.JDE_TARGET);
            

            update("Gathering storage dir information");
            writer.write("\nStorage directory: ");
            // path stays null if getStoragePath throws; the exception text is written instead, and
            // the storage test below is skipped.
            String path = null;
            try {
                path = service.getSettings().getStoragePath();
                // String.valueOf writes the word null for a null path instead of failing.
                writer.write(String.valueOf(path));
            } catch (Exception ex) {
                Utilities.writeException(ex, writer);
            }
            
            try {
                update("Testing storage dir");
                if (path != null) {
                    Utilities.testStorage(service, path, writer);
                } else {
                    writer.write("\nCould not test file IO without valid path");
                }
                writer.write("\n");
                
                update("Testing file systems");
                Utilities.debugFileRoots(service, writer);
                writer.write("\n\n");
                
                update("Gathering device info");
                writer.write("\nDeviceName: ");
                writer.write(String.valueOf(DeviceInfo.getDeviceName()));

                writer.write("\nPlatform version: ");
                writer.write(String.valueOf(DeviceInfo.getPlatformVersion()));
                
                writer.write("\nSoftware Version: ");
                writer.write(DeviceUtil.getBbOsVersion());
                
                writer.write("\nMfg: ");
                writer.write(String.valueOf(DeviceInfo.getManufacturerName()));
                
                writer.write("\n\n");
    
    
                update("Gathering main logs");
                writer.write("\n\nMain Log:\n\n");
                
                // Each log source is guarded separately, so a failing log leaves only its heading
                // in the report and the later sections are still gathered.
                try {
                    Podcatcher.log.toWriter(writer);
                } catch (Exception ex) {}
                                
                update("Gathering service logs");
                writer.write("\n\nService Log:\n\n");
                
                try {
                    service.log().toWriter(writer);
                } catch (Exception ex) {}
    
                update("Gathering player logs");
                writer.write("\n\nPlayer Manager:\n\n");
                
                try {
                    service.getPlayerManager().getLog().toWriter(writer);
                } catch (Exception ex) {}

                update("Gathering deletion logs");
                writer.write("\n\n");
                // Unlike the logs above, the deletion and download sections are unguarded, so a
                // failure there aborts the report through the outer catch.
                service.getDeletionManager().toWriter(writer);
                writer.write("\n\n");
                
                update("Gathering podcast details");
                Vector podcasts = service.getPodcastManager().getPodcasts();
                writer.write("Podcast Subscriptions:\n");
                for (int i=0; i < podcasts.size(); i++) {
                    Podcast p = (Podcast)podcasts.elementAt(i);
                    writer.write(p.getTitle());
                    writer.write('\n');
                    writer.write(p.getUrl());
                    writer.write('\n');
                }
                
                writer.write("\n\n");

                update("Gathering download logs");
                writer.write("\n\n");
                service.getDownloadQueue().collectLogs(writer);
                
                writer.flush();
                if (gzip != null) {
                    gzip.flush();
                }
            } finally {
                // Closing the writer and gzip here, before toByteArray, finishes the compressed
                // stream so that baos holds a complete gzip file. In the plain case gzip is null
                // and its close throws, which is ignored; setting both to null keeps the outer
                // finally from closing them again.
                try { 
                    writer.close();
                } catch (Exception ex) {}
                writer = null;
                try { 
                    gzip.close();
                } catch (Exception ex) {}
                gzip = null;
            }
            
            final byte[] bytes = baos.toByteArray();
            
            if (action == ACTION_EMAIL_DEV) {
                update("Opening messages");
                // bytes is final so this Runnable can capture it; the email call is handed to the
                // modal alert instead of being made here.
                Runnable r = new Runnable() {
                    public void run() {
                        DeviceUtil.emailDev(context, service.getEmailDeveloperSubject(true), "", "log.txt.gz", "application/x-gzip", bytes);
                    }
                };
                
                XScreenManager.doModalAlert(context, "Please enter details of the issue in the content of the email.", r);
            }
   
            
            if (action == ACTION_EMAIL_GENERIC) {
            	update("Opening messages");
            	
                DeviceUtil.email(context, null, null, service.getEmailDeveloperSubject(true), "", "log.txt.gz", "application/x-gzip", bytes);
            }
            
            if (action == ACTION_VIEW) {
                update("Opening viewer");
                // Decodes with the platform default charset, matching the OutputStreamWriter that
                // encoded the text, since no gzip is used for this action.
                context.startActivity(GenericTextDisplayScreen.createIntent(context, "Download Manager Log", new String(bytes)));
            }
            
        } catch (OperationInterruptedException ex) {
            
        } catch (Exception ex) {
            // An interrupted run ends silently through the catch above; any other failure is shown
            // to the user together with the exception.
            XScreenManager.doGlobalAlert(context, "There was an error gathering your logs: ", ex);
        } finally {
            if (writer != null) { 
                try {writer.close();} catch (Exception ex) {}
            } 
            if (gzip != null) { 
                try {gzip.close();} catch (Exception ex) {}
            } 
            if (baos != null) {
                try {baos.close();} catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Counts one step, grows size if the count passes it, and reports the step under a fixed
     * heading; it may throw OperationInterruptedException, which realRun treats as a silent stop.
     */
    private void update(String string) throws OperationInterruptedException, Exception {
        progressCount++;
        if (size < progressCount) {
            size = progressCount;
        }
        
        updateProgress("Gathering logs...\n" + string, progressCount, size);
    }
}
