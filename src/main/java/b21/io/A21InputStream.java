/*
 * Decodes the little-endian format written by A21OutputStream from the wrapped stream. Every
 * public read is synchronized, so a multi-byte value is read as one piece and the shared temp
 * buffer is never filled by two threads at once. Fixed-size numbers are read into temp and
 * assembled by shifts. Strings are read as a length prefix followed by that many UTF-8 bytes.
 */
package b21.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what A21OutputStream writes: little-endian numbers, strings with an unsigned byte or
 * unsigned short length prefix and booleans written as 0 for true.
 */
public class A21InputStream extends FilterInputStream {

   private byte temp[] = new byte[8];

   public A21InputStream(InputStream is) {
      super(is);
   }

   public synchronized void readFully(byte b[]) throws IOException {
      readFully(b, b.length);
   }

   public synchronized int readUnsignedByte() throws IOException {
      int k = read();
      if(k < 0)
         throw new EOFException();
      return k;
   }

   public synchronized byte readByte() throws IOException {
      return (byte)readUnsignedByte();
   }

   public synchronized boolean readBoolean() throws IOException {
      // Inverted: a 0 byte reads as true, and any other byte reads as false.
      return readUnsignedByte() == 0;
   }

   public synchronized int readUnsignedShort() throws IOException {
      readFully(temp, 2);
      // Byte 0 is the low byte, so the bytes 0x34 0x12 give 0x1234 = 4660. The 0xFF masks stop
      // bytes of 0x80 and above from sign-extending.
      return (temp[0]&0xFF) | ((temp[1]&0xFF)<<8);
   }

   public synchronized short readShort() throws IOException {
      return (short)readUnsignedShort();
   }

   public synchronized int readInt() throws IOException {
      readFully(temp, 4);
      return (temp[0]&0xFF) | ((temp[1]&0xFF)<<8) | ((temp[2]&0xFF)<<16) | ((temp[3]&0xFF)<<24);
   }

   public synchronized long readLong() throws IOException {
      readFully(temp, 8);
      long val = 0;
      // Starts from the last byte, so the first byte read ends up lowest. For example, temp[0]=1
      // with the other bytes 0 gives 1.
      for(int i = 7; i >= 0; i--)
         val = (val<<8) | (temp[i]&0xFF);
      return val;
   }

   public synchronized String readShortUTF() throws IOException {
      // The length prefix is one unsigned byte, so the string holds at most 255 bytes; a prefix of
      // 0 gives an empty string.
      byte b[] = new byte[readUnsignedByte()];
      readFully(b);
      return new String(b, "UTF8");
   }

   public synchronized String readUTF() throws IOException {
      byte b[] = new byte[readUnsignedShort()];
      readFully(b);
      return new String(b, "UTF8");
   }

   private void readFully(byte b[], int len) throws IOException {
      int n = 0;
      while(n < len) {
         // read may return fewer bytes than asked for, so this loops until len bytes are in. If
         // the stream ends first, it throws EOFException.
         int r = read(b, n, len - n);
         if(r < 0)
            throw new EOFException();
         n += r;
      }
   }
}
