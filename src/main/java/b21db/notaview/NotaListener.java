package b21db.notaview;

import java.util.EventListener;

/**
 * These listeners listen commands from nota to some underlying layer (ex. board).
 */
public interface NotaListener extends EventListener
{
	/**
	 * getMoveType() tells whether to step forward, step back, or jump to another move.
	 */
	public void updateBoardState(NotaEvent e);
}
