/*
 * Keeps a set of listeners and delivers each fired event to them on the Android UI thread.
 * fireAbstractEvent only posts an EventFirer through MainActivity.mainActivity.runOnUiThread, and
 * that runnable later snapshots the set and calls listeners one by one until the event reports it
 * is consumed.
 */
package b21.swing.event;

import android.activities.MainActivity;

import b21.util.LogSystem;

import java.util.HashSet;
import java.util.Iterator;

public class AbstractEventFirer {
    /**
     * Being a set, adding an equal listener twice keeps one entry, and one remove takes it out.
     */
    protected HashSet listenerList = new HashSet();

    public void addAbstractEventListener(AbstractEventListener al) {
        listenerList.add(al);
    }

    public void removeAbstractEventListener(AbstractEventListener al) {
        listenerList.remove(al);
    }

    public void fireAbstractEvent(final AbstractEvent event) {
        MainActivity.mainActivity.runOnUiThread(new EventFirer(event));
    }

    private class EventFirer implements Runnable {
        HashSet listeners;
        AbstractEvent e;

        EventFirer(AbstractEvent e) {
            this.e = e;
        }

        public void run() {
            try {
                // Dispatch uses a copy so a listener may add or remove listeners while the event
                // is being delivered. Set order is unspecified, so which listeners run before the
                // event is consumed is not fixed.
                listeners = (HashSet) listenerList.clone();
                Iterator it = listeners.iterator();
                while (it.hasNext() && !e.isConsumed())
                    ((AbstractEventListener) it.next()).processAbstractEvent(e);
            } catch (Exception ex) {
                // An exception from one listener ends delivery to the listeners not yet reached.
                LogSystem.exception("Exception while firing event " + e.getCommand(),
                        ex);
                ex.printStackTrace(System.out);
            }
        }
    }
}
