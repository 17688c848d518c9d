/*
 * Builds the exit progress runner: the superclass gets a title, a finish action, a cancel action
 * and an OsExiterTask that performs the shutdown steps on the given service. The finish action may
 * open a browser at url, then finishes the screen if the context is an AndroidScreen or otherwise
 * forces a hard exit. The cancel action always forces a hard exit.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import net.belrazo.podtrapper.screens.AndroidScreen;
import net.belrazo.podtrapper.ui.foreground.BetterForegroundRunner;
import net.belrazo.xui.XScreenManager;

class Exiter extends BetterForegroundRunner {
    String url = null;
    PodcatcherService service;

    public Exiter(Context context, PodcatcherService service, String url) {
        super(context, Podcatcher.APP_NAME + " is exiting...", getFinishAction(url), getCancelAction(), new OsExiterTask(service));
        this.url = url;
        this.setButtonLabel("Exit Now");

        this.service = service;
    }

    public static ContextRunnable getCancelAction() {
        return new ContextRunnable() {
            public void run(Context c) {
                PodcatcherOS.getHardExitRunner().run();
            }
        };
    }

    public static ContextRunnable getFinishAction(final String url) {
        return new ContextRunnable() {
            public void run(final Context c) {
                // A null url skips the browser, so the action only closes the screen or exits.
                if (url != null) {
	                XScreenManager.doBrowser(c, url);
                }

                if (c instanceof AndroidScreen) {
                	((AndroidScreen)c).finish();
                } else {
                	PodcatcherOS.getHardExitRunner().run();
                }
            }
        };
    }

}
