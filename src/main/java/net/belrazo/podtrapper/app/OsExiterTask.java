/*
 * Supplies the ExiterTask platform hooks: nothing after the USB shutdown, and a widget refresh
 * just before the service stops.
 */
package net.belrazo.podtrapper.app;

public class OsExiterTask extends ExiterTask {

    public OsExiterTask(PodcatcherService service) {
        super(service);
    }

    protected void osSpecificShutdown() throws Exception {

    }

    protected void osSpecificShutdown2() throws Exception {
        service.getPlayerManager().updateWidgets(true);
    }
}
