/*
 * Mutable record of one event game: id, title, players, result, description and types, with
 * newMoves starting false.
 */
package b21client;

public class EventGameRecord {
  public boolean newMoves = false;
  public String id;
  public String title;
  public String black;
  public String white;
  public String result;
  public String description;
  public int gameType;
  public int boardType;
}
