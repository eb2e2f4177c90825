package b21.swing.event;

import b21.util.LogSystem;

import b21db.util.Lock;

import java.util.ArrayList;

public class AbstractEventQueue extends Thread {
    static AbstractEventQueue q = new AbstractEventQueue();
    ArrayList queue = new ArrayList();
    Lock sync = new Lock();
    AbstractEventFirer firer;
    AbstractEvent event;

    public void enqueue(AbstractEventFirer firer, AbstractEvent event) {
        if (!isAlive()) start();
        synchronized (sync) {
            queue.add(new Object[]{firer, event});
            sync.signal();
        }
    }

    public void run() {
        Thread.currentThread().setName("AbstractEventQueue");
        while (true) {
            try {
                if (queue.isEmpty()) {
                    synchronized (sync) {
                        sync.await();
                    }
                }
                Object[] oo = (Object[]) queue.get(0);
                queue.remove(0);
                this.firer = (AbstractEventFirer) oo[0];
                this.event = (AbstractEvent) oo[1];
            } catch (Exception e) {
                LogSystem.exception("AbstractEventQueue - error firing event " + event.getCommand(), e);
            }
        }
    }

    public static AbstractEventQueue getInstance() {
        return q;
    }
}
