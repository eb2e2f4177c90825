package com.nkdata.android.chessclient;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;
import b21.io.DigestCrypter;
import b21.io.EncryptedInputStream;
import b21.io.EncryptedOutputStream;
import b21.util.StringCodec;
import b21.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * A second person in the lobby: a plain connection to the server that frames, encrypts and logs in
 * as b21client.Connection and PacketProducer do, so a test can see what other clients are sent.
 */
class OtherClient implements AutoCloseable
{
	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;
	private ByteArrayOutputStream body;

	/** Logs in; an empty nickname logs in as a guest. */
	OtherClient(int port, String nickname, String password) throws Exception
	{
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		socket.getOutputStream().write(2);
		out = new DataOutputStream(new BufferedOutputStream(new EncryptedOutputStream(socket.getOutputStream(),
			new DigestCrypter(MessageDigest.getInstance("SHA")))));
		in = new DataInputStream(new EncryptedInputStream(socket.getInputStream(),
			new DigestCrypter(MessageDigest.getInstance("SHA"))));
		A21OutputStream p = packet(0);
		p.writeLong(System.currentTimeMillis());
		send(p);
		p = packet(5);
		p.writeShortUTF(StringCodec.encode(nickname));
		p.writeShortUTF("".equals(password) ? "" : Util.getStringChecksum(password.toLowerCase(), "SHA"));
		p.writeShortUTF("");
		p.write(1);
		send(p);
		next(nickname.isEmpty() ? 9 : 3);
	}

	/** Starts a packet; send(...) writes it. */
	A21OutputStream packet(int id) throws IOException
	{
		body = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(body);
		os.write(id);
		return os;
	}

	void send(A21OutputStream packet) throws IOException
	{
		byte[] b = body.toByteArray();
		out.writeShort(b.length);
		out.write(b);
		out.flush();
	}

	/** Posts a seek for everyone: no invitation, all ranks, watchable and rated. */
	void seek(int min, int sec) throws IOException
	{
		A21OutputStream p = packet(31);
		p.write(0);
		p.write(min);
		p.write(sec);
		p.write(0);
		p.write(0);
		p.write(0);
		p.write(0);
		p.writeShort(0);
		p.write(0xFF);
		p.write(3);
		send(p);
	}

	/** Reads packets until one with this id comes; returns its body. */
	A21InputStream next(int id) throws IOException
	{
		for (;;)
		{
			int length = in.readUnsignedShort();
			if (length == 0xFFFF)
				length = in.readInt();
			int got = in.readUnsignedByte();
			byte[] b = new byte[length - 1];
			in.readFully(b);
			if (got == id)
				return new A21InputStream(new ByteArrayInputStream(b));
		}
	}

	@Override
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
