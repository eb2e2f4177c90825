/*
 * Serializes event firing through one background thread. enqueue appends a firer and event pair
 * and signals, and run takes pairs in FIFO order and hands each to its firer, which in turn posts
 * the delivery to the UI thread.
 */
package b21.swing.event;

import b21.util.LogSystem;

import b21db.util.Lock;

import java.util.ArrayList;

public class AbstractEventQueue extends Thread {
    /**
     * One shared queue for the whole program; its thread is not started until the first enqueue.
     */
    static AbstractEventQueue instance = new AbstractEventQueue();
    ArrayList queue = new ArrayList();
    Lock sync = new Lock();
    AbstractEventFirer firer;
    AbstractEvent event;

    public void enqueue(AbstractEventFirer firer, AbstractEvent event) {
        synchronized (sync) {
            // Checking and starting while holding sync keeps two callers from both calling start
            // on the thread.
            if (!isAlive()) start();
            queue.add(new Object[]{firer, event});
            sync.signal();
        }
    }

    public void run() {
        Thread.currentThread().setName("AbstractEventQueue");
        while (true) {
            try {
                Object[] entry;
                synchronized (sync) {
                    if (queue.isEmpty()) sync.await();
                    entry = (Object[]) queue.remove(0);
                }
                this.firer = (AbstractEventFirer) entry[0];
                this.event = (AbstractEvent) entry[1];
                // Firing happens outside the lock, so enqueue callers are not held up while an
                // event is handed over.
                firer.fireAbstractEvent(event);
            } catch (Exception e) {
                LogSystem.exception("AbstractEventQueue - error firing event " + event.getCommand(), e);
            }
        }
    }

    public static AbstractEventQueue getInstance() {
        return instance;
    }
}
