/*
 * One shared queue, reached through getInstance, keeps listeners as Hashtable keys and passes
 * every fired event to each of them in turn.
 */
package b21db;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;

import java.util.Enumeration;
import java.util.Hashtable;

public
class GlobalEventQueue
{
  protected static GlobalEventQueue me = new GlobalEventQueue();

  protected Hashtable listenerList = new Hashtable();

  public static GlobalEventQueue getInstance()
  {
    return me;
  }
  public void addAbstractEventListener(AbstractEventListener ael)
  {
    // Keying by the listener means adding one twice still delivers each event to it once.
    listenerList.put(ael, "");
  }

  public void removeAbstractEventListener(AbstractEventListener ael)
  {
    listenerList.remove(ael);
  }

  public void fireAbstractEvent(AbstractEvent event)
  {
    // The copy names the queue as source while keeping the command and data.
    AbstractEvent ev = new AbstractEvent(this, event.getCommand(), event.getData());
    Enumeration e = listenerList.keys();
    while(e.hasMoreElements())
    {
      AbstractEventListener lis = (AbstractEventListener)e.nextElement();
      lis.processAbstractEvent(ev);
    }
  }
}
