/*
 * Adds the game itself, the colour flag and the time fields that EventManager's views read and
 * fill in.
 */
package b21client;

import b21db.engine.Game;

public class GameRecord extends GameDescription
{
	public long blackTime;
	public int clubis;
	public boolean color;
	public Game game;
	public int min;
	public boolean qdp;
	public boolean reconnect;
	public int sec;
	public boolean tournament;
	public long whiteTime;
}
