/*
 * Encrypts bytes through a DigestCrypter before passing them to the wrapped stream, so the peer's
 * matching decoder can recover them in order.
 */
package b21.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedOutputStream extends FilterOutputStream {
    
    protected DigestCrypter dc;

    public EncryptedOutputStream(OutputStream stream, DigestCrypter dc) {
        super(stream);
        this.dc = dc;
    }

   public void write(int b) throws IOException {
      out.write(dc.encode(b));
   }

   public void write(byte[] bb, int ofs, int len) throws IOException {
      // The data is copied first so the caller's array is not overwritten with ciphertext.
      byte[] enc = new byte[len];
      System.arraycopy(bb, ofs, enc, 0, len);
      dc.encode(enc, 0, len);
      out.write(enc, 0, len);
   }
   
   public void write(byte[] bb) throws IOException {
      write(bb, 0, bb.length);
   }
   
   public boolean markSupported() {
      return false;
   }
   
   public synchronized void mark(int readlimit) {
      throw new RuntimeException("Mark not supported for this stream!");
   }
   
   public synchronized void reset() throws IOException {
      throw new IOException("Reset not supported for this stream!"); 
   }
}
