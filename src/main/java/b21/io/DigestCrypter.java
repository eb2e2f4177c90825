/*
 * Turns bytes into a keystream cipher: each byte is XORed with the next byte of a key drawn from a
 * MessageDigest, and the plain byte is then fed into the digest. When a key is used up, the next
 * key is the digest of the previous key plus all plain bytes since then. Encoder and decoder
 * therefore stay aligned only if they start from the same digest state and handle exactly the same
 * bytes in the same order.
 */
package b21.io;

import java.security.MessageDigest;

public class DigestCrypter  {
    
    private MessageDigest md;
    
    private byte key[];
    
    private int ofs;
    
    public DigestCrypter(MessageDigest md) {
        this.md = md;
        key = md.digest();
    }
    
    /**
     * digest() resets md, so feeding the new key back in makes each key depend on the one before
     * it.
     */
    private void newKey() {
        key = md.digest();
        md.update(key);
        ofs = 0;
    }
    
    public int encode(int b) {
        if(ofs >= key.length)
            newKey();
        
        md.update((byte)b);
        int k = key[ofs++]&0xFF;
        b = (b^k)&0xFF;
        return b; 
    }

    public void encode(byte buf[], int offset, int len) {
        for(int i = offset; i < offset+len; i++) {
            if(ofs >= key.length)
                newKey();
            int b = buf[i]&0xFF;
            md.update((byte)b);
            int k = key[ofs++]&0xFF;
            buf[i] = (byte)(b^k); 
        }
    }
    
    public void encode(byte buf[]) {
        encode(buf, 0, buf.length);
    }
    
    public void decode(byte buf[], int offset, int len) {
        for(int i = offset; i < offset+len; i++) {
            if(ofs >= key.length)
                newKey();
            int b = buf[i]&0xFF;
            int k = key[ofs++]&0xFF;
            byte bb = (byte)(b^k); 
            // The recovered plain byte is fed into md here, matching what encode fed in before
            // XOR, so both sides build the same next key.
            md.update(bb);
            buf[i] = bb;
        }
    }

    public void decode(byte buf[]) {
        decode(buf, 0, buf.length);
    }

    public int decode(int b) {
        if(ofs >= key.length)
            newKey();
        int k = key[ofs++]&0xFF;
        b = (b^k)&0xFF;
        
        md.update((byte)b);
        return b; 
    }
}
