/*
 * Runs one client socket session on a background thread. connect() starts run(), which opens the
 * socket through SocketConnector (first with default proxy selection, then with a direct socket),
 * writes a client ID byte and a timestamped hello over streams wrapped by SHA-based
 * DigestCrypters, waits for the server's answer, then loops on readPacket(). Each incoming frame
 * is a length header, an ID byte and a body. processSystemPacket() handles login results, pings,
 * compressed and keep-alive packets itself and hands other IDs to the PacketConsumer. Outgoing
 * packets from the PacketProducer go through sendPacket(), and state changes are announced as
 * AbstractEvents named by the string constants.
 */
package b21client;

import b21.io.A21InputStream;
import b21.io.DigestCrypter;
import b21.io.EncryptedInputStream;
import b21.io.EncryptedOutputStream;
import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventFirer;
import b21.util.LogSystem;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Soket connection to server,
 * creates separated threads for writing and reading
 * @see     PacketConsumer
 * @see     PacketProducer
 */
public class Connection extends AbstractEventFirer implements Runnable {
  /**
   * Last round trip in milliseconds measured by packets 10 or 79, or the value the server reports
   * in packet 250.
   */
  private int pingTime;
  /**
   * Time at which sendPing() sent its packet; replies 10 and 79 subtract it to get pingTime.
   */
  private long sendPingTime;

  /**
   * One crypter per direction, each with its own SHA digest, so input and output keep separate
   * state.
   */
  private DigestCrypter crOut, crIn;

  private DataOutputStream outputStream;
  private DataInputStream inputStream;
  private Socket socket;
  private Thread thread;
  /**
   * connected means the socket is open; entered becomes true only after the server accepts a login
   * with packet 3 or 9.
   */
  private boolean connected = false, entered = false;
  private PacketConsumer consumer;
  private PacketProducer producer;
  private String url;
  private int port;
  /**
   * True when no connection thread is active: run() clears it at start, and its cleanup or
   * disconnect() sets it again.
   */
  private boolean disconnected = true;
  /**
   * Chooses the first socket attempt in run(): connect() sets it, and any failure clears it so the
   * direct socket is used.
   */
  private boolean defaultProxy = false;

  private static byte[] CLASS_TABLE = null;
  static {
    try {
      CLASS_TABLE = (byte[])Class.forName("_").getField("_").get(null);
    }
    catch( Exception e ) {}
  }

  public final static String CONNECTING = "Connecting";
  public final static String CONNECTED = "Connected";
  public final static String DISCONNECTED = "Disconnected";
  public final static String BROKEN = "Broken";
  public final static String FAILED = "Failed";
  public final static String ACCEPTED = "Accepted";
  public final static String REJECTED = "Rejected";
  public final static String PING = "Ping";
  public final static String SERVER_TIME = "ServerTime";
  public final static String LOGIN = "Login";

  public static final int CONNECT_TIMEOUT = 3500;
  public static int RECONNECT_TIME = 20000;
  public static int PING_TIME = 15000;
  public static final int LOGIN_TIMEOUT = 7000;


  public Connection(PacketConsumer consumer, PacketProducer producer) {
    this.consumer = consumer;
    this.producer = producer;
    // Registers this connection with the producer before any thread is started.
    producer.setConnection(this);
  }

  /**
  * starts the connection thread, disconnecting a running one first
  */
  public void connect(String url, int port) {
    // Only one reading thread is kept; an alive one is torn down first so its fields are not
    // shared with the new thread.
    if (thread != null && thread.isAlive())
      disconnect();
    this.url = url;
    this.port = port;
    defaultProxy = true;
    thread = new Thread(this);
    thread.start();
  }

  /**
  * stops the connection thread and closes the socket
  */
  public void disconnect() {
    if (thread != null && thread.isAlive()) {
      // An interrupt alone does not stop a blocking socket read, so the streams and socket are
      // also closed to make readPacket() fail.
      thread.interrupt();
      if (connected) {
        try { inputStream.close(); } catch (Exception e) {}
        try { outputStream.close(); } catch (Exception e) {}
        try { socket.close(); } catch (Exception e) {}
        connected = false;
        entered = false;
        fireAbstractEvent(new AbstractEvent(this,DISCONNECTED));
        }
      disconnected = true;
      // Clearing thread tells the old run() not to reset, in its finally block, fields that a
      // following connect() may already own.
      thread = null;
    }
  }

  public void login(String user, String password) {
    // The last argument is true while a connection thread is running.
    producer.sendLoginPacket(user, password, !disconnected);
    LogSystem.info("Authentication requested for user '"+user+"'");
  }

  public void checksumLogin(String user, String pwdHash) {
    producer.sendChecksumLoginPacket(user, pwdHash, !disconnected);
    LogSystem.info("Authentication requested for user '"+user+"'");
  }

  public void sendGift(int clubis, String nick, String gift, String msg) {
     producer.sendGift(clubis, nick, gift, msg);
  }

  public void logout() {
  }

  /**
  * Creates a connection to the server and reads packets until
  * the connection is closed
  * @see     PacketProducer
  */
  public void run() {
    try {
      LogSystem.info("Connecting to host "+url+"  connection_timeout="+CONNECT_TIMEOUT);
      try {
        connected = entered = false;
        disconnected = false;
        fireAbstractEvent(new AbstractEvent(this,CONNECTING));

        try {
          SocketAddress sa = new InetSocketAddress(url,port);
          if( defaultProxy )
            try {
              // If the default-proxy attempt throws or times out, the direct socket below is tried
              // instead.
              socket = new SocketConnector(true).connect(sa,CONNECT_TIMEOUT);
            }
            catch( Exception pex ) {
              defaultProxy = false;
            }
          if( !defaultProxy )
            socket = new SocketConnector(false).connect(sa,CONNECT_TIMEOUT);
          connected = true;

          LogSystem.info(" * connection established on "+port);

          // Writing client ID
          OutputStream outStream = socket.getOutputStream();
          // The client ID byte is written raw, before the encrypting streams wrap the socket
          // output.
          outStream.write(2);
          outStream.flush();

          crIn = new DigestCrypter(MessageDigest.getInstance("SHA"));
          crOut = new DigestCrypter(MessageDigest.getInstance("SHA"));

          // Buffered output is flushed by sendPacketAsync() after each frame.
          outputStream = new DataOutputStream(new BufferedOutputStream(
                new EncryptedOutputStream(outStream,crOut)));
          inputStream = new DataInputStream(
                new EncryptedInputStream(socket.getInputStream(),crIn));

          // Hello packet: ID 0, then the current time in milliseconds with the least significant
          // byte first; e.g. 258 ms gives bytes 0, 2, 1, 0, 0, 0, 0, 0, 0.
          byte[] bb = new byte[9];
          bb[0] = (byte)0;
          long l = System.currentTimeMillis();
          bb[1] = (byte)(l&0xff);
          bb[2] = (byte)(l>>8&0xff);
          bb[3] = (byte)(l>>16&0xff);
          bb[4] = (byte)(l>>24&0xff);
          bb[5] = (byte)(l>>32&0xff);
          bb[6] = (byte)(l>>40&0xff);
          bb[7] = (byte)(l>>48&0xff);
          bb[8] = (byte)(l>>56&0xff);

          sendPacket(bb);
          LogSystem.info(" * client id sent, waiting server answer...");

          // Waiting up to seven seconds for the server answer
          for( int i=0; i<70; i++ ) {
            // Polls every 100 ms; available() consumes nothing, so the answer bytes are later read
            // by readPacket() as an ordinary frame.
            if( inputStream.available()>=11 ) break;
            Thread.sleep(100);
          }
          if( inputStream.available()<11 )
            throw new InterruptedException("Connection timeout");
        }
        catch (Exception e) {
          // Any setup failure, including the answer timeout, ends the thread after a FAILED event,
          // and the finally block closes what was opened.
          defaultProxy = false;
          connected = false;
          fireAbstractEvent(new AbstractEvent(this,FAILED));
          LogSystem.exception(e);
          LogSystem.info(" * failed on port "+port);
          return;
        }

        LogSystem.info("Connected on "+port);
        try {
          // The loop ends only by an exception: a SecurityException from a rejected login ends it
          // quietly, and anything else reports BROKEN.
          for (;;) {
            readPacket();
          }
        }
        catch (SecurityException e) { }
        catch (Exception e) {
          e.printStackTrace();
          LogSystem.info("Connection broken "+e.getMessage());
          fireAbstractEvent(new AbstractEvent(this,BROKEN));
          disconnected = false;
        }
      }
      catch (Exception e) {
        LogSystem.exception("Connection died mysteriously!", e);
      }
    }
    finally {
      // After disconnect() the fields may already hold the next connection, started by connect(),
      // and disconnect() has closed this one's.
      if (thread == Thread.currentThread()) {
       try { inputStream.close(); } catch (Exception e) {}
       try { outputStream.close(); } catch (Exception e) {}
       try { socket.close(); } catch (Exception e) {}
       connected = false;
       entered = false;
       disconnected = true;
      }
    }
  }

  public boolean isConnected()
    { return connected; }

  public boolean isEntered()
    { return entered; }

  public int getPing()
    { return pingTime; }

   /**
    * Sends a one-byte packet with ID 10; the server's packet 10 reply yields the round trip and
    * the server time.
    */
   public void sendPing() {
     byte[]p = new byte[1];
     p[0] = (byte)10;
     sendPingTime = System.currentTimeMillis();
     sendPacket(p);
   }

  /**
  * Read packets from the server
  */
  protected void readPacket() throws Exception {
    // The header is an unsigned 16-bit length counting the ID byte plus the body, and 65535 means
    // a 32-bit length follows; e.g. 00 05 then ID 12 leaves a 4-byte body.
    int length = inputStream.readUnsignedShort();
    if( length == (1<<16)-1 )
      length = inputStream.readInt();
    // A length of zero, or a negative one from the 32-bit form, cannot hold the ID byte.
    if( length < 1 )
      throw new IOException("Invalid packet length "+length);
    try {
      int packetID = inputStream.readUnsignedByte();
      byte[] packet = readPacketBody(length-1);
      processSystemPacket(packetID, packet);
    }
    catch( Exception e ) {
      throw e;
    }
  }

  /**
  * Reads a packet body, growing the buffer only as data arrives
  */
  private byte[] readPacketBody(int size) throws IOException {
    // Bodies up to 64 KiB are read into one array; larger declared sizes are read 64 KiB at a
    // time, so a huge header does not allocate its full size before the data arrives.
    final int chunk = 1<<16;
    if( size <= chunk ) {
      byte[] packet = new byte[size];
      inputStream.readFully(packet);
      return packet;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = size;
    while( remaining > 0 ) {
      int n = inputStream.read(buf,0,Math.min(buf.length,remaining));
      // A stream that ends before the declared size is reached raises an error instead of yielding
      // a short packet.
      if( n < 0 )
        throw new EOFException();
      bos.write(buf,0,n);
      remaining -= n;
    }
    return bos.toByteArray();
  }

  void sendPacket(byte[] data) {
    // Hands the packet to a new SendPacketTask; this method writes nothing itself.
    new SendPacketTask().execute(new byte[][]{data});
  }

  void sendPacketAsync(byte[] data) {
    byte[] b;
    int l = data.length;
    if (pingRequested) {
      pingRequested = false;
      sendPingTime = System.currentTimeMillis();
      // send ping packet
      b = new byte[l+2+3];
      b[1] = (byte)(l&0xff);
      b[0] = (byte)(l>>8&0xff);
      System.arraycopy(data,0,b,2,l);
      b[l+2] = 0; b[l+2+1] = 1; b[l+2+2] = 77;
    }
    else {
      // A frame is a two-byte big-endian length followed by the data; e.g. 300 bytes give the
      // header 0x01, 0x2C.
      b = new byte[l+2];
      b[1] = (byte)(l&0xff);
      b[0] = (byte)(l>>8&0xff);
      System.arraycopy(data,0,b,2,l);
    }

    // Write errors are swallowed, so callers get no failure signal from this method.
    try {
      outputStream.write(b);
      outputStream.flush();
    }
    catch( Exception ex ) {}
  }

  protected void processSystemPacket(int packetID, byte[] packet) throws Exception {
    // Connection-level IDs are handled here and the rest go to the consumer; packet 255 recurses
    // once for each compressed layer.
    switch( packetID ) {
      // Rejections without a body: the ID itself is reported as the error code, and the
      // SecurityException stops the read loop.
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
        LogSystem.event("Access denied, id="+packetID);
        entered = false;
        fireAbstractEvent(new AbstractEvent(this,REJECTED,new Object[]{new Integer(packetID),null}));
        throw new SecurityException();
      // Rejection that carries an error byte and a short UTF message, both passed in the REJECTED
      // event.
      case 8: {
        entered = false;
        A21InputStream is = new A21InputStream(new ByteArrayInputStream(packet));
        int errorCode = is.readUnsignedByte();
        String message = is.readShortUTF();
        is.close();
        LogSystem.event("Access denied, message="+message);
        fireAbstractEvent(new AbstractEvent(this,REJECTED,new Object[]{new Integer(errorCode),message}));
        throw new SecurityException();
      }
      // Login accepted: the consumer sees the packet before ACCEPTED is fired, then a ping starts
      // measuring latency.
      case 3:
      case 9:
        entered = true;
        consumer.processPacket(packetID, packet);
        fireAbstractEvent(new AbstractEvent(this,ACCEPTED,new Integer(packetID)));
        sendPing();
        break;

      // Echoes the body behind the marker byte -2, which is 254; the 9-byte buffer takes at most
      // eight body bytes, and a shorter body leaves trailing zeros.
      case 253: {
        byte[] pong = new byte[9];
        pong[0] = -2;
        System.arraycopy(packet,0,pong,1,packet.length);
        sendPacket(pong);
        break;
      }
      case 79: {
        pingTime = (int)(System.currentTimeMillis() - sendPingTime);
        fireAbstractEvent(new AbstractEvent(this,PING,new Integer(pingTime)));
        break;
      }
      // Server-reported ping read as a big-endian 32-bit value from the first four bytes; e.g. 00
      // 00 01 2C gives 300.
      case 250: {
        pingTime = packet[3]&0xff | (packet[2]&0xff)<<8 | (packet[1]&0xff)<<16 | (packet[0]&0xff)<<24;
        fireAbstractEvent(new AbstractEvent(this,PING,new Integer(pingTime)));
        break;
      }
      // Gzip-wrapped packet: the first decompressed byte is the inner ID and the rest is its body,
      // dispatched again through this method.
      case 255: {
        byte[] bb = unzipPacket(packet);
        int id = byte2int(bb[0]);
        byte[] bb1 = new byte[bb.length-1];
        System.arraycopy(bb,1,bb1,0,bb1.length);
        processSystemPacket(id, bb1);
        break;
      }
      case 252: {
        fireAbstractEvent(new AbstractEvent(this,CONNECTED));
        break;
      }
      case 254: // pong
      case 0:   // pong
        break;

      case 10: {
        pingTime = (int)(System.currentTimeMillis() - sendPingTime);
        fireAbstractEvent(new AbstractEvent(this,PING,new Integer(pingTime)));
        A21InputStream is = new A21InputStream(new ByteArrayInputStream(packet));
        String serverTime = is.readShortUTF();
        fireAbstractEvent(new AbstractEvent(this,SERVER_TIME,serverTime));
        is.close();
        break;
      }

      // Acknowledges a producer task by its 64-bit key, locking the producer's task collection
      // while removing it.
      case 220: {
        A21InputStream is = new A21InputStream(new ByteArrayInputStream(packet));
        long l = is.readLong();
        synchronized (producer.tasks) {
          producer.tasks.remove(new Long(l));
        }
        break;
      }

      // Keep-alive request 77 is answered with a one-byte packet 78.
      case 77: {
        byte packet2[] = new byte[1];
        packet2[0] = (byte)78;
        sendPacket(packet2);
        break;
      }

      default:
        consumer.processPacket(packetID, packet);
    }
  }

  /**
   * Decompresses the whole gzip stream in reads of up to 3000 bytes; returns null if reading
   * fails.
   */
  private static byte[] unzipPacket(byte[] b) {
    ByteArrayInputStream bs = new ByteArrayInputStream(b);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] res = new byte[3000];
    try {
      GZIPInputStream zs = new GZIPInputStream(bs);
      int n;
      do {
        n = zs.read(res,0,res.length);
        if( n>0 ) bos.write(res,0,n);
      }
      while( n>0 );
      zs.close();
      bs.close();
      bos.close();
    }
    catch( IOException e ) {
      e.printStackTrace();
      return null;
    }
    return bos.toByteArray();
  }

  /**
   * Maps a signed byte to 0..255; e.g. -3 gives 0x7D | 0x80 = 253, the same as b & 0xFF.
   */
  private static final int byte2int(byte b) {
    int i = (int) b;
    return i<0? i&0x7F | 0x80 : i;
  }

  private byte[] getZippedPacket(byte[] b) {
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    byte[] bs1 = null;
    try {
      GZIPOutputStream zs = new GZIPOutputStream(bs);
      zs.write(b);
      zs.close();
    }
    catch( IOException e ) {
      return bs1;
    }
    byte[] bb = bs.toByteArray();
    bs1 = new byte[bb.length+3];
    bs1[1] = (byte) (bb.length+1);
    bs1[0] = (byte) ((bb.length+1)>>8);
    bs1[2] = (byte) 0xFF;
    System.arraycopy(bb,0,bs1,3,bb.length);
    return bs1;
  }

  /**
  * Sockets connector
  */
  private class SocketConnector extends Thread {
    private Socket socket;
    private Exception ex;
    private boolean connected;
    private Object lock = new Object();
    private SocketAddress sa;
    private int timeout;
    private boolean useProxy;

    /**
     * With false and proxy support, builds a Socket over Proxy.NO_PROXY through reflection; if
     * that fails, proxySupported is cleared for all later instances and the error rethrown, so the
     * next attempt gets a plain Socket.
     */
    public SocketConnector(boolean useDefaultProxy) throws Exception {
      useProxy = useDefaultProxy;
      if (!useDefaultProxy && proxySupported)
        try {
          Class proxyClass = Class.forName("java.net.Proxy");
          Object proxy = proxyClass.getField("NO_PROXY").get(null);
          Constructor <Socket> m = Socket.class.getConstructor(proxyClass);
          socket = m.newInstance(proxy);
        } catch (Exception ex) {
          proxySupported = false;
          throw ex;
        }
      else
        socket = new Socket();
    }

    public void run() {
      try {
        // Both outcomes notify under lock so that connect() wakes before its wait runs out.
        socket.connect(sa,timeout);
        connected = true;
        synchronized (lock) {lock.notifyAll();}
      }
      catch( Exception ex ) {
        this.ex = ex;
        synchronized (lock) {lock.notifyAll();}
      }
    }

    public Socket connect(SocketAddress sa, int timeout) throws Exception {
      LogSystem.info(" * trying port "+port+" proxy="+useProxy);
      ex = null;
      connected = false;
      this.timeout = timeout;
      this.sa = sa;
      try {
        // start() runs while lock is held and wait() releases it, so the connector's notifyAll
        // cannot come before the caller waits; each instance can be started only once.
        synchronized (lock) {
          start();
          // Waits 500 ms beyond the socket timeout so the socket's own timeout normally fires
          // first.
          lock.wait(timeout+500);
        }
      }
      catch(Exception ex) {
        try { socket.close(); } catch (Exception e) {}
        throw ex;
      }

      // No success flag after waking means a timeout or a failed connect; the socket is closed and
      // the attempt reported as unresponsive.
      if( !connected ) {
        LogSystem.info("    force timeout, stopping...");
        try { socket.close(); } catch (Exception e) {}
        throw new InterruptedException("Connection doesn't respond");
      }
      if( this.ex!=null )
        throw this.ex;
      return socket;
    }
  }

  private boolean pingRequested = false;

  private static boolean proxySupported = true;
}
