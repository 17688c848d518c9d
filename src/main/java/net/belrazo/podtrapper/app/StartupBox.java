/*
 * Shows a startup progress screen over the home screen while a startup task runs for the given
 * service, and cancelling exits the app outright. When the task finishes, the finish action marks
 * the service started and hands it to each listener added before then.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import net.belrazo.podtrapper.screens.BaseScreen;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.rim.device.api.util.ListenerUtilities;

class StartupBox extends BetterForegroundRunner {
	private PodcatcherService service;

	private static Object mutex = new Object();
	private Object[] listeners;
	
	public StartupBox(BaseScreen home, PodcatcherService s) {
		super(home, Podcatcher.APP_NAME + " is starting...", null,
				null);
		
		setCancelAction(PodcatcherOS.getHardExitContextRunner());
		
		setFinishAction(getFinishAction());
		setTask(new StartupTaskOs(s));
		
		service = s;
	}
	
	public void addStartupListener(PodcatcherService.ServiceStartupListener l) {
		// Keeps whatever array the utility returns, which stays null until the first listener is
		// added.
		listeners = ListenerUtilities.addListener(listeners, l);
		
	}
	
	PodcatcherService getStartingService() { return service; }
	
	public ContextRunnable getFinishAction() {
		return new ContextRunnable() {
			public void run(Context context) {
				// Mark the service started and notify listeners, newest first, under one lock
				synchronized (mutex) {
					service.startupComplete();
					
					if (listeners != null) {
						for (int i = listeners.length-1; i >= 0; i--) {
							PodcatcherService.ServiceStartupListener l = (PodcatcherService.ServiceStartupListener) listeners[i];
							l.serviceInitialized(service);
						}
					}
					// Clearing the array means a later run of this action does not notify the same
					// listeners again.
					listeners = null;
				}
			};
		};
	}

}
