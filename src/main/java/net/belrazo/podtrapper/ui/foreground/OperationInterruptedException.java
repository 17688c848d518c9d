/*
 * Checked exception a progress listener throws to tell a running task to stop.
 */
package net.belrazo.podtrapper.ui.foreground;

public class OperationInterruptedException extends Exception {

	public OperationInterruptedException() {
		super();
	}
	
	public OperationInterruptedException(String msg) {
		super(msg);
	}
}
