/*
 * Turns each client request into a binary packet and hands it to the connection given through
 * setConnection, which must be set before any send. Every packet starts with a code choosing the
 * request; fixed requests are literal byte arrays, while the rest are built in a byte buffer
 * through A21OutputStream, and their field order is the packet format. Stream failures are
 * swallowed, apart from the two methods that print a stack trace, so a failed send returns
 * normally. Delayed tasks are kept in tasks under the numeric id their packet carries.
 */
package b21client;

import b21.io.A21OutputStream;
import b21.util.LogSystem;
import b21.util.StringCodec;
import b21.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PacketProducer
{
  protected Connection conn;
  /**
   * Delayed tasks keyed by the Long id sent in their packet; sendDelayedTask locks this map while
   * it picks and stores an id.
   */
  public Map tasks = new HashMap();
  
  void setConnection(Connection conn)
  {
    this.conn = conn;
  }
  
  /**
   * The fourth byte packs the rank mask shifted right one place and cut to six bits, forced to 1
   * when that leaves 0, with allowedToWatch in bit 6 and withRating in bit 7. Example: ranks 10
   * gives 5, or 197 with both flags set; ranks 1 gives 0, sent as 1. The full rank mask and a
   * second flag byte follow later, with allowedToWatch, withRating, noComputers and onlyVip in
   * bits 0 to 3.
   */
  public void sendSeek(Reto reto)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(31);
      os.write(reto.qdp ? 1 : 0);
      os.write(reto.min);
      os.write(reto.sec);
      int rr = reto.ranks >> 1 & 0x3F;
      if (rr == 0) {
        rr = 1;
      }
      os.write(rr | (reto.allowedToWatch ? 1 : 0) << 6 | (reto.withRating ? 1 : 0) << 7);
      // The nickname length goes out ahead of the other fields, 0 when there is none; the name
      // itself is appended last and only when non-null.
      os.write(reto.nickname == null ? 0 : reto.nickname.length());
      os.write(reto.gameType);
      os.write(reto.color);
      os.writeShort(reto.clubis);
      os.write(reto.ranks);
      os.write((reto.allowedToWatch ? 1 : 0) | (reto.withRating ? 1 : 0) << 1 | (reto.noComputers ? 1 : 0) << 2 | (reto.onlyVip ? 1 : 0) << 3);
      if (reto.nickname != null) {
        os.writeShortUTF(reto.nickname);
      }
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (IOException e) {}
  }
  
  public void sendSeekRemove()
  {
    byte[] b = { 32 };
    this.conn.sendPacket(b);
  }
  
  /**
   * Opens like a seek, but the flag byte keeps its low six bits zero, and there is no length, rank
   * or second flag field; the nickname follows the club value directly.
   */
  public void sendPlayRequest(Reto reto)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(41);
      os.write(reto.qdp ? 1 : 0);
      os.write(reto.min);
      os.write(reto.sec);
      os.write(0 | (reto.allowedToWatch ? 1 : 0) << 6 | (reto.withRating ? 1 : 0) << 7);
      os.write(reto.gameType);
      os.write(reto.color);
      os.writeShort(reto.clubis);
      os.writeShortUTF(reto.nickname);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (IOException e) {}
  }
  
  /**
   * Same bytes as sendMessage with room 0. Message text uses writeUTF, while names throughout this
   * class use writeShortUTF.
   */
  public void sendChatMessage(String message)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(24);
      os.write(0);
      os.writeUTF(message);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendBroadcast(String message)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(29);
      os.writeUTF(message);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Adding and removing share one code; the next byte carries both action and list: list 0 sends 1
   * to add and 2 to remove, any other list sends 3 and 4.
   */
  public void sendAddFriend(String nickname, int list)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(42);
      os.write(list == 0 ? 1 : 3);
      os.writeShortUTF(nickname);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendRemoveFriend(String nickname, int list)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(42);
      os.write(list == 0 ? 2 : 4);
      os.writeShortUTF(nickname);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Fields go out as column, filter, result, then direction, not in parameter order; the games
   * list and event user list requests use the same layout under other codes.
   */
  public void sendUserListRequest(int orderColumn, boolean order, int filter, int result)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(19);
      os.write(orderColumn);
      os.write(filter);
      os.write(result);
      os.write(order ? 1 : 0);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendGamesListRequest(int orderColumn, boolean order, int filter, int result)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(20);
      os.write(orderColumn);
      os.write(filter);
      os.write(result);
      os.write(order ? 1 : 0);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendViewGame(String white, String black)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(15);
      os.writeShortUTF(white);
      os.writeShortUTF(black);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * The secondary sort column and its direction are written first, then the primary column, the
   * result value and the primary direction.
   */
  public void sendTournamentListRequest(int orderColumn, boolean order, int result, int orderColumn2, boolean order2)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(102);
      os.write(orderColumn2);
      os.write(order2 ? 1 : 0);
      os.write(orderColumn);
      os.write(result);
      os.write(order ? 1 : 0);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendEventListRequest()
  {
    byte[] b = { 16 };
    this.conn.sendPacket(b);
  }
  
  public void sendViewEvent(String code)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(17);
      os.writeShortUTF(code);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Cells and promotion are single bytes and the time a four-byte int; NetMoveInputSource passes
   * the promotion already shifted to its wire value and the time in whole seconds.
   */
  public void sendMove(int from, int to, int promotion, int time)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(51);
      os.write(from);
      os.write(to);
      os.write(promotion);
      os.writeInt(time);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Only the low eight bits of code reach the packet.
   */
  public void sendResult(int code)
  {
    byte[] b = { 50, (byte)code };
    this.conn.sendPacket(b);
  }
  
  public void sendDrawOffer()
  {
    byte[] b = { 53 };
    this.conn.sendPacket(b);
  }
  
  public void sendDrawAccept()
  {
    byte[] b = { 55 };
    this.conn.sendPacket(b);
  }
  
  public void sendDrawReject()
  {
    byte[] b = { 62 };
    this.conn.sendPacket(b);
  }
  
  public void sendCancelGame()
  {
    byte[] b = { 59 };
    this.conn.sendPacket(b);
  }
  
  public void sendAbortGame()
  {
    byte[] b = { 60 };
    this.conn.sendPacket(b);
  }
  
  public void sendWinGame()
  {
    byte[] b = { 61 };
    this.conn.sendPacket(b);
  }
  
  public void sendWebcamEvent(int event)
  {
    byte[] b = { 43, (byte)event };
    this.conn.sendPacket(b);
  }
  
  public void sendChatChannelChange(int channel)
  {
    byte[] b = { 80, (byte)channel };
    this.conn.sendPacket(b);
  }
  
  public void sendMessage(String message, int room)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(24);
      os.write(room);
      os.writeUTF(message);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendBackToGraph()
  {
    byte[] b = { 33 };
    this.conn.sendPacket(b);
  }
  
  /**
   * This and the ready, admin and away requests turn a boolean into a choice between two one-byte
   * packets with different codes.
   */
  public void sendReplayAnswer(boolean yes)
  {
    byte[] replayYes = { 57 };
    byte[] replayNo = { 63 };
    this.conn.sendPacket(yes ? replayYes : replayNo);
  }
  
  public void sendReplayRequest()
  {
    byte[] request = { 56 };
    this.conn.sendPacket(request);
  }
  
  public void sendEventUserListRequest(int orderColumn, boolean order, int filter, int result)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(23);
      os.write(orderColumn);
      os.write(filter);
      os.write(result);
      os.write(order ? 1 : 0);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendTournamentReady(boolean ready)
  {
    byte[] readyBytes = { 100 };
    byte[] notReadyBytes = { 101 };
    this.conn.sendPacket(ready ? readyBytes : notReadyBytes);
  }
  
  /**
   * The list index goes out plus one, so list 0 is sent as 1.
   */
  public void sendFriendsRequest(int list)
  {
    byte[] bytes = { 45, (byte)(list + 1) };
    this.conn.sendPacket(bytes);
  }
  
  public void sendAdminRequest(boolean open)
  {
    byte[] openBytes = { 2 };
    byte[] closeBytes = { 3 };
    this.conn.sendPacket(open ? openBytes : closeBytes);
  }
  
  /**
   * The image bytes follow the type byte with no length prefix, so they run to the end of the
   * packet.
   */
  public void sendPhoto(byte[] data, int type)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(82);
      os.write(type);
      os.write(data);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Sends the photo as a short string, under a different code from the byte-array overload.
   */
  public void sendPhoto(String photo)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(81);
      os.writeShortUTF(photo);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendAway(boolean present)
  {
    byte[] presentBytes = { 91 };
    byte[] awayBytes = { 92 };
    this.conn.sendPacket(present ? presentBytes : awayBytes);
  }
  
  public void sendComplain(String text)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(25);
      os.writeUTF(text);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Codes above 127 need a signed literal in a byte array: -25 is the byte 0xE7.
   */
  public void sendEGameHold()
  {
    byte[] b = { -25 };
    this.conn.sendPacket(b);
  }
  
  public void sendEGameRelease()
  {
    byte[] b = { -24 };
    this.conn.sendPacket(b);
  }
  
  /**
   * The second byte is 1 when events is true and 0 otherwise.
   */
  public void sendActividadListRequest(boolean events)
  {
    byte[] b = new byte[2];
    b[0] = 28;
    b[1] = ((byte)(events ? 1 : 0));
    this.conn.sendPacket(b);
  }
  
  public void sendRemoveEvent(String uid)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(117);
      os.writeShortUTF(uid);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * The update flag chooses code 128 over 127. Ratings go out as text, empty unless positive, so 0
   * or less reads as blank. Player fields come in pairs, first player then second, ahead of table,
   * type, id, title, the long description and the game type.
   */
  public void sendAddEventGame(String event, GameDescription gd, boolean update)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(update ? 128 : 127);
      os.writeShortUTF(event);
      os.writeShortUTF(gd.player1.nickname);
      os.writeShortUTF(gd.player2.nickname);
      os.writeShortUTF(gd.player1.country);
      os.writeShortUTF(gd.player2.country);
      os.writeShortUTF(gd.player1.rating > 0 ? gd.player1.rating + "" : "");
      os.writeShortUTF(gd.player2.rating > 0 ? gd.player2.rating + "" : "");
      os.writeShortUTF(gd.player1.title);
      os.writeShortUTF(gd.player2.title);
      os.writeShortUTF(gd.player1.photo);
      os.writeShortUTF(gd.player2.photo);
      os.write(gd.table);
      os.write(gd.type);
      os.writeShortUTF(gd.id);
      os.writeShortUTF(gd.title);
      os.writeUTF(gd.description);
      os.write(gd.gameType);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * The task is stored before the packet is built and sent; only its id goes on the wire, as an
   * eight-byte long.
   */
  public void sendDelayedTask(Runnable task)
  {
    try
    {
      long l = System.currentTimeMillis();
      // Holding the lock makes choosing a free id and storing the task one step, so concurrent
      // callers never share an id.
      synchronized (this.tasks)
      {
        // The id is the time, made one later while a task queued in the same millisecond has it.
        while (this.tasks.containsKey(new Long(l))) {
          l++;
        }
        this.tasks.put(new Long(l), task);
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(220);
      os.writeLong(l);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * In the remove, give-control and return-control packets the table byte comes before the event
   * string.
   */
  public void sendRemoveEventGame(String event, int table)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(119);
      os.write(table);
      os.writeShortUTF(event);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendGiveGameControl(String event, int table, String nickname)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(129);
      os.write(table);
      os.writeShortUTF(event);
      os.writeShortUTF(nickname);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendReturnGameControl(String event, int table)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(130);
      os.write(table);
      os.writeShortUTF(event);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Simul start, time and move-turn requests share code 244, followed by the table and a sub-code
   * of 0, 1 or 2.
   */
  public void sendSimulStartGame(int table)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(244);
      os.write(table);
      os.write(0);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * The code and result strings come before the table byte here, unlike the other table packets.
   */
  public void sendSimulResult(String code, int table, String result)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(121);
      os.writeShortUTF(code);
      os.writeShortUTF(result);
      os.write(table);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendSimulTime(int table, int color, int time)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(244);
      os.write(table);
      os.write(1);
      os.write(color);
      // Time arrives in ms and goes out as truncated seconds in a short: 95999 sends 95.
      os.writeShort(time / 1000);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Logs the user name, then sends it through StringCodec.encode. The password field is empty for
   * an empty password, "guest" for any casing of guest, and otherwise the checksum
   * Util.getStringChecksum computes with "SHA" over the lower-cased password. A fixed string, the
   * language code, a fixed byte, an empty string and the current time in ms close the packet.
   */
  public void sendLoginPacket(String user, String password, boolean reconnect)
  {
    LogSystem.info("Login '" + user + "'");
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(5);
      os.writeShortUTF(StringCodec.encode(user));
      if ("".equals(password)) {
        os.writeShortUTF("");
      } else if ("guest".equalsIgnoreCase(password)) {
        os.writeShortUTF("guest");
      } else {
        os.writeShortUTF(Util.getStringChecksum(password.toLowerCase(), "SHA"));
      }
      os.writeShortUTF("VIP_A_2.02");
      os.write(Util.getLanguageCode());
      os.write(85);
      os.writeShortUTF("");
      os.writeLong(System.currentTimeMillis());
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The club value is a two-byte short, the names short strings and the message a long string; a
   * failure prints a stack trace.
   */
  public void sendGift(int clubis, String nick, String gift, String msg)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(83);
      os.writeShort(clubis);
      os.writeShortUTF(nick);
      os.writeShortUTF(gift);
      os.writeUTF(msg);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same layout as sendLoginPacket, but pwdHash fills the password field as given, with no hashing
   * or guest check, and nothing is logged.
   */
  public void sendChecksumLoginPacket(String user, String pwdHash, boolean reconnect)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(5);
      os.writeShortUTF(StringCodec.encode(user));
      os.writeShortUTF(pwdHash);
      os.writeShortUTF("VIP_A_2.02");
      os.write(Util.getLanguageCode());
      os.write(85);
      os.writeShortUTF("");
      os.writeLong(System.currentTimeMillis());
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  public void sendSimulMoveTurn(int table, int color)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      A21OutputStream os = new A21OutputStream(bos);
      os.write(244);
      os.write(table);
      os.write(2);
      os.write(color);
      this.conn.sendPacket(bos.toByteArray());
    }
    catch (Exception e) {}
  }
  
  /**
   * Both quest packets carry only their code.
   */
  public void sendSkipCurrentQuestLevel()
  {
    byte[] b = { 85 };
    this.conn.sendPacket(b);
  }
  
  public void queryUserQuestData()
  {
    byte[] b = { 84 };
    this.conn.sendPacket(b);
  }
}
