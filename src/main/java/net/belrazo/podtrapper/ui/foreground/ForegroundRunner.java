/*
 * Runs a plain Runnable under a foreground display that has no real progress to report. While the
 * Runnable runs on the task, a helper thread steps a position from 0 to 9 every half second and
 * reports it as a moving bar. An exception from the Runnable is shown through
 * XScreenManager.doError, with its class name and message.
 */
package net.belrazo.podtrapper.ui.foreground;

import android.content.Context;

import net.belrazo.podtrapper.app.ContextRunnable;
import net.belrazo.xui.XScreenManager;

public class ForegroundRunner {

	public static void go(Context sourceContext, String message, int time, Runnable r) {
		go(sourceContext, message, null, r);		
	}
	
	/**
	 * The task is handed to the runner, which is started at once; finishAction may be null.
	 */
	public static void go(Context sourceContext, String message, ContextRunnable finishAction, Runnable r) {
		BetterForegroundRunner proc = new BetterForegroundRunner(sourceContext, message, finishAction, null, 
				new NonUpdatingTask(message, r, sourceContext));
		proc.start();
	}
	
	private static class NonUpdatingTask extends UpdatingTask {

		private Runnable r;
		private Context context;
		private String message;
		private UpdateThread uThread;
		
		public NonUpdatingTask(String message, Runnable r, Context context) {
			this.r = r;
			this.context = context;
			this.message = message;
		}
		
		public void realRun() {
			uThread = new UpdateThread(this);
			uThread.start();
			
			try {
				r.run();
				uThread.done = true;
			} catch (Exception e) {
				XScreenManager.doError(context, "There was an error performing this action: "
						+ e.getClass().getName()+ ": " + e.getMessage());
			}			
		}

		int position = 0;
		
		/**
		 * Wraps from 9 back to 0, so the bar cycles through ten steps. If reporting fails, the
		 * ticker thread is told to stop.
		 */
		public void update() {
			position++;
			if (position >= 10) {
				position = 0;
			}
			try {
				updateProgress(message, position, 10);
			} catch (Exception e) {
				uThread.done = true;
			}
		}
	}
	
	/**
	 * Ticker that calls update every 500 ms until done is set.
	 */
	private static class UpdateThread extends Thread {

		public boolean done = false;
		private NonUpdatingTask task;

		public UpdateThread(NonUpdatingTask task) {
			this.task = task;
		}

		public void run() {
			while (! done) {
				task.update();
				try {
					Thread.sleep(500);
				} catch (Exception e) {}
			}			
		}
	}
}
