/*
 * Runs the app's shutdown sequence as a progress-reporting task: USB, download queue, playlists,
 * player, data store, optional backup, notifications, then stopping the service. Most steps sit in
 * their own try, so one failing step does not stop the later ones. An exception that escapes that
 * inner protection, including one thrown by update, jumps to the hard exit runner instead of
 * service.stop. Subclasses supply two platform hooks: one right after the USB shutdown, and one
 * after notifications are cancelled, just before the service stops.
 */
package net.belrazo.podtrapper.app;

import net.belrazo.podtrapper.player.PlayerManager;
import net.belrazo.podtrapper.ui.foreground.UpdatingTask;

abstract class ExiterTask extends UpdatingTask {
    int progressCount = 0;
    /**
     * The starting size of 11 exceeds the seven or eight update calls in realRun, so the reported
     * count never reaches size; update raises size only if the count overtakes it.
     */
    int size = 11;
    PodcatcherService service;
 
    public ExiterTask(PodcatcherService service) {
        this.service = service;
    }
    
    public void realRun() {
        try {
            update("Shutting down USB interface");
            try {
                service.getUsbManager().shutdown();
            } catch (Exception ex) {    }
            osSpecificShutdown();
            
            update("Shutting down download manager");
            try {
                service.getDownloadQueue().finish();
            } catch (Exception ex) {    }
            
            update("Saving playlist");
            PlayerManager player = service.getPlayerManager();

            try {
                service.getPodcastManager().savePlaylists();;
            } catch (Exception ex) {    }

            
            update("Shutting down media player");
            try {
                player.quit();
            } catch (Exception ex) {    }
            
            update("Waiting for download manager to exit");
            {
	            long waited = 0;
	            // finish is requested again before polling, and the loop below re-requests it on
	            // each pass until the queue reports it is safe to close.
	            service.getDownloadQueue().finish();
	            try {
		            // Waits at most 17 passes of 300 ms (waited 0 through 4800), about 5.1 s in
		            // total; an interrupted sleep ends the wait early.
		            while (waited < 5000  && !service.getDownloadQueue().isSafeToClose()) {
		                service.getDownloadQueue().finish();
		                waited += 300;
		                try {
		                    Thread.sleep(300);
		                } catch (Exception ex) { 
		                	break;
		                }
		            }
	            } catch (Exception ex) {}
            }
            
            
            update("Waiting for player to exit");
            {
	            long waited = 0;
	            try {
		            while (waited < 5000 && !player.isSafeToClose()) {
		                player.quit();
		                waited += 300;
		                try {
		                    Thread.sleep(300);
		                } catch (Exception ex) { 
		                	break;
		                } 		             
		            }
	            } catch (Exception ex) {}
            }
            update("Saving data");
            try {
                service.getPlatform().getDataStore().save(true, true);
            } catch (Exception ex) {    }

           // This check has no try of its own, so a failure reading the podcasts falls to the
           // outer catch and a hard exit; the backup runs only when there is at least one podcast.
           if (service.getPodcastManager().getPodcasts().size() > 0) {
                update("Backing up settings to storage dir");
                service.performBackup();
            }
            

            try {
                PodcatcherOS.cancelNotifications();
            } catch (Exception ex) {    }

            try {
                osSpecificShutdown2();
            } catch (Exception ex) {    }
    
            service.stop();
        } catch (Exception ex) {            
            PodcatcherOS.getHardExitRunner().run();
        }
    }
    
    protected void update(String string) throws Exception{
        progressCount++;
        if (size < progressCount) {
            size = progressCount;
        }
        updateProgress(Podcatcher.APP_NAME + " is exiting...\n" + string, progressCount, size);
    }

    protected abstract void osSpecificShutdown() throws Exception;    
    protected abstract void osSpecificShutdown2() throws Exception;

}
