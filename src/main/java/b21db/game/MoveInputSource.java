/*
 * Move source: listens to game events and picks promotion pieces.
 */
package b21db.game;

public interface MoveInputSource 
	extends GameEventListener
{

	public void setGameController(GameController gc);
	
	public int requestPromotion();
}
