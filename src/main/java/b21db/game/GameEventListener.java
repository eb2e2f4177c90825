/*
 * Callback that takes each GameEvent a controller fires.
 */
package b21db.game;

import java.util.EventListener;

public interface GameEventListener 
	extends EventListener
{

	public void processGameEvent(GameEvent e);
}
