/*
 * Adapts a callback that needs a Context into a plain Runnable bound to one Context, reporting any
 * Throwable through DeviceUtil.report instead of letting it escape run.
 */
package net.belrazo.podtrapper.app;

import android.content.Context;

import net.belrazo.util.DeviceUtil;

public abstract class ContextRunnable {
    public abstract void run(Context c);
    
    public final Runnable getRunnable(final Context c) {
        return new Runnable() {
            public void run() {
                try {
                    ContextRunnable.this.run(c);
                } catch (Throwable t) {
                    DeviceUtil.report(null, "Error in contextRunnable: ", t);
                }
            }  
        };
    }
}
