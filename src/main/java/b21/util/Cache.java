/*
 * Maps keys to values held through soft, weak or phantom references, with one shared instance per
 * kind, each also a thread started by its own constructor. put wraps the value and records the
 * reference in a reverse map. run blocks on the reference queue, and when the collector queues a
 * reference it uses that reverse map to drop the key and call any finalizer registered for it.
 */
package b21.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Cache extends Thread
{
  public static final int SOFT_REFERENCE = 0;
  public static final int WEAK_REFERENCE = 1;
  public static final int PHANTOM_REFERENCE = 2;

  private static Cache softInstance;
  private static Cache weakInstance;
  private static Cache phantomInstance;

  private HashMap cache = new HashMap();
  /**
   * Reverse map from each live Reference to its key, so the reaper thread can find the key for a
   * reference it takes off the queue.
   */
  private HashMap dictionary = new HashMap();
  private HashMap finalizers = new HashMap();
  private ReferenceQueue refQ = new ReferenceQueue();
  private int refType;

  /**
   * Any refType other than WEAK_REFERENCE or PHANTOM_REFERENCE gets the soft-reference instance.
   */
  public static Cache getInstance(final int refType)
  {
    switch(refType)
    {
      case WEAK_REFERENCE:
        if(weakInstance == null) weakInstance = new Cache(WEAK_REFERENCE);
        return weakInstance;
      case PHANTOM_REFERENCE:
        if(phantomInstance == null) phantomInstance = new Cache(PHANTOM_REFERENCE);
        return phantomInstance;
      default:
        if(softInstance == null) softInstance = new Cache(SOFT_REFERENCE);
        return softInstance;
    }
  }

  protected Cache(int refType)
  {
    this.refType = refType;
    setName("Cache" + this);
    start();
  }

  public int size()
  { return cache.size();
  }

  public boolean isEmpty()
  { return cache.isEmpty();
  }

  public boolean containsKey(Object key)
  { return cache.containsKey(key);
  }

  public int getReferenceType()
  { return refType;
  }

  public synchronized void clear()
  {
    cache.clear();
    dictionary.clear();
  }

  public synchronized Object put(Object key, Object value)
  { return put(key, value, null);
  }

  public synchronized Object put(Object key, Object value, CacheFinalizer finalizer)
  {
    Reference ref;
    switch(refType)
    {
      case WEAK_REFERENCE:
        ref = new WeakReference(value, refQ);
        break;
      case PHANTOM_REFERENCE:
        ref = new PhantomReference(value, refQ);
        break;
      default:
        ref = new SoftReference(value, refQ);
        break;
    }
    dictionary.put(ref, key);
    Reference oldRef = (Reference)cache.put(key, ref);
    // Unlinking the replaced reference means its later collection cannot remove the entry that
    // replaces it.
    dictionary.remove(oldRef);
    // A null finalizer leaves any finalizer registered earlier for the same key in place.
    if(finalizer != null) finalizers.put(key, finalizer);
    // PhantomReference.get always returns null, so for a phantom cache this and get both return
    // null.
    return oldRef != null? oldRef.get(): null;
  }

  public synchronized Object get(Object key)
  {
    Reference ref = (Reference)cache.get(key);
    return ref != null? ref.get(): null;
  }

  public synchronized Object remove(Object key)
  {
    Reference ref = (Reference)cache.remove(key);
    dictionary.remove(ref);
    return ref != null? ref.get(): null;
  }

  public void run()
  {
    try
    {
      while(true)
      {
        Reference ref = refQ.remove();
        Object key;
        CacheFinalizer fin;
        synchronized(this)
        {
          key = dictionary.remove(ref);
          if(key != null) cache.remove(key);
          fin = (CacheFinalizer)finalizers.remove(key);
        }
        // The collector clears soft and weak referents before queuing them, so the value passed
        // here is null; the callback runs outside the lock.
        if(fin != null) fin.finalizeNotify(key, ref.get());
      }
    }
    catch(Exception e)
    { throw new RuntimeException(e);
    }
  }
}
