/*
 * Starts PodcatcherService when a broadcast arrives, but only if PodcatcherOS.getRunOnStart
 * returns true for this context.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.belrazo.podtrapper.app.PodcatcherOS;
import net.belrazo.podtrapper.app.PodcatcherService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent incomingIntent) {
		if (PodcatcherOS.getRunOnStart(ctx)) {
			Intent startIntent = new Intent(ctx, PodcatcherService.class);
			ctx.startService(startIntent);
		}
	}

}
