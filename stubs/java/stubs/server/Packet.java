// Stand-in for the chess game server, which can't be had here: builds one packet (id byte and
// body) with the client's own A21OutputStream, so the fields are little-endian as the client
// reads them.
package stubs.server;

import b21.io.A21OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

class Packet {
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private final A21OutputStream os = new A21OutputStream(bos);

    Packet(int id) {
        b(id);
    }

    Packet b(int v) {
        try { os.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Packet bool(boolean v) {
        try { os.writeBoolean(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Packet s(int v) {
        try { os.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Packet i(int v) {
        try { os.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Packet l(long v) {
        try { os.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** String with a one-byte length. */
    Packet str(String v) {
        try { os.writeShortUTF(v == null ? "" : v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** String with a two-byte length. */
    Packet utf(String v) {
        try { os.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    byte[] bytes() {
        return bos.toByteArray();
    }
}
