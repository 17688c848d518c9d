/*
 * Thread whose run calls run2 on the owner it was given.
 */
package net.belrazo.util;

class RunnableThread extends Thread {
	final Utilities.NewThreadRunnable owner;

	RunnableThread(final Utilities.NewThreadRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.run2();
	}
}
