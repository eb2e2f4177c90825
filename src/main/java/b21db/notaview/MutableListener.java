/*
 * Callback for notation model changes described by a MutableEvent.
 */
package b21db.notaview;

public interface MutableListener
{
	public void processMutableEvent(MutableEvent e);
}
