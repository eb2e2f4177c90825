/*
 * Plain data about a table: its kind, game type, number, text fields and two players.
 */
package b21client;

public class GameDescription
{
	public int type;
	public int gameType;
	public int table;
	public String id = "";
	public String title = "";
	public String description = "";
	public Player player1 = new Player(); // white
	public Player player2 = new Player(); // black
}
