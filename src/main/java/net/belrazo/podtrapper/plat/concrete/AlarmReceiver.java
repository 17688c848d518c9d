/*
 * Runs the podcast service on a timer: scheduleUpdate arms a one-shot wake-up alarm one interval
 * ahead that broadcasts to this receiver, and onReceive then starts PodcatcherService.
 */
package net.belrazo.podtrapper.plat.concrete;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.belrazo.podtrapper.app.PodcatcherService;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	public static final long RESTART_INTERVAL = 60 * 60 * 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startBroadcast = new Intent(context, PodcatcherService.class);
		context.startService(startBroadcast);
	}
	
	/* Schedules alarm to update podcasts in the future */
	public static void scheduleUpdate(Context ctx) {
		long interval = AlarmReceiver.RESTART_INTERVAL;
		if (interval > 0) {
			AlarmManager mgr=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	    	Intent i = new Intent(ctx, AlarmReceiver.class);
	    	// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent,
	    	// so repeated calls leave one pending alarm instead of several.
	    	PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	    	// RTC_WAKEUP counts in wall-clock time and wakes the device if it sleeps; set fires
	    	// once.
	    	mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
		}
	}

}
