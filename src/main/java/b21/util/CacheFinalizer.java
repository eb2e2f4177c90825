/*
 * Callback the Cache thread calls with the key whose value was collected.
 */
package b21.util;

public interface CacheFinalizer
{ public void finalizeNotify(Object key, Object value);
}
