/*
 * Decrypts bytes from the wrapped stream through a DigestCrypter. Every byte read or skipped is
 * passed through decode, keeping the keystream in step with the sender.
 */
package b21.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends FilterInputStream {
    
    protected DigestCrypter dc;

    public EncryptedInputStream(InputStream stream, DigestCrypter dc) {
        super(stream);
        this.dc = dc;
    }

   public int read() throws IOException {
      int k = in.read();
      if(k < 0)
         return -1;
      return dc.decode(k&0xFF);
   }

   public int read(byte[] buf, int ofs, int len) throws IOException {
      int r = in.read(buf, ofs, len);
      // Only the r bytes actually read are decoded; end of stream (-1) or zero bytes leave the
      // crypter state alone.
      if(r > 0)
         dc.decode(buf, ofs, r);
      return r;
   }
   
   public int read(byte[] buf) throws IOException {
      return read(buf, 0, buf.length);
   }

   public long skip(long n) throws IOException {
      // Skipped bytes are read and decoded one at a time, because skipping them unread would leave
      // the keystream out of step.
      int i = 0;
      for(; i < n; i++) {
         int k = in.read();
         if(k < 0)
            break;

         dc.decode(k&0xFF);
      }
      return i;
   }
}
