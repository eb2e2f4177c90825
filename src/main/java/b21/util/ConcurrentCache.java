/*
 * A Dictionary capped at maxElements that scores entries by use. put sets a key's weight to
 * ENTRY_WEIGHT and each successful get adds one. Inserting a new key into a full cache lowers
 * every weight by one and evicts the key whose weight was lowest.
 */
package b21.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConcurrentCache extends Dictionary
{
  static final int ENTRY_WEIGHT = 5;

  private Hashtable data;
  private Hashtable weights;

  protected int maxElements;

  public ConcurrentCache(int maxElements)
  {
    // With Hashtable's default load factor of 0.75, a capacity of about 1.43 times maxElements
    // holds maxElements entries without rehashing.
    data = new Hashtable(maxElements * 10/7);
    weights = new Hashtable(maxElements * 10/7);
    this.maxElements = maxElements;
  }

  public boolean contains(Object value)
  { return data.contains(value);
  }

  public Enumeration elements()
  { return data.elements();
  }

  public Enumeration keys()
  { return data.keys();
  }

  public Object get(Object key)
  {
    Object o;
    Integer in = (Integer)weights.get(key);
    if(in == null) o = null;
    else
    {
      int weight = in.intValue();
      weights.put(key, new Integer(weight + 1));
      o = data.get(key);
    }
    return o;
  }

  public Object put(Object key, Object value)
  {
    Object o;
    // Replacing an existing key never evicts anything; it resets that key's weight to 5 and
    // returns the old value.
    if(data.size() < maxElements || data.containsKey(key))
    {
      weights.put(key, new Integer(ENTRY_WEIGHT));
      o = data.put(key, value);
    }
    else
    {
      // Full: age every entry and evict the one with the lowest weight
      Object k = null;
      int min = Integer.MAX_VALUE;
      Object minKey = null;
      for(Enumeration e = weights.keys(); e.hasMoreElements();)
      {
        k = e.nextElement();
        Integer in = (Integer)weights.get(k);
        int weight = in.intValue();
        // Strict less-than keeps the first lowest key in enumeration order. Example: with
        // maxElements 2, A at 6 after one get and B at 5, putting C evicts B, leaves A at 5 and
        // gives C 5.
        if(weight < min)
        {
          min = weight;
          minKey = k;
        }
        weights.put(k, new Integer(weight - 1));
      }
      if(minKey != null)
      {
        data.remove(minKey);
        weights.remove(minKey);
      }
      weights.put(key, new Integer(ENTRY_WEIGHT));
      data.put(key, value);
      o = null;
    }
    return o;
  }

  public boolean isEmpty()
  { return data.isEmpty();
  }

  public Object remove(Object key)
  {
    weights.remove(key);
    return data.remove(key);
  }

  public int size()
  { return data.size();
  }

  public int capacity()
  { return maxElements;
  }

  public void clear()
  {
    data.clear();
    weights.clear();
  }
}
