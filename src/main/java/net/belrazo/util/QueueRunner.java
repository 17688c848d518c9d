package net.belrazo.util;

/**
 * An object which, given cached data in an internal queue, processes them all
 * until the queue is empty. Subclasses call addItem and override run (with
 * thread safety...) to easily and safely iterate through a bunch of related
 * tasks.
 */
public abstract class QueueRunner {

    public QueueRunner(boolean persistent) {
        this.persistent = persistent;
    }

    private SynchronizedQueue queue = new SynchronizedQueue();
    private boolean threadValid;

    public abstract void run(Object item);

    public final void addItem(Object item) {
        synchronized (queue) {
            queue.push(item);
            if (!threadValid) {
                threadValid = true;
                QueueRunnerThread thread = new QueueRunnerThread();
                thread.start();
            }
        }
    }
    
    private boolean persistent;
    
    public class QueueRunnerThread extends Thread {
        public void run() {
            for (;;) {
                Object item;
                synchronized(queue) {
                    item = queue.shift();
                    if (item == null) {
                        if (persistent) {
                            try {
                                queue.wait();
                            } catch (Exception e) {
                            }
                        } else {
                            threadValid = false;
                            break;
                        }
                    }
                }
                if (item != null) {
                    QueueRunner.this.run(item);
                }
            }
            
        }
    }
}
