/*
 * Plain fields for one listed game: two names, two ratings, flags, minute and second values.
 */
package b21client;

public class GameListRecord
{
	public int gameType;
	public boolean watch;
	public boolean tournament;
	public String white;
	public String black;
	public int wrating;
	public int brating;
	public int min;
	public int sec;
}
