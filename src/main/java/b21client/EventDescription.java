/*
 * Mutable holder whose public fields describe one event: title, date, teacher, description and
 * photo links, uid, and board, game, access, timing and simul settings, with no behavior of its
 * own.
 */
package b21client;

import java.util.Date;

public class EventDescription {
  public String title;
  public Date date;
  public String teacher;
  public String urlDesc;
  public String urlPhoto;
  public String uid;

  public int boardNum;
  public boolean alterBoards;
  public int gameType;
  public int playerType;
  public int access;
  public int admin;
  public int increment;
  public int opponentTime;
  public int type;
  public int photoRefresh;
  public String simulNick;
  public int simulTime;
  public boolean isFirstBoardWhite;
  public String accessList;
}
