/*
 * Callback an AbstractEventFirer calls on the UI thread for each delivered event.
 */
package b21.swing.event;

import java.util.EventListener;

public interface AbstractEventListener extends EventListener {
    public void processAbstractEvent(AbstractEvent e);
}
