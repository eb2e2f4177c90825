/*
 * Reversibly encodes text as hex. encode hashes the UTF-8 bytes with SHA, keeps the first KEY_LEN
 * digest bytes as a key, XORs the bytes with it cyclically and emits the hex of the key followed
 * by the hex of the data. decode reads the key back from the first 2*KEY_LEN characters and
 * repeats the XOR. Both return null on any exception, such as null input or a string too short to
 * hold the key.
 */
package b21.util;

import java.security.MessageDigest;

public class StringCodec
{ public static int KEY_LEN = 4;
  private static final String chars = "0123456789ABCDEF";

  public static String encode(String s)
  {
    String result = null;
    try
    {
      byte[] b = s.getBytes("UTF8");
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(b);
      byte[] digest = md.digest();
      byte[] bk = new byte[KEY_LEN];
      System.arraycopy(digest, 0, bk, 0, KEY_LEN);
      int n = 0;
      for(int i = 0; i < b.length; i++)
      {
        b[i] = (byte)(byte2int(b[i]) ^ byte2int(bk[n]));
        n = (n + 1) % KEY_LEN; 
      }
      result = byteString(bk) + byteString(b);
    }
    catch(Exception e){}
    return result;
  }
  
  public static String decode(String s)
  {
    String result = null;
    try
    {
      byte[] bk = stringByte(s.substring(0, KEY_LEN * 2));
      byte[] b = stringByte(s.substring(KEY_LEN * 2));
      int n = 0;
      for(int i = 0; i < b.length; i++)
      {
        b[i] = (byte)(byte2int(b[i]) ^ byte2int(bk[n]));
        n = (n + 1) % KEY_LEN; 
      }
      result = new String(b, "UTF8");
    }
    catch(Exception e){}
    return result;
  }
  
  private static String byteString(byte[] b)
  {
    String s = "";
    for(int i = 0; i < b.length; i++)
    {
      int n = byte2int(b[i]);
      // Low nibble comes first: byte 0x3C becomes "C3", and stringByte reverses this.
      s += chars.charAt(n & 0xF) + "" + chars.charAt(n >> 4);
    }
    return s;
  }

  private static byte[] stringByte(String s)
  {
    byte[] b = new byte[s.length() / 2];
    int n = 0;
    for(int i = 0; i < b.length; i++)
    {
      b[i] = (byte)(chars.indexOf(s.charAt(n)) | chars.indexOf(s.charAt(n + 1)) << 4);
      n += 2;
    }
    return b;
  }
  
  private static int byte2int(byte b)
  { return b & 0xFF;
  }
}
