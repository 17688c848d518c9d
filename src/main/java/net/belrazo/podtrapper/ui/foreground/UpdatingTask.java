/*
 * Base for background tasks that report progress to one listener. Subclasses implement realRun,
 * and run wraps it so that taskFinished reaches the listener whether realRun returns or throws.
 * Progress calls are dropped when no listener is set.
 */
package net.belrazo.podtrapper.ui.foreground;

public abstract class UpdatingTask implements Runnable {

	public interface UpdatingTaskListener {
		public void updateProgress(String message, int total, int max) throws OperationInterruptedException;
		public void taskFinished();
	}
	
	private UpdatingTaskListener listener;
	private boolean finished = false;
	
	public UpdatingTask() {
	}
	protected abstract void realRun();
	
	public final void run() {
		try {
			// Any Throwable is swallowed so that the listener is still told the task finished.
			realRun();
		} catch (Throwable t) {
			
		}
		if (listener != null) listener.taskFinished();
		finished = true;
	}

	
	protected final void updateProgress(String message, int current, int max) throws OperationInterruptedException {
		if (listener != null) {
			listener.updateProgress(message, current, max);
		}
	}
	
	public final void setTaskListener(UpdatingTaskListener l) {
		this.listener = l;
	}
}
