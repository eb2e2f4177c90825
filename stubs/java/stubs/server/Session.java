// Stand-in for the chess game server, which can't be had here: one client connection. The client
// writes the raw id byte 2, then each direction runs through the client's own
// EncryptedInput/OutputStream with its own DigestCrypter(SHA); a packet is a big-endian unsigned
// short length, the id byte and the body.
package stubs.server;

import b21.io.DigestCrypter;
import b21.io.EncryptedInputStream;
import b21.io.EncryptedOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;

class Session implements Runnable {
    private final StandInServer server;
    private final Socket socket;
    private DataOutputStream out;

    /** Set by the login; null before. */
    Account account;
    /** Login language byte: 0 Spanish, 1 English, 5 French, others fall back to English. */
    int language = 1;
    /** Game played or watched, null in the lobby. */
    Game game;
    /** Event being viewed, null when none. */
    EventRoom event;

    Session(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    String nick() {
        return account == null ? "" : account.nick;
    }

    @Override
    public void run() {
        try {
            if (socket.getInputStream().read() != 2)
                throw new IOException("not a client");
            DataInputStream in = new DataInputStream(new EncryptedInputStream(socket.getInputStream(),
                new DigestCrypter(MessageDigest.getInstance("SHA"))));
            out = new DataOutputStream(new BufferedOutputStream(new EncryptedOutputStream(socket.getOutputStream(),
                new DigestCrypter(MessageDigest.getInstance("SHA")))));
            for (;;) {
                int length = in.readUnsignedShort();
                if (length < 1)
                    throw new IOException("Invalid packet length " + length);
                int id = in.readUnsignedByte();
                byte[] body = new byte[length - 1];
                in.readFully(body);
                if (id == 0) {
                    // The client id packet carries the client clock; echoing it gives the client
                    // the eleven bytes it waits for, then 252 tells it it is connected.
                    Packet echo = new Packet(0);
                    for (byte b : body)
                        echo.b(b);
                    send(echo);
                    send(new Packet(252));
                }
                else
                    server.post(() -> server.handle(this, id, body));
            }
        }
        catch (Exception e) {
            // end of the connection
        }
        finally {
            close();
            server.post(() -> server.closed(this));
        }
    }

    synchronized void send(Packet p) {
        byte[] b = p.bytes();
        try {
            if (b.length >= 0xFFFF) {
                out.writeShort(0xFFFF);
                out.writeInt(b.length);
            }
            else
                out.writeShort(b.length);
            out.write(b);
            out.flush();
        }
        catch (Exception e) {
            close();
        }
    }

    void close() {
        try { socket.close(); } catch (IOException e) {}
    }
}
