/*
 * Runs periodic Runnables on one thread. Each queue entry is an array of the runnable, its period
 * and its next due time, kept in due-time order. run sleeps until the head is due, reinserts it at
 * now plus its period, then runs it under the lock. Adds and removes interrupt the thread so it
 * rereads the head after the queue changes.
 */
package b21.util;

import java.util.ArrayList;

public class EventDigest extends Thread
{
  ArrayList eventQueue = new ArrayList();
  boolean stopped = false;

  public EventDigest()
  { // Esto se hace para que nunca se pare el thread -
  	// ver run method
    addEvent(new Runnable(){public void run(){};}, 50000000L);
  }

  public synchronized void addLateEvent(Runnable object, long loopTime)
  {
    if(!eventQueue.contains(object))
    {
      boolean needStart = eventQueue.isEmpty();
      long time = System.currentTimeMillis();
      insertEvent(object, loopTime, time + loopTime);
      if(!needStart) try { interrupt(); } catch(Throwable t){}
      if(needStart)
      {
        stopped = false;
        start();
      }
    }
  }
  
  public synchronized void addEvent(Runnable object, long loopTime)
  {
    if(!eventQueue.contains(object))
    {
      boolean needStart = eventQueue.isEmpty();
      long time = System.currentTimeMillis();
      Object[] obj = {object, new Long(loopTime), new Long(time)};
      // Placed at the head with the current time as its due time, so it runs at once rather than
      // after one period as with addLateEvent.
      eventQueue.add(0, obj);
      if(!needStart) try { interrupt(); } catch(Throwable t){}
      if(needStart)
      {
        stopped = false;
        start();
      }
    }
  }

  public synchronized void removeEvent(Runnable object)
  {
    for(int i = 0; i < eventQueue.size(); i++)
    {
      Object[] obj = (Object[])eventQueue.get(i);
      Runnable event = (Runnable)obj[0];
      // Entries are matched by identity, not by equals.
      if(event == object)
      {
        eventQueue.remove(i);
        if(!eventQueue.isEmpty())
          try { interrupt(); } catch(Throwable t){}
        break;
      }
    }
    if(eventQueue.isEmpty())
    {
      // Lets the loop break after an event removes the last entry from within the thread itself,
      // where stop is skipped.
      stopped = true;
      // Con esto el thread abandona 'run' aunque hubiese que
      // esperar a que se cumpliese un sleep.
      if(Thread.currentThread() != this) stop();
    }
  }

  public void run()
  {
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
    try
    {
      while(true)
      {
        long time;
        Runnable event;
        long loopTime;
        long nextCall;
        Object[] obj;

        synchronized(this)
        {
          time = System.currentTimeMillis();
          obj = (Object[])eventQueue.get(0);
          event = (Runnable)obj[0];
          loopTime = ((Long)obj[1]).longValue();
          nextCall = ((Long)obj[2]).longValue();
        }
        if(nextCall - time > 0)
        {
          if(Thread.currentThread().isInterrupted())
          {
            Thread.interrupted();
            continue;
          }
          try{ Thread.sleep(nextCall - time);}
          catch(InterruptedException e)
          { continue; }
        }
        synchronized(this)
        {
          // An entry removed in the meantime is not rescheduled, though it still runs below. The
          // next due time counts from when the event fires, not from its previous due time.
          if(eventQueue.remove(obj))
          { insertEvent(event, loopTime, System.currentTimeMillis() + loopTime);
          }
          // Running under the lock makes add and remove calls from other threads wait until the
          // event returns.
          try { event.run(); }
          catch(Throwable t)
          { LogSystem.exception("EventDigest event processing", t);
          }
          if(stopped) break;
        }
      }
    }
    catch(Exception e)
    {
    }
  }

  private int positionFor(long time)
  {
    long nextCall;
    int i = 0;
    for(; i < eventQueue.size(); i++)
    {
      nextCall = ((Long)((Object[])eventQueue.get(i))[2]).longValue();
      // Strict less-than places a new entry after existing ones with the same time: due times 100,
      // 200, 200, 300 and a new 200 give index 3.
      if(time < nextCall) return i;
    }
    return eventQueue.size();
  }

  private void insertEvent(Runnable event, long loopTime, long time)
  {
    int n = positionFor(time);
    Object[] obj = {event, new Long(loopTime), new Long(time)};
    eventQueue.add(n, obj);
  }
}
