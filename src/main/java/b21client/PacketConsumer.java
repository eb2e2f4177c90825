/*
 * Decodes binary packets from a chess server and republishes each one as an AbstractEvent named by
 * a string, carrying a payload such as an Object[] row, a list, a GameRecord or a nested event.
 * processPacket stores the packet id, wraps the bytes in a fresh stream and calls run, whose
 * switch picks one private reader. Each reader consumes fields in exact wire order and then fires
 * its event. Some readers instead write into Client.user or MainActivity.connectionState, or open
 * dialogs directly. Packets about event tables wrap an inner event inside an EventEvent together
 * with the table number.
 */
package b21client;

import android.activities.EventActivity;
import android.activities.MainActivity;
import android.dialogs.VIPDialog;
import android.fragments.EventGamesFragment;

import b21.io.A21InputStream;
import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventFirer;
import b21.util.LogSystem;
import b21.util.Util;

import b21db.engine.ChessBase;
import b21db.engine.ChessEngine;
import b21db.engine.Game;
import b21db.engine.GameWriter;

import com.nkdata.android.chessclient.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parses one server packet at a time and turns it into AbstractEvents for listeners. Parsing state
 * lives in fields: packetID and is are replaced on every processPacket call, so calls must not
 * overlap. lastGameRecord, lastEventResult and the last player names carry over from one packet
 * to the next.
 */
public class PacketConsumer
  extends AbstractEventFirer
  implements Runnable
{
  /**
   * Event names that listeners compare against. The handlers below fire with string literals that
   * equal these values, not with the constants, so changing a value here must be matched in the
   * literal the handler passes.
   */
  public static final String ADD_ADMIN_CHAT_OBSERVER = "AddAdminChatObserver";
  /**
   * The constant name and its value differ; readEventGame fires the value "EventGame".
   */
  public static final String ADD_EVENT_GAME = "EventGame";
  public static final String ADD_GAME_OBSERVER = "AddGameObserver";
  public static final String ADD_GAME_PLAYER = "AddGamePlayer";
  public static final String ADMIN_CHAT_MESSAGE = "AdminChatMessage";
  public static final String AWAY = "Away";
  public static final String CHAT_MESSAGE = "ChatMessage";
  public static final String CLASSES_LIST = "ClassesList";
  public static final String CLUBIS_POINT = "ClubisPoint";
  public static final String CONNECT_WEBCAM = "ConnectWebcam";
  public static final String DRAW_OFFER = "DrawOffer";
  public static final String EVENT_EVENT = "EventEvent";
  public static final String EVENT_LIST = "EventList";
  public static final String EVENT_USER_LIST = "EventUserList";
  public static final String E_EVENT_HOLD = "eEventHold";
  public static final String E_EVENT_RELEASE = "eEventRelease";
  public static final String E_GAME_HOLD = "eGameHold";
  public static final String E_GAME_RELEASE = "eGameRelease";
  public static final String E_LEARNING = "eLearning";
  public static final String FRIENDS_LIST = "FriendsList";
  public static final String GAMES_LIST = "GamesList";
  public static final String GAME_DATA = "GameData";
  public static final String GIFT = "Gift";
  public static final String MOVE = "Move";
  public static final String OBSERVE_REQUEST = "ObserveRequest";
  public static final String OPEN_EVENT = "OpenEvent";
  public static final String OPEN_EVENT_FAILED = "OpenEventFailed";
  public static final String OPEN_TOURNAMENT = "OpenTournament";
  public static final String OPEN_URL = "OpenURL";
  public static final String PHOTO_CHANGED = "PhotoChanged";
  public static final String PLAY_REQUEST = "PlayRequest";
  public static final String QUEST_FINAL = "QuestFinal";
  public static final String READ_SEEK = "ReadSeek";
  public static final String READ_SEEKS = "ReadSeeks";
  public static final String RECONNECT_REQUEST = "ReconnectRequest";
  public static final String REMOVE_ADMIN_CHAT_OBSERVER = "RemoveAdminChatObserver";
  public static final String REMOVE_EVENT_GAME = "RemoveEventGame";
  public static final String REMOVE_GAME_OBSERVER = "RemoveGameObserver";
  public static final String REMOVE_GAME_PLAYER = "RemoveGamePlayer";
  public static final String REMOVE_SEEK = "RemoveSeek";
  public static final String REPLAY_OFFER = "ReplayOffer";
  public static final String RESTRICTION = "Restriction";
  public static final String RESULT = "Result";
  public static final String RETO_FAILED = "RetoFailed";
  public static final String START_GAME = "StartGame";
  public static final String TIME = "Time";
  public static final String TOURNAMENT_GAMES_LIST = "TournamentGamesList";
  public static final String TOURNAMENT_LIST = "TournamentList";
  public static final String TOURNAMENT_RESULT = "TournamentResult";
  public static final String UPDATE_EVENT_GAME = "UpdateEventGame";
  public static final String UPDATE_GRAPH_QUEUE = "GraphQueue";
  public static final String UPDATE_LEADERS = "UpdateLeaders";
  public static final String UPDATE_QUEST_DATA = "UpdateQuestData";
  public static final String UPDATE_RATING = "UpdateRating";
  public static final String UPDATE_TICKER_QUEUE = "TickerQueue";
  public static final String USER_LIST = "UserList";
  /**
   * Set by packets 17, 82 and 95, each of which replaces it with a new record. Packets 62, 101 and
   * 102 read it, and so do later listeners that hold the fired record.
   */
  private GameRecord lastGameRecord;
  /**
   * Every reader pulls fields from this stream one after another, so a field read out of order
   * shifts all the fields after it.
   */
  A21InputStream is;
  /**
   * Set together with lastWhitePlayer by packets 17 and 42, in the order the names appear on the
   * wire rather than by board colour. rematch sends the two names with black first.
   */
  String lastBlackPlayer;
  /**
   * Result text of the most recent 82 or 95 packet, normalised so that a draw reads "1/2-1/2" and
   * an empty result reads "*". It is one field shared by all tables, and readEventGameData reads
   * it.
   */
  private String lastEventResult;
  String lastWhitePlayer;
  /**
   * The switch in run reads this value; processPacket sets it before each call.
   */
  int packetID;
  
  /**
   * Fills Client.user from a fixed layout: seven unsigned shorts of rating and score data, seven
   * ignored bytes, a computer flag, three ignored bytes, the channel and the room name, then an
   * optional tail.
   */
  private void accessGranted()
    throws IOException
  {
    // The state is set before any field is read, so it stays CONNECTED_AS_USER even when a later
    // read throws and run logs the error.
    MainActivity.connectionState = MainActivity.ConnectionState.CONNECTED_AS_USER;
    User user = Client.user;
    user.rating = is.readUnsignedShort();
    user.wins = is.readUnsignedShort();
    user.looses = is.readUnsignedShort();
    user.draws = is.readUnsignedShort();
    user.blindRating = is.readUnsignedShort();
    user.looserRating = is.readUnsignedShort();
    user.randomRating = is.readUnsignedShort();
    is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    is.readUnsignedByte();
    // The wire flag is inverted, so a false byte means the user is a computer. vip and admin below
    // are stored the same way.
    user.computer = (!is.readBoolean());
    is.read();
    is.read();
    is.read();
    user.channel = is.readUnsignedByte();
    // The packet carries no nickname, so the marker is appended to the nickname Client.user
    // already holds.
    if (user.computer) {
      user.nickname = (user.nickname + "(C)");
    }
    Client.roomName = is.readShortUTF();
    // Older servers may end the packet here
    try
    {
      // Any exception in this block is swallowed. Fields read before the failure keep their new
      // values and the rest keep whatever the user object held.
      user.wildRating = is.readUnsignedShort();
      user.vip = (!is.readBoolean());
      boolean notAdmin = is.readBoolean();
      user.admin = (!notAdmin);
      is.readUnsignedByte();
      user.atomicRating = is.readUnsignedShort();
      user.clubis = is.readUnsignedShort();
      user.restriction = is.readUnsignedByte();
    }
    catch (Exception e) {}
  }
  
  private void chatMessage(int type, String nick, String mess)
  {
    // Types 6 and 9 go to the admin chat with the type lowered by 5, so 6 becomes 1 and 9 becomes
    // 4. Every other type, 10 included, goes to the normal chat unchanged.
    if ((type != 6) && (type != 9))
    {
      if (type == 10)
      {
        fireAbstractEvent(new AbstractEvent(this, "ChatMessage", new Object[] { new Integer(10), nick, mess }));
        return;
      }
      fireAbstractEvent(new AbstractEvent(this, "ChatMessage", new Object[] { new Integer(type), nick, mess }));
      return;
    }
    fireAbstractEvent(new AbstractEvent(this, "AdminChatMessage", new Object[] { new Integer(type - 5), nick, mess }));
  }
  
  /**
   * Layout is an ignored string, the table byte and then the nickname. The eGameHold event is
   * nested inside an EventEvent so listeners can route it to the table.
   */
  private void eEventGameHold()
    throws IOException
  {
    is.readShortUTF();
    int tableID = is.readUnsignedByte();
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "eGameHold", nickname) }));
  }
  
  /**
   * The nickname comes first and the second string is read only to consume it.
   */
  private void eEventHold()
    throws IOException
  {
    String nickname = is.readShortUTF();
    is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "eEventHold", nickname));
  }
  
  /**
   * After the table byte and an ignored string, all remaining bytes are copied unparsed into the
   * inner eLearning event.
   */
  private void eEventLearning()
    throws IOException
  {
    int tableID = is.readUnsignedByte();
    is.readShortUTF();
    // available() serves as the remaining length, which depends on the stream wrapping the whole
    // packet array.
    byte[] data = new byte[is.available()];
    is.readFully(data);
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "eLearning", data) }));
  }
  
  private void eEventRelease()
    throws IOException
  {
    String code = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "eEventRelease", code));
  }
  
  private void eGameHold()
    throws IOException
  {
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "eGameHold", nickname));
  }
  
  private void eGameRelease()
    throws IOException
  {
    // Packet 232 carries no fields, so nothing is read.
    fireAbstractEvent(new AbstractEvent(this, "eGameRelease", null));
  }
  
  /**
   * The whole packet body is passed along as raw bytes; nothing in it is interpreted here.
   */
  private void eLearning()
    throws IOException
  {
    byte[] data = new byte[is.available()];
    is.readFully(data);
    fireAbstractEvent(new AbstractEvent(this, "eLearning", data));
  }
  
  /**
   * Builds lastGameRecord for packet 17 but fires nothing. Packets 62, 101 and 102 use the result
   * later.
   */
  private void readGameRequest()
    throws IOException
  {
    lastGameRecord = new GameRecord();
    Player p1 = new Player();
    Player p2 = new Player();
    p1.nickname = is.readShortUTF();
    p2.nickname = is.readShortUTF();
    // These follow the wire order before the colour swap below, so lastWhitePlayer is the first
    // name read even when that player ends up as player2.
    lastWhitePlayer = p1.nickname;
    lastBlackPlayer = p2.nickname;
    lastGameRecord.min = is.readInt();
    lastGameRecord.sec = is.readInt();
    // A non-zero colour byte keeps the first name read as player1 (white) at the swap below; zero
    // swaps the two players.
    lastGameRecord.color = (is.readUnsignedByte() != 0);
    p1.rating = is.readUnsignedShort();
    p2.rating = is.readUnsignedShort();
    p1.bestRating = is.readUnsignedShort();
    p2.bestRating = is.readUnsignedShort();
    p1.photo = is.readShortUTF();
    p2.photo = is.readShortUTF();
    p1.country = is.readShortUTF();
    p2.country = is.readShortUTF();
    p1.region = is.readShortUTF();
    // Region and city are cut to 17 characters plus "...". For example, a 20-character city
    // becomes its first 17 characters followed by the three dots. The null check comes before
    // length().
    if ((p1.region != null) && (p1.region.length() > 17)) {
      p1.region = p1.region.substring(0, 17) + "...";
    }
    p2.region = is.readShortUTF();
    if ((p2.region != null) && (p2.region.length() > 17)) {
      p2.region = p2.region.substring(0, 17) + "...";
    }
    p1.city = is.readShortUTF();
    if ((p1.city != null) && (p1.city.length() > 17)) {
      p1.city = p1.city.substring(0, 17) + "...";
    }
    p2.city = is.readShortUTF();
    if ((p2.city != null) && (p2.city.length() > 17)) {
      p2.city = p2.city.substring(0, 17) + "...";
    }
    p1.gift = is.readShortUTF();
    p2.gift = is.readShortUTF();
    String fen = null;
    // When both strings are non-empty they become the outer ranks of a position built around fixed
    // pawn rows, with white to move. If either string is empty, no position is built.
    String whiteOrden = is.readShortUTF();
    String blackOrden = is.readShortUTF();
    if ((!whiteOrden.equals("")) && (!blackOrden.equals(""))) {
      fen = blackOrden + "/pppppppp/////PPPPPPPP/" + whiteOrden + "/ w - - 0 1";
    }
    int gameType = is.readUnsignedByte();
    lastGameRecord.qdp = (is.readUnsignedByte() != 0);
    lastGameRecord.clubis = is.readUnsignedShort();
    // The first status belongs to the local user. It goes to whichever player's nickname matches
    // Client.user.nickname, ignoring case.
    int yourStatus = is.readUnsignedByte();
    int oppStatus = is.readUnsignedByte();
    if (p1.nickname.equalsIgnoreCase(Client.user.nickname))
    {
      p1.role = yourStatus;
      p2.role = oppStatus;
    }
    else
    {
      p1.role = oppStatus;
      p2.role = yourStatus;
    }
    if (lastGameRecord.color)
    {
      lastGameRecord.player1 = p1;
      lastGameRecord.player2 = p2;
    }
    else
    {
      lastGameRecord.player1 = p2;
      lastGameRecord.player2 = p1;
    }
    // An optional trailing position replaces the one built from the two rank strings.
    if (is.available() > 0) {
      fen = is.readShortUTF();
    }
    Game game = new Game();
    game.setTag("White", lastGameRecord.player1.nickname);
    game.setTag("Black", lastGameRecord.player2.nickname);
    game.setTag("WhiteElo", "" + lastGameRecord.player1.rating);
    game.setTag("BlackElo", "" + lastGameRecord.player2.rating);
    game.setTag("GameType", ChessBase.getGameType(gameType));
    // Minutes are turned into seconds, and the seconds field follows after a plus. For example,
    // min 5 and sec 3 give "300+3".
    game.setTag("TimeControl", lastGameRecord.min * 60 + "+" + lastGameRecord.sec);
    game.setTag("Event", "Online Chess");
    game.setTag("Site", "chess.example");
    game.setTag("Date", b21db.util.Util.currentPgnDate());
    // FEN and SetUp are set only for a non-null position that differs from ChessEngine.INIT_FEN,
    // so a game from the standard start gets no FEN tag.
    if ((fen != null) && (!fen.equals(ChessEngine.INIT_FEN)))
    {
      game.setTag("FEN", fen);
      game.setTag("SetUp", "1");
    }
    lastGameRecord.game = game;
  }
  
  /**
   * Requires lastGameRecord.game from an earlier 17, 82 or 95 packet. With lastGameRecord null,
   * the exception ends up in run()'s handler.
   */
  private void readGameData()
    throws IOException
  {
    Game game = lastGameRecord.game;
    GameWriter writer = new GameWriter(game);
    // Clocks arrive as signed shorts in seconds and are stored in milliseconds. For example, 180
    // becomes 180000.
    lastGameRecord.whiteTime = (is.readShort() * 1000L);
    lastGameRecord.blackTime = (is.readShort() * 1000L);
    boolean white = true;
    // Each move takes three bytes: from, to and promotion. The loop runs until the stream reports
    // nothing left, so a trailing partial move throws into run's handler.
    while (is.available() != 0)
    {
      int from = is.readUnsignedByte();
      int to = is.readUnsignedByte();
      // The promotion byte is lowered by one, so a zero byte gives -1. Worked example for equal
      // squares: byte 3 gives 2, then 3 for white or 9 for black.
      int prom = is.readUnsignedByte() - 1;
      // Equal squares: shift the promotion code by the side to move
      if (from == to) {
        if (white) {
          prom++;
        } else {
          prom += 7;
        }
      }
      writer.writeMove(from, to, prom, 0, 0, 0);
      // The side to move starts at white and flips after every move; no position tag is consulted.
      if (!white) {
        white = true;
      } else {
        white = false;
      }
    }
    // Nothing is fired here. The moves were written through a writer built on lastGameRecord.game.
    writer.close();
  }
  
  /**
   * Only the channel and the nickname come from the packet. Every rating is set to 1000, the
   * counters to zero, every flag to false, and the room name is fixed.
   */
  private void guestAccessGranted()
    throws IOException
  {
    MainActivity.connectionState = MainActivity.ConnectionState.CONNECTED_AS_GUEST;
    User user = Client.user;
    user.channel = is.readUnsignedByte();
    user.nickname = is.readShortUTF();
    user.rating = 1000;
    user.wins = 0;
    user.looses = 0;
    user.draws = 0;
    user.blindRating = 1000;
    user.looserRating = 1000;
    user.randomRating = 1000;
    user.atomicRating = 1000;
    user.computer = false;
    Client.roomName = "Ajedrez";
    user.wildRating = 1000;
    user.vip = false;
    user.admin = false;
    user.clubis = 0;
    user.restriction = 0;
  }
  
  /**
   * Reads nothing and hands over lastGameRecord left by an earlier packet, possibly null.
   */
  private void observeRequest() {
    fireAbstractEvent(new AbstractEvent(this, "ObserveRequest", lastGameRecord));
  }
  
  private void photoChanged()
  {
    fireAbstractEvent(new AbstractEvent(this, "PhotoChanged", null));
  }
  
  /**
   * Reads no packet data. VIP users get a plain alert; everyone else gets a VIPDialog shown
   * through the main activity's fragment manager.
   */
  private void privateGame()
  {
    if (Client.user.vip) {
      MainActivity.alert(b21.util.Util.getString(R.string.game_message_1));
    } else {
      VIPDialog vipDialog = new VIPDialog(b21.util.Util.getString(R.string.game_message_28));
      vipDialog.show(MainActivity.mainActivity.getFragmentManager(), "vip_dialog");
    }
  }
  
  private void qdp()
  {
    // Reuses the RemoveGamePlayer event with an empty nickname instead of a dedicated event.
    fireAbstractEvent(new AbstractEvent(this, "RemoveGamePlayer", ""));
  }
  
  /**
   * Reads full event descriptions until the stream is exhausted, using the same layout as
   * readOpenEvent. Packet 28 passes true and fires EventList; packet 29 fires ClassesList.
   */
  private void readActividadList(boolean events)
    throws IOException
  {
    ArrayList list = new ArrayList();
    while (is.available() != 0)
    {
      EventDescription ed = new EventDescription();
      ed.uid = is.readShortUTF();
      ed.title = is.readUTF();
      // The long is passed to java.util.Date as milliseconds since the epoch.
      ed.date = new Date(is.readLong());
      ed.urlDesc = is.readShortUTF();
      ed.urlPhoto = is.readShortUTF();
      ed.teacher = is.readShortUTF();
      ed.accessList = is.readUTF();
      ed.photoRefresh = is.readShort();
      ed.access = is.readUnsignedByte();
      ed.type = is.readUnsignedByte();
      ed.playerType = is.readUnsignedByte();
      ed.simulNick = is.readShortUTF();
      ed.boardNum = is.readUnsignedShort();
      ed.simulTime = is.readUnsignedShort();
      ed.opponentTime = is.readUnsignedShort();
      ed.increment = is.readUnsignedShort();
      ed.isFirstBoardWhite = (is.read() != 0);
      ed.alterBoards = (is.read() != 0);
      ed.gameType = is.readUnsignedByte();
      ed.admin = is.readUnsignedByte();
      list.add(ed);
    }
    if (events) {
      // Packet 22 also fires EventList, but with descriptions holding only uid and title, so
      // EventList listeners can receive either form.
      fireAbstractEvent(new AbstractEvent(this, "EventList", list));
      return;
    }
    fireAbstractEvent(new AbstractEvent(this, "ClassesList", list));
  }
  
  /**
   * Same layout as readAddGamePlayer except for one ignored byte after the rating. The payload
   * order is nickname, country, rating, role, which differs from the wire order.
   */
  private void readAddAdminChatUser()
    throws IOException
  {
    int rating = is.readUnsignedShort();
    is.read();
    String nickname = is.readShortUTF();
    String country = is.readShortUTF();
    int role = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "AddAdminChatObserver", new Object[] { nickname, country, new Integer(rating), new Integer(role) }));
  }
  
  /**
   * Rating comes first on the wire, but the payload puts it third: nickname, country, rating,
   * role.
   */
  private void readAddGamePlayer()
    throws IOException
  {
    int rating = is.readUnsignedShort();
    String nickname = is.readShortUTF();
    String country = is.readShortUTF();
    int role = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "AddGamePlayer", new Object[] { nickname, country, new Integer(rating), new Integer(role) }));
  }
  
  /**
   * Same layout and payload as readAddGamePlayer; only the event name differs.
   */
  private void readAddGameObserver()
    throws IOException
  {
    int rating = is.readUnsignedShort();
    String nickname = is.readShortUTF();
    String country = is.readShortUTF();
    int role = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "AddGameObserver", new Object[] { nickname, country, new Integer(rating), new Integer(role) }));
  }
  
  /**
   * The flag comes from the packet id: 91 passes true and 92 passes false. The second Boolean is
   * true only when the colour byte equals 1.
   */
  private void readAway(boolean flag)
    throws IOException
  {
    int color = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "Away", new Boolean[] { new Boolean(flag), new Boolean(color == 1) }));
  }
  
  /**
   * The new total replaces Client.user.clubis and is announced as a system chat line, with "{0}"
   * in the localized text replaced by the number.
   */
  private void readClubis()
    throws IOException
  {
    int clubis = is.readUnsignedShort();
    Client.user.clubis = clubis;
    systemMessage(b21.util.Util.getString(R.string.clubis_message_1).replace("{0}", "" + clubis));
  }
  
  private void readClubisPoint()
    throws IOException
  {}
  
  private void readConnectWebcam()
    throws IOException
  {
    String address = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "ConnectWebcam", address));
  }
  
  private void readDrawOffer()
    throws IOException
  {
    fireAbstractEvent(new AbstractEvent(this, "DrawOffer", null));
  }
  
  /**
   * Wraps a Time event holding Long values in milliseconds, white first. For example, shorts 60
   * and 45 give {60000, 45000}.
   */
  private void readEventClocks()
    throws IOException
  {
    Integer tableID = new Integer(is.readUnsignedByte());
    Long wtime = new Long(is.readShort() * 1000L);
    Long btime = new Long(is.readShort() * 1000L);
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "Time", new Long[] { wtime, btime }) }));
  }
  
  /**
   * The inner GameData payload is {fen, null}; packet 85 fills the second slot with move data.
   */
  private void readEventFen()
    throws IOException
  {
    Integer tableID = new Integer(is.readUnsignedByte());
    String fen = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "GameData", new Object[] { fen, null }) }));
  }
  
  /**
   * Rebuilds lastGameRecord and lastEventResult for one event table, then fires EventGame with the
   * table number.
   */
  private void readEventGame()
    throws IOException
  {
    // Replaces lastGameRecord before reading, so the previous record is dropped even if this
    // packet fails part way.
    lastGameRecord = new GameRecord();
    int tableID = is.readUnsignedByte();
    lastGameRecord.table = tableID;
    Player p1 = new Player();
    Player p2 = new Player();
    p1.nickname = is.readShortUTF();
    p2.nickname = is.readShortUTF();
    lastGameRecord.player1 = p1;
    lastGameRecord.player2 = p2;
    // The raw result is normalised below: anything starting with "1/2" becomes "1/2-1/2" and an
    // empty string becomes "*".
    String result = is.readShortUTF();
    p1.country = is.readShortUTF();
    p2.country = is.readShortUTF();
    // Ratings arrive as text. When parsing fails, the exception is swallowed, the player keeps its
    // default rating and reading continues with the title.
    try
    {
      p1.rating = Integer.parseInt(is.readShortUTF());
    }
    catch (Exception e) {}
    try
    {
      p2.rating = Integer.parseInt(is.readShortUTF());
    }
    catch (Exception e) {}
    p1.title = is.readShortUTF();
    p2.title = is.readShortUTF();
    p1.photo = is.readShortUTF();
    p2.photo = is.readShortUTF();
    lastGameRecord.whiteTime = (is.readShort() * 1000L);
    lastGameRecord.blackTime = (is.readShort() * 1000L);
    lastGameRecord.sec = is.readShort();
    lastGameRecord.type = is.readUnsignedByte();
    lastGameRecord.id = is.readShortUTF();
    lastGameRecord.title = is.readShortUTF();
    lastGameRecord.description = is.readUTF();
    lastGameRecord.gameType = is.readUnsignedByte();
    String fen = is.readShortUTF();
    Game game = new Game();
    if (result.startsWith("1/2")) {
      result = "1/2-1/2";
    }
    if (result.equals("")) {
      result = "*";
    }
    lastEventResult = result;
    game.setTag("White", lastGameRecord.player1.nickname);
    game.setTag("Black", lastGameRecord.player2.nickname);
    game.setTag("WhiteElo", "" + lastGameRecord.player1.rating);
    game.setTag("BlackElo", "" + lastGameRecord.player2.rating);
    game.setTag("WhiteTitle", lastGameRecord.player1.title);
    game.setTag("BlackTitle", lastGameRecord.player2.title);
    // Here the FEN tag is set for any non-empty position, unlike packet 17, which compares against
    // ChessEngine.INIT_FEN.
    if ((fen != null) && (!fen.equals("")))
    {
      game.setTag("FEN", fen);
      game.setTag("SetUp", "1");
    }
    // A zero game type adds no GameType tag.
    if (lastGameRecord.gameType != 0) {
      game.setTag("GameType", ChessBase.getGameType(lastGameRecord.gameType));
    }
    game.setTag("TimeControl", lastGameRecord.min * 60 + "+" + lastGameRecord.sec);
    // The Event tag is set only when an event manager with a description is present.
    if ((Client.eventManager != null) && (Client.eventManager.eventDescription != null)) {
      game.setTag("Event", Client.eventManager.eventDescription.title);
    }
    game.setTag("Site", "chess.example");
    game.setTag("Date", b21db.util.Util.currentPgnDate());
    // A non-empty id becomes the Round tag, and a non-empty title becomes the Comments tag.
    if (!lastGameRecord.id.equals("")) {
      game.setTag("Round", lastGameRecord.id);
    }
    if (!lastGameRecord.title.equals("")) {
      game.setTag("Comments", lastGameRecord.title);
    }
    lastGameRecord.game = game;
    game.setTag("Result", result);
    // Give the event games screen up to three seconds to appear
    int count = 0;
    // processPacket does not return until this loop ends, so later packets wait behind it for up
    // to 30 rounds of 100 ms. The loop stops early once the fragment or its adapter exists.
    while (EventActivity.eventGamesFragment == null)
    {
      if ((EventGamesFragment.adapter != null) || (count >= 30)) {
        break;
      }
      count++;
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e) {}
    }
    // The payload is {table number, lastGameRecord}, so the listener receives the same record
    // object that later packets modify.
    fireAbstractEvent(new AbstractEvent(this, "EventGame", new Object[] { new Integer(tableID), lastGameRecord }));
  }
  
  /**
   * Builds a fresh Game for one table rather than touching lastGameRecord. The move bytes are
   * decoded exactly as in readGameData.
   */
  private void readEventGameData()
    throws IOException
  {
    Integer tableID = new Integer(is.readUnsignedByte());
    Game game = new Game();
    GameWriter writer = new GameWriter(game);
    Long wtime = new Long(is.readShort() * 1000L);
    Long btime = new Long(is.readShort() * 1000L);
    // The position is read with readUTF here rather than readShortUTF, and an empty string is
    // passed on as null.
    String fen = is.readUTF();
    if ("".equals(fen)) {
      fen = null;
    }
    boolean white = true;
    while (is.available() != 0)
    {
      int from = is.readUnsignedByte();
      int to = is.readUnsignedByte();
      int prom = is.readUnsignedByte() - 1;
      if (from == to) {
        if (white) {
          prom++;
        } else {
          prom += 7;
        }
      }
      writer.writeMove(from, to, prom, 0, 0, 0);
      if (!white) {
        white = true;
      } else {
        white = false;
      }
    }
    writer.close();
    // Fired first, so the table has its moves before the result and clock events that follow.
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "GameData", new Object[] { fen, game.getGameData() }) }));
    // lastEventResult comes from the latest 82 or 95 packet. It uses the same mapping as
    // readEventResult: "1-0" gives 16, "0-1" gives 17, "1/2" gives 18, anything else 19. A pending
    // "*" fires no Result.
    if ((!lastEventResult.equals("*")) && (!lastEventResult.equals("")))
    {
      int res = 19;
      if (lastEventResult.startsWith("1-0")) {
        res = 16;
      } else if (lastEventResult.startsWith("0-1")) {
        res = 17;
      } else if (lastEventResult.startsWith("1/2")) {
        res = 18;
      }
      fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "Result", new Integer(res)) }));
    }
    // Clocks are fired last, as a Time event with white's milliseconds first.
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "Time", new Long[] { wtime, btime }) }));
  }
  
  /**
   * Reads the same layout as readEventGame and builds tags the same way. It differs in that it
   * sets no GameType tag, reads the Event tag straight from Client.eventManager, does not wait for
   * the event screen, and fires UpdateEventGame.
   */
  private void readEventGameUpdate()
    throws IOException
  {
    lastGameRecord = new GameRecord();
    int tableID = is.readUnsignedByte();
    lastGameRecord.table = tableID;
    Player p1 = new Player();
    Player p2 = new Player();
    p1.nickname = is.readShortUTF();
    p2.nickname = is.readShortUTF();
    lastGameRecord.player1 = p1;
    lastGameRecord.player2 = p2;
    String result = is.readShortUTF();
    p1.country = is.readShortUTF();
    p2.country = is.readShortUTF();
    try
    {
      p1.rating = Integer.parseInt(is.readShortUTF());
    }
    catch (Exception e) {}
    try
    {
      p2.rating = Integer.parseInt(is.readShortUTF());
    }
    catch (Exception e) {}
    p1.title = is.readShortUTF();
    p2.title = is.readShortUTF();
    p1.photo = is.readShortUTF();
    p2.photo = is.readShortUTF();
    lastGameRecord.whiteTime = (is.readShort() * 1000L);
    lastGameRecord.blackTime = (is.readShort() * 1000L);
    lastGameRecord.sec = is.readShort();
    lastGameRecord.type = is.readUnsignedByte();
    lastGameRecord.id = is.readShortUTF();
    lastGameRecord.title = is.readShortUTF();
    lastGameRecord.description = is.readUTF();
    lastGameRecord.gameType = is.readUnsignedByte();
    String fen = is.readShortUTF();
    Game game = new Game();
    if (result.startsWith("1/2")) {
      result = "1/2-1/2";
    }
    if (result.equals("")) {
      result = "*";
    }
    lastEventResult = result;
    game.setTag("White", lastGameRecord.player1.nickname);
    game.setTag("Black", lastGameRecord.player2.nickname);
    game.setTag("WhiteElo", "" + lastGameRecord.player1.rating);
    game.setTag("BlackElo", "" + lastGameRecord.player2.rating);
    game.setTag("WhiteTitle", lastGameRecord.player1.title);
    game.setTag("BlackTitle", lastGameRecord.player2.title);
    game.setTag("TimeControl", lastGameRecord.min * 60 + "+" + lastGameRecord.sec);
    game.setTag("Event", Client.eventManager.eventDescription.title);
    game.setTag("Site", "chess.example");
    game.setTag("Date", b21db.util.Util.currentPgnDate());
    if ((fen != null) && (!fen.equals("")))
    {
      game.setTag("FEN", fen);
      game.setTag("SetUp", "1");
    }
    if (!lastGameRecord.id.equals("")) {
      game.setTag("Round", lastGameRecord.id);
    }
    if (!lastGameRecord.title.equals("")) {
      game.setTag("Comments", lastGameRecord.title);
    }
    lastGameRecord.game = game;
    game.setTag("Result", result);
    fireAbstractEvent(new AbstractEvent(this, "UpdateEventGame", new Object[] { new Integer(tableID), lastGameRecord }));
  }
  
  /**
   * Lighter form of the event list: each entry has only uid and title, and reading stops when the
   * stream is exhausted.
   */
  private void readEventList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    while (is.available() != 0)
    {
      EventDescription ed = new EventDescription();
      ed.uid = is.readShortUTF();
      ed.title = is.readUTF();
      list.add(ed);
    }
    fireAbstractEvent(new AbstractEvent(this, "EventList", list));
  }
  
  private void readEventMove()
    throws IOException
  {
    Integer tableID = new Integer(is.readUnsignedByte());
    Integer from = new Integer(is.readUnsignedByte());
    Integer to = new Integer(is.readUnsignedByte());
    // Unlike packets 62 and 85, the promotion byte is passed on without subtracting one.
    Integer promotion = new Integer(is.readUnsignedByte());
    int wtime = is.readShort();
    int btime = is.readShort();
    int moveNumber = is.readUnsignedShort();
    // The clock sent along is that of the side that just moved
    int time = moveNumber % 2 == 0 ? btime : wtime;
    Integer[] move = new Integer[] { from, to, promotion, new Integer(time) };
    Object[] eventData = new Object[] { tableID, new AbstractEvent(this, "Move", move) };
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", eventData));
  }
  
  private void readEventReaded()
    throws IOException
  {}
  
  /**
   * Maps the result text to a code by its prefix. For example, "0-1 (time)" gives 17, and any
   * unmatched text, including "*", gives 19.
   */
  private void readEventResult()
    throws IOException
  {
    int res = 19;
    Integer tableID = new Integer(is.readUnsignedByte());
    String result = is.readShortUTF();
    if (result.startsWith("1-0")) {
      res = 16;
    } else if (result.startsWith("0-1")) {
      res = 17;
    } else if (result.startsWith("1/2")) {
      res = 18;
    }
    fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { tableID, new AbstractEvent(this, "Result", new Integer(res)) }));
  }
  
  /**
   * The leading count is read once and passed along beside the list. Each entry is nickname,
   * country, rating, role.
   */
  private void readEventUserList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    Integer totalNum = new Integer(is.readUnsignedShort());
    while (is.available() != 0)
    {
      String nick = is.readShortUTF();
      String country = is.readShortUTF();
      Integer rating = new Integer(is.readUnsignedShort());
      Integer role = new Integer(is.readUnsignedByte());
      list.add(new Object[] { nick, country, rating, role });
    }
    fireAbstractEvent(new AbstractEvent(this, "EventUserList", new Object[] { totalNum, list }));
  }
  
  private void readFriendsList()
    throws IOException
  {
    ArrayList friends = new ArrayList();
    // The first byte minus one gives the value passed as the list index, so a byte of 1 gives 0.
    // The following short is read only to consume it.
    Integer list = new Integer(is.readUnsignedByte() - 1);
    is.readUnsignedShort();
    while (is.available() != 0)
    {
      int type = is.readUnsignedByte();
      // Type 1 carries a full friend record. Any other type carries only a nickname, and the
      // remaining slots are null.
      if (type == 1)
      {
        String nick = is.readShortUTF();
        String country = is.readShortUTF();
        Integer rating = new Integer(is.readUnsignedShort());
        Integer bestRating = new Integer(is.readUnsignedShort());
        Integer wins = new Integer(is.readUnsignedShort());
        Integer looses = new Integer(is.readUnsignedShort());
        Integer draws = new Integer(is.readUnsignedShort());
        Integer status = new Integer(is.readUnsignedByte());
        int role = is.readUnsignedByte();
        friends.add(new Object[] { nick, country, rating, bestRating, wins, looses, draws, status, new Integer(role) });
      }
      else
      {
        String nick = is.readShortUTF();
        friends.add(new Object[] { nick, null, null, null, null, null, null, null, null, null });
      }
    }
    fireAbstractEvent(new AbstractEvent(this, "FriendsList", new Object[] { list, friends }));
  }
  
  private void readGamesList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    Integer totalNum = new Integer(is.readUnsignedShort());
    while (is.available() != 0)
    {
      String white = is.readShortUTF();
      String black = is.readShortUTF();
      Integer wrating = new Integer(is.readUnsignedShort());
      Integer brating = new Integer(is.readUnsignedShort());
      Integer min = new Integer(is.readUnsignedShort());
      Integer sec = new Integer(is.readUnsignedShort());
      Integer gameType = new Integer(is.readUnsignedByte());
      // Bit 0 sets watch. tournament is true whenever any bit above bit 0 is set: flags 1 give
      // false, while 2 or 3 give true.
      int flags = is.readUnsignedByte();
      Boolean watch = new Boolean((flags & 0x1) != 0);
      Boolean tournament = new Boolean(flags >> 1 != 0);
      Object[] entry = { white, black, wrating, brating, min, sec, gameType, watch, tournament };
      list.add(entry);
    }
    Object[] eventData = { totalNum, list };
    fireAbstractEvent(new AbstractEvent(this, "GamesList", eventData));
  }
  
  private void readGift()
    throws IOException
  {
    String nick = is.readShortUTF();
    String gift = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "Gift", new Object[] { nick, gift }));
  }
  
  private void readLeaders()
    throws IOException
  {}
  
  /**
   * Packets 21, 23 and 24 share chatMessage and differ only in how the strings are read. This
   * variant reads the message with readUTF and the nickname with readShortUTF.
   */
  private void readLongMessage()
    throws IOException
  {
    int type = is.readUnsignedByte();
    String nick = is.readShortUTF();
    String mess = is.readUTF();
    chatMessage(type, nick, mess);
  }
  
  private void readMessage()
    throws IOException
  {
    int type = is.readUnsignedByte();
    String nick = is.readShortUTF();
    String mess = is.readShortUTF();
    chatMessage(type, nick, mess);
  }
  
  /**
   * The promotion byte is passed raw and the time is a four-byte int. The payload is an Integer[4]
   * of from, to, promotion, time.
   */
  private void readMove()
    throws IOException
  {
    Integer from = new Integer(is.readUnsignedByte());
    Integer to = new Integer(is.readUnsignedByte());
    Integer promotion = new Integer(is.readUnsignedByte());
    Integer time = new Integer(is.readInt());
    Integer[] move = new Integer[4];
    move[0] = from;
    move[1] = to;
    move[2] = promotion;
    move[3] = time;
    fireAbstractEvent(new AbstractEvent(this, "Move", move));
  }
  
  /**
   * Single description with the same field order as each entry of readActividadList.
   */
  private void readOpenEvent()
    throws IOException
  {
    EventDescription ed = new EventDescription();
    ed.uid = is.readShortUTF();
    ed.title = is.readUTF();
    ed.date = new Date(is.readLong());
    ed.urlDesc = is.readShortUTF();
    ed.urlPhoto = is.readShortUTF();
    ed.teacher = is.readShortUTF();
    ed.accessList = is.readUTF();
    ed.photoRefresh = is.readShort();
    ed.access = is.readUnsignedByte();
    ed.type = is.readUnsignedByte();
    ed.playerType = is.readUnsignedByte();
    ed.simulNick = is.readShortUTF();
    ed.boardNum = is.readUnsignedShort();
    ed.simulTime = is.readUnsignedShort();
    ed.opponentTime = is.readUnsignedShort();
    ed.increment = is.readUnsignedShort();
    ed.isFirstBoardWhite = (is.read() != 0);
    ed.alterBoards = (is.read() != 0);
    ed.gameType = is.readUnsignedByte();
    ed.admin = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "OpenEvent", ed));
  }
  
  /**
   * Packet 81 passes 1 and packet 88 passes 2; nothing is read from the stream.
   */
  private void readOpenEventFailed(int param)
    throws IOException
  {
    fireAbstractEvent(new AbstractEvent(this, "OpenEventFailed", new Integer(param)));
  }
  
  private void readOpenTournament()
    throws IOException
  {
    String white = is.readShortUTF();
    String black = is.readShortUTF();
    String date = is.readShortUTF();
    String control = is.readShortUTF();
    Integer gameType = new Integer(is.readUnsignedByte());
    fireAbstractEvent(new AbstractEvent(this, "OpenTournament", new Object[] { white, black, date, control, gameType }));
  }
  
  private void readOpenURL()
    throws IOException
  {
    String url = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "OpenURL", url));
  }
  
  /**
   * Reads nothing. It uses GameManager.game: when its colour flag is set, player2's nickname is
   * fired, otherwise player1's.
   */
  private void readOpponentLostConnection()
  {
    String nickname;
    if (GameManager.game.color) {
      nickname = GameManager.game.player2.nickname;
    } else {
      nickname = GameManager.game.player1.nickname;
    }
    fireAbstractEvent(new AbstractEvent(this, "RemoveGamePlayer", nickname));
  }
  
  /**
   * Builds a fresh record and fires it directly, without touching lastGameRecord.
   */
  private void readPlayRequest()
    throws IOException
  {
    GameRecord record = new GameRecord();
    Player p1 = new Player();
    Player p2 = new Player();
    // Minutes and seconds are single bytes here, whereas packet 17 sends them as ints.
    record.min = is.readUnsignedByte();
    record.sec = is.readUnsignedByte();
    // Both clocks start at minutes plus seconds, in milliseconds. For example, min 5 and sec 3
    // give 300000 + 3000 = 303000.
    record.whiteTime = (record.min * 60L * 1000L + record.sec * 1000L);
    record.blackTime = (record.min * 60L * 1000L + record.sec * 1000L);
    record.color = (is.readUnsignedByte() != 0);
    record.tournament = (is.readUnsignedByte() != 0);
    // p1 is always the local user; only the opponent's nickname comes from the packet.
    p1.nickname = Client.user.nickname;
    p2.nickname = is.readShortUTF();
    lastWhitePlayer = p1.nickname;
    lastBlackPlayer = p2.nickname;
    p1.rating = is.readUnsignedShort();
    p2.rating = is.readUnsignedShort();
    p1.bestRating = is.readUnsignedShort();
    p2.bestRating = is.readUnsignedShort();
    // Photos arrive opponent first, while every other pair of fields lists the local user first.
    p2.photo = is.readShortUTF();
    p1.photo = is.readShortUTF();
    p1.country = is.readShortUTF();
    p2.country = is.readShortUTF();
    // Region and city are stored uncut here, unlike the 17-character limit in readGameRequest.
    p1.region = is.readShortUTF();
    p2.region = is.readShortUTF();
    p1.city = is.readShortUTF();
    p2.city = is.readShortUTF();
    p1.gift = is.readShortUTF();
    p2.gift = is.readShortUTF();
    if (record.color)
    {
      record.player1 = p1;
      record.player2 = p2;
    }
    else
    {
      record.player1 = p2;
      record.player2 = p1;
    }
    String fen = null;
    String whiteOrden = is.readShortUTF();
    String blackOrden = is.readShortUTF();
    if ((!whiteOrden.equals("")) && (!blackOrden.equals(""))) {
      fen = blackOrden + "/pppppppp/////PPPPPPPP/" + whiteOrden + "/ w - - 0 1";
    }
    int gameType = is.readUnsignedByte();
    // The game type is also kept on the record here, which readGameRequest does not do.
    record.gameType = gameType;
    record.qdp = (is.readUnsignedByte() != 0);
    record.clubis = is.readUnsignedShort();
    int yourStatus = is.readUnsignedByte();
    int oppStatus = is.readUnsignedByte();
    // p1.nickname was copied from Client.user.nickname above, so this branch gives p1 yourStatus
    // and p2 oppStatus.
    if (p1.nickname.equalsIgnoreCase(Client.user.nickname))
    {
      p1.role = yourStatus;
      p2.role = oppStatus;
    }
    else
    {
      p1.role = oppStatus;
      p2.role = yourStatus;
    }
    if (is.available() > 0) {
      fen = is.readShortUTF();
    }
    Game game = new Game();
    game.setTag("White", record.player1.nickname);
    game.setTag("Black", record.player2.nickname);
    game.setTag("WhiteElo", "" + record.player1.rating);
    game.setTag("BlackElo", "" + record.player2.rating);
    game.setTag("GameType", ChessBase.getGameType(gameType));
    game.setTag("TimeControl", record.min * 60 + "+" + record.sec);
    game.setTag("Event", "Online Chess");
    game.setTag("Site", "chess.example");
    game.setTag("Date", b21db.util.Util.currentPgnDate());
    if ((fen != null) && (!fen.equals(ChessEngine.INIT_FEN)))
    {
      game.setTag("FEN", fen);
      game.setTag("SetUp", "1");
    }
    record.game = game;
    fireAbstractEvent(new AbstractEvent(this, "PlayRequest", record));
  }
  
  private void readQuestFinal()
    throws IOException
  {}
  
  private void readRemoveAdminChatUser()
    throws IOException
  {
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "RemoveAdminChatObserver", nickname));
  }
  
  private void readRemoveEventGame()
    throws IOException
  {
    int tableID = is.readUnsignedByte();
    fireAbstractEvent(new AbstractEvent(this, "RemoveEventGame", new Integer(tableID)));
  }
  
  private void readRemoveGameObserver()
    throws IOException
  {
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "RemoveGameObserver", nickname));
  }
  
  private void readRemoveGamePlayer()
    throws IOException
  {
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "RemoveGamePlayer", nickname));
  }
  
  private void readReplayOffer()
    throws IOException
  {
    fireAbstractEvent(new AbstractEvent(this, "ReplayOffer", null));
  }
  
  private void readRestriction()
    throws IOException
  {
    fireAbstractEvent(new AbstractEvent(this, "Restriction", null));
  }
  
  /**
   * The result code byte is forwarded unchanged; event tables use the mapped codes 16 to 19
   * instead.
   */
  private void readResult()
    throws IOException
  {
    Integer res = new Integer(is.readUnsignedByte());
    fireAbstractEvent(new AbstractEvent(this, "Result", res));
  }
  
  /**
   * Two bytes are skipped. The flag bits go into the Reto constructor in call order rather than
   * bit order: 0x2 after qdp, 0x1 after ranks, then 0x4, 0x8 and 0x10.
   */
  private void readSeek()
    throws IOException
  {
    int rating = is.readUnsignedShort();
    is.readUnsignedByte();
    int qdp = is.readUnsignedByte();
    int min = is.readUnsignedByte();
    int sec = is.readUnsignedByte();
    is.readUnsignedByte();
    int isPrivate = is.readUnsignedByte();
    int gameType = is.readUnsignedByte();
    int color = is.readUnsignedByte();
    int clubis = is.readUnsignedShort();
    String nick = is.readShortUTF();
    int ranks = is.readUnsignedByte();
    int flags = is.readUnsignedByte();
    Reto reto = new Reto(nick, rating, min, sec, gameType, color, clubis, qdp != 0, (flags & 0x2) != 0, ranks, (flags & 0x1) != 0, isPrivate != 0, (flags & 0x4) != 0, (flags & 0x8) != 0, (flags & 0x10) != 0);
    AbstractEvent event = new AbstractEvent(this, "ReadSeek", reto);
    fireAbstractEvent(event);
  }
  
  /**
   * The leading short is skipped. Each record starts with the nickname and lacks the isPrivate
   * byte of readSeek.
   */
  private void readSeeks()
    throws IOException
  {
    ArrayList list = new ArrayList();
    // The leading short is consumed and not used.
    is.readUnsignedShort();
    while (is.available() != 0)
    {
      String nickname = is.readShortUTF();
      int rating = is.readUnsignedShort();
      is.readUnsignedByte();
      int qdp = is.readUnsignedByte();
      int min = is.readUnsignedByte();
      int sec = is.readUnsignedByte();
      is.readUnsignedByte();
      int gameType = is.readUnsignedByte();
      int color = is.readUnsignedByte();
      int clubis = is.readUnsignedShort();
      int ranks = is.readUnsignedByte();
      int flags = is.readUnsignedByte();
      // false stands in for the isPrivate value that these records do not carry.
      Reto reto = new Reto(nickname, rating, min, sec, gameType, color, clubis, qdp != 0, (flags & 0x2) != 0, ranks, (flags & 0x1) != 0, false, (flags & 0x4) != 0, (flags & 0x8) != 0, (flags & 0x10) != 0);
      list.add(reto);
    }
    fireAbstractEvent(new AbstractEvent(this, "ReadSeeks", list));
  }
  
  private void readTournamentGamesList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    while (is.available() != 0)
    {
      String white = is.readShortUTF();
      // read() returns each state byte as an int.
      Integer wstate = new Integer(is.read());
      String black = is.readShortUTF();
      Integer bstate = new Integer(is.read());
      String status = is.readShortUTF();
      Object[] entry = { white, wstate, black, bstate, status };
      list.add(entry);
    }
    fireAbstractEvent(new AbstractEvent(this, "TournamentGamesList", list));
  }
  
  private void readTournamentList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    while (is.available() != 0)
    {
      String name = is.readShortUTF();
      String timeControl = is.readShortUTF();
      String time = is.readShortUTF();
      String players = is.readShortUTF();
      Integer state = new Integer(is.readUnsignedByte());
      Object[] entry = { name, timeControl, time, players, state };
      list.add(entry);
    }
    fireAbstractEvent(new AbstractEvent(this, "TournamentList", list));
  }
  
  /**
   * Packets 111, 112 and 113 pass 1, 2 and 3; nothing is read from the stream.
   */
  private void readTournamentResult(int result)
    throws IOException
  {
    fireAbstractEvent(new AbstractEvent(this, "TournamentResult", new Integer(result)));
  }
  
  /**
   * Both nickname and message are read with readUTF, unlike readMessage, which uses readShortUTF
   * for both.
   */
  private void readUTFMessage()
    throws IOException
  {
    int type = is.readUnsignedByte();
    String nick = is.readUTF();
    String mess = is.readUTF();
    chatMessage(type, nick, mess);
  }
  
  /**
   * The new rating comes before the old one on the wire. The payload is nickname, new rating, old
   * rating.
   */
  private void readUpdateRating()
    throws IOException
  {
    int rating = is.readUnsignedShort();
    int oldRating = is.readUnsignedShort();
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "UpdateRating", new Object[] { nickname, new Integer(rating), new Integer(oldRating) }));
  }
  
  /**
   * Each entry starts with a status byte, unlike the event user list, whose entries end with a
   * role byte instead.
   */
  private void readUserList()
    throws IOException
  {
    ArrayList list = new ArrayList();
    Integer totalNum = new Integer(is.readUnsignedShort());
    while (is.available() != 0)
    {
      Integer status = new Integer(is.readUnsignedByte());
      String nick = is.readShortUTF();
      String country = is.readShortUTF();
      Integer rating = new Integer(is.readUnsignedShort());
      Integer role = new Integer(is.readUnsignedByte());
      Object[] entry = { status, nick, country, rating, role };
      list.add(entry);
    }
    Object[] eventData = { totalNum, list };
    fireAbstractEvent(new AbstractEvent(this, "UserList", eventData));
  }
  
  private void readUserQuestData()
    throws IOException
  {}
  
  /**
   * Marks and re-fires the lastGameRecord left by an earlier 17, 82 or 95 packet.
   */
  private void reconnectRequest()
    throws IOException
  {
    lastGameRecord.reconnect = true;
    // The tournament byte replaces whatever tournament value the earlier packet left on the
    // record.
    lastGameRecord.tournament = (is.readUnsignedByte() != 0);
    fireAbstractEvent(new AbstractEvent(this, "ReconnectRequest", lastGameRecord));
  }
  
  /**
   * Reads nothing from the stream. It sends the last two names with black first, using the names
   * recorded by packet 17 or 42.
   */
  private void rematch()
    throws IOException
  {
    Client.packetProducer.sendViewGame(lastBlackPlayer, lastWhitePlayer);
  }
  
  private void removeSeek()
    throws IOException
  {
    String nickname = is.readShortUTF();
    fireAbstractEvent(new AbstractEvent(this, "RemoveSeek", nickname));
  }
  
  /**
   * Packet 44 passes 1; nothing is read from the stream.
   */
  private void retoFailed(int id)
  {
    fireAbstractEvent(new AbstractEvent(this, "RetoFailed", new Integer(id)));
  }
  
  /**
   * The second byte selects the action. 0 starts the game. 1 sends one clock: colour 0 fills
   * white's slot and any other colour fills black's, with -1 in the other slot, so colour 1 and 90
   * give {-1, 90000}. 50 forwards a result byte and 53 a draw offer; any other value is ignored.
   */
  private void simulPacket()
    throws IOException
  {
    int tableID = is.readUnsignedByte();
    int num = is.readUnsignedByte();
    if (num == 0) {
      fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "StartGame", null) }));
    } else if (num == 1) {
      int col = is.readUnsignedByte();
      Long[] times;
      if (col == 0) {
        times = new Long[] { new Long(is.readShort() * 1000), new Long(-1L) };
      } else {
        times = new Long[] { new Long(-1L), new Long(is.readShort() * 1000) };
      }
      fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "Time", times) }));
    } else if (num == 50) {
      int res = is.readUnsignedByte();
      fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "Result", new Integer(res)) }));
    } else if (num == 53) {
      fireAbstractEvent(new AbstractEvent(this, "EventEvent", new Object[] { new Integer(tableID), new AbstractEvent(this, "DrawOffer", null) }));
    }
  }
  
  private void systemMessage(String message)
  {
    // System messages use chat type 2, with the localized system label as the sender.
    fireAbstractEvent(new AbstractEvent(this, "ChatMessage", new Object[] { new Integer(2), b21.util.Util.getString(R.string.system), message }));
  }
  
  private void tickerQueueUpdate()
    throws IOException
  {
    is.readUnsignedByte();
  }
  
  /**
   * Dispatches on packetID; ids without a case are ignored. Any exception, such as a packet that
   * ends early or a missing lastGameRecord, is printed and logged with the id, and events fired
   * before the failure are not undone.
   */
  @Override
  public void run()
  {
    try
    {
      switch (packetID)
      {
      case 3: 
        accessGranted();
        break;
      case 9: 
        guestAccessGranted();
        break;
      case 11: 
        readEventUserList();
        break;
      case 12: 
        readTournamentGamesList();
        break;
      case 13: 
        privateGame();
        break;
      case 14: 
        readUserList();
        break;
      case 15: 
        readGamesList();
        break;
      case 16: 
        // Packet 16 carries no fields and only raises an alert with a fixed localized message.
        MainActivity.alert(b21.util.Util.getString(R.string.game_message_2));
        break;
      case 17: 
        readGameRequest();
        break;
      case 18: 
        readAddGameObserver();
        break;
      case 19: 
        rematch();
        break;
      case 20: 
        // Packets 20, 43, 47, 63, 64 and 78 carry no fields and each posts a fixed localized
        // system chat line.
        systemMessage(b21.util.Util.getString(R.string.game_message_3));
        break;
      case 21: 
        readMessage();
        break;
      case 22: 
        readEventList();
        break;
      case 23: 
        readLongMessage();
        break;
      case 24: 
        readUTFMessage();
        break;
      case 28: 
        readActividadList(true);
        break;
      case 29: 
        readActividadList(false);
        break;
      case 31: 
        readSeek();
        break;
      case 33: 
        readRemoveGameObserver();
        break;
      case 34: 
        readAddAdminChatUser();
        break;
      case 35: 
        readRemoveAdminChatUser();
        break;
      case 36: 
        readFriendsList();
        break;
      case 37: 
        readRestriction();
        break;
      case 41: 
        readSeeks();
        break;
      case 42: 
        readPlayRequest();
        break;
      case 43: 
        systemMessage(b21.util.Util.getString(R.string.game_message_6));
        break;
      case 44: 
        retoFailed(1);
        break;
      case 45: 
        removeSeek();
        break;
      case 46: 
        readUpdateRating();
        break;
      case 47: 
        systemMessage(b21.util.Util.getString(R.string.game_message_8));
        break;
      case 48: 
        readConnectWebcam();
        break;
      case 50: 
        readResult();
        break;
      case 51: 
        readMove();
        break;
      case 53: 
        readDrawOffer();
        break;
      case 56: 
        readReplayOffer();
        break;
      case 62: 
        readGameData();
        break;
      case 63: 
        systemMessage(b21.util.Util.getString(R.string.game_message_4));
        break;
      case 64: 
        systemMessage(b21.util.Util.getString(R.string.game_message_5));
        break;
      case 74: 
        qdp();
        break;
      case 75: 
        readRemoveGamePlayer();
        break;
      case 76: 
        readOpponentLostConnection();
        break;
      case 78: 
        systemMessage(b21.util.Util.getString(R.string.game_message_7));
        break;
      case 80: 
        readOpenEvent();
        break;
      case 81: 
        readOpenEventFailed(1);
        break;
      case 82: 
        readEventGame();
        break;
      case 83: 
        readRemoveEventGame();
        break;
      case 84: 
        readEventMove();
        break;
      case 85: 
        readEventGameData();
        break;
      case 86: 
        readEventResult();
        break;
      case 87: 
        readEventReaded();
        break;
      case 88: 
        readOpenEventFailed(2);
        break;
      case 89: 
        photoChanged();
        break;
      case 91: 
        readAway(true);
        break;
      case 92: 
        readAway(false);
        break;
      case 93: 
        readEventFen();
        break;
      case 94: 
        readEventClocks();
        break;
      case 95: 
        readEventGameUpdate();
        break;
      case 96: 
        tickerQueueUpdate();
        break;
      case 97: 
        readClubis();
        break;
      case 98: 
        readGift();
        break;
      case 99: 
        readLeaders();
        break;
      case 100: 
        readAddGamePlayer();
        break;
      case 101: 
        reconnectRequest();
        break;
      case 102: 
        observeRequest();
        break;
      case 103: 
        readUserQuestData();
        break;
      case 104: 
        readClubisPoint();
        break;
      case 105: 
        readQuestFinal();
        break;
      case 110: 
        readOpenTournament();
        break;
      case 111: 
        readTournamentResult(1);
        break;
      case 112: 
        readTournamentResult(2);
        break;
      case 113: 
        readTournamentResult(3);
        break;
      case 114: 
        readTournamentList();
        break;
      case 122: 
        readOpenURL();
        break;
      case 230: 
        eLearning();
        break;
      case 231: 
        eGameHold();
        break;
      case 232: 
        eGameRelease();
        break;
      case 240: 
        eEventLearning();
        break;
      case 241: 
        eEventHold();
        break;
      case 242: 
        eEventRelease();
        break;
      case 243: 
        eEventGameHold();
        break;
      case 244: 
        simulPacket();
        break;
      default: 
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      LogSystem.exception("Error parsing packet: " + packetID, e);
    }
  }
  
  /**
   * Sets the shared packetID and stream, parses synchronously through run, then closes the stream.
   * Because run catches parse exceptions, close is still reached after a malformed packet, and
   * only exceptions thrown outside run reach the caller.
   */
  void processPacket(int packetID, byte[] packet)
    throws Exception
  {
    this.packetID = packetID;
    is = new A21InputStream(new ByteArrayInputStream(packet));
    run();
    is.close();
  }
}
