/*
 * Background thread that pauses playback once a set duration has passed. It sleeps until one
 * minute before the stop time, then opens a countdown dialog and refreshes it each second. Calling
 * cancel, directly or from the dialog's button, wakes the wait so the loop ends. finish dismisses
 * any dialog and, only when time actually ran out, pauses the player and shows an alert.
 */
package net.belrazo.podtrapper;

import android.content.Context;

import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.widgets.PtButton;
import net.belrazo.podtrapper.ui.widgets.PtDialog;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.util.SU;
import net.belrazo.xui.XScreenManager;

public class SleepTimer extends Thread {
    private static final long WARNING_TIME = 1 * 60 * 1000;
    private long stopTime;
    private long warningTime;
    private PodcatcherService service;
    private Context context;
    private SleepTimerScreen screen = null; 
    private boolean canceled = false;
    
    public SleepTimer (Context context, PodcatcherService service, long duration) {
        this.stopTime = System.currentTimeMillis() + duration;
        // For durations under a minute this time is already past, so the countdown dialog appears
        // on the first pass. Example: a 5-minute duration starts the countdown after 4 minutes.
        this.warningTime = System.currentTimeMillis() + (duration - WARNING_TIME);
        this.service = service;
        this.context = context;
    }

    @Override
    public void run() {
        while (!canceled) {
            long curTime = System.currentTimeMillis();
            synchronized (this) {
                if (curTime > stopTime) {
                    finish (true);
                    return;
                }
                long waitTime;
                if (curTime > warningTime) {
                    waitTime = 1 * 1000;                 // update the countdown dialog every 1s
                    if (screen == null) {
                        screen = new SleepTimerScreen (context, this);
                        screen.show();
                    }
                    // Truncates toward zero, so 59.9 seconds left shows as 59.
                    int secondsRemaining = (int)((stopTime - curTime) / 1000);
                    screen.setText (SU.concat ("Sleep timer pausing " + Podcatcher.APP_NAME + " in ", 
                            secondsRemaining, " seconds."));
                } else {
                    // Clamped to at least 1 ms because wait(0) would block until notified.
                    waitTime = Math.max (1, warningTime - curTime);
                }
                try {
                    // The notifyAll in cancel ends this wait early. The loop then sees canceled
                    // and falls through to finish(false).
                    wait (waitTime);
                } catch (Exception e) {}
            }
        }
        finish(false);
    }

    /**
     * Sets canceled so that isCancelled reports true after the timer fires as well as after a
     * cancel.
     */
    private void finish (boolean stop) {
        canceled = true;
        if (screen != null) {
            screen.dismiss();
        }
        if (stop) {
           this.service.getPlayerManager().pause();
            XScreenManager.doAlert (service, "Paused by sleep timer");
        }
        
    }
    public void cancel() {
        synchronized (this) {
            canceled = true;
            notifyAll();
        }
    }
    
    public boolean isCancelled() {
        return canceled;
    }
    
    /**
     * Countdown dialog shown by the timer. setText posts each label change to the UI event thread
     * because the timer thread is the caller.
     */
    public static class SleepTimerScreen extends PtDialog {
        PtLabelField label;
        private PtButton button;
        private SleepTimer timer;
        
        public SleepTimerScreen (Context context, SleepTimer timer) {
            super (context);
            this.timer = timer;
            label = new PtLabelField (context, "");
            button = new PtButton (context, "Cancel Timer") {
                protected void onClick (PtButton button) {
                    super.onClick (button);
                    // Cancels the timer before closing itself. The timer's finish also dismisses
                    // the dialog once the loop ends.
                    buttonPressed();
                    SleepTimerScreen.this.dismiss();
                }
            };
            add (label);
            add (button);
        }
        
        public void setText (final String msg) {
            XScreenManager.runInEventThread (this.getContext(), new Runnable() {
                public void run() {
                    label.setText (msg);
                }
            });         
        }
        
        final void buttonPressed() {
            timer.cancel();
        }
    }


}
