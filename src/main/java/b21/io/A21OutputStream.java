/*
 * Writes numbers to the wrapped stream in little-endian order (least significant byte first),
 * which is the reverse of DataOutputStream, and writes strings as UTF-8 bytes after a 1- or 2-byte
 * length prefix. Each multi-byte write fills the shared scratch array temp and sends it in one
 * call. Every method is synchronized because they all share temp, so concurrent writers cannot
 * overwrite each other's bytes. Booleans are written as 0 for true and 1 for false.
 */
package b21.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class A21OutputStream extends FilterOutputStream {

   /**
    * Eight bytes, enough for the largest value written, a long.
    */
   private byte temp[] = new byte[8];

   public A21OutputStream(OutputStream os) {
      super(os);
   }
	
   public synchronized void writeShort(int val) throws IOException {
      // For 0x1234 this gives 0x34 then 0x12.
      temp[0] = (byte)(val&0xFF);
      temp[1] = (byte)(val>>8);
      write(temp, 0, 2);
   }

   public synchronized void writeShort(short val) throws IOException {
      temp[0] = (byte)(val&0xFF);
      temp[1] = (byte)(val>>8);
      write(temp, 0, 2);
   }

   public synchronized void writeInt(int val) throws IOException {
      temp[0] = (byte)(val&0xFF);
      temp[1] = (byte)((val>>8)&0xFF);
      temp[2] = (byte)((val>>16)&0xFF);
      temp[3] = (byte)(val>>24);
      write(temp, 0, 4);
   }

   public synchronized void writeLong(long val) throws IOException {
      temp[0] = (byte)(val&0xFF);
      temp[1] = (byte)((val>>8)&0xFF);
      temp[2] = (byte)((val>>16)&0xFF);
      temp[3] = (byte)((val>>24)&0xFF);
      temp[4] = (byte)((val>>32)&0xFF);
      temp[5] = (byte)((val>>40)&0xFF);
      temp[6] = (byte)((val>>48)&0xFF);
      temp[7] = (byte)(val>>56);
      write(temp, 0, 8);
   }
	
   public synchronized void writeShortUTF(String s) throws IOException {
	try {
	    byte b[] = s.getBytes("UTF8");
	    // Past 255 bytes the prefix byte is 0xFF and only the first 255 bytes follow, so the
	    // length still fits in one unsigned byte.
	    if(b.length > 255) {
	        write(-1);
	        write(b, 0, 255);
	    }
	    else {
	        write((byte)b.length);
	        write(b);
	    }
		
	} catch(UnsupportedEncodingException e) {}
   }

   public synchronized void writeUTF(String s) throws IOException {
	try {
	    byte b[] = s.getBytes("UTF8");
	    // Past 65535 bytes the prefix is 0xFFFF and only the first 65535 bytes follow, keeping the
	    // length within two unsigned bytes.
	    if(b.length > 65535) {
	        writeShort((short)-1);
	        write(b, 0, 65535);
	    }
	    else {
	        writeShort((short)b.length);
	        write(b);
	    }
        
	} catch(UnsupportedEncodingException e) {}
   }
   
   public synchronized void writeByte(byte b) throws IOException {
      write(b);
   }
   
   public synchronized void writeByte(int b) throws IOException {
      write(b);
   }
   
   public synchronized void writeBoolean(boolean b) throws IOException {
      write(b? 0:1);
   }
}
