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
        synchronized (sync) {
            if (!isAlive()) start();
            queue.add(new Object[]{firer, event});
            sync.signal();
        }
    }

    public void run() {
        Thread.currentThread().setName("AbstractEventQueue");
        while (true) {
            try {
                Object[] oo;
                synchronized (sync) {
                    if (queue.isEmpty()) sync.await();
                    oo = (Object[]) queue.remove(0);
                }
                this.firer = (AbstractEventFirer) oo[0];
                this.event = (AbstractEvent) oo[1];
                firer.fireAbstractEvent(event);
            } catch (Exception e) {
                LogSystem.exception("AbstractEventQueue - error firing event " + event.getCommand(), e);
            }
        }
    }

    public static AbstractEventQueue getInstance() {
        return q;
    }
}
