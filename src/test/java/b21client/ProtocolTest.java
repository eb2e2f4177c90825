/*
 * Exercises the client's wire layer: A21 streams, encrypted streams built on a SHA DigestCrypter,
 * StringCodec, and PacketConsumer decoding packets 41, 42 and 15 into ReadSeeks, PlayRequest and
 * GamesList events. setUp swaps in a live activity, a connected state and a logged-in user with
 * rating 1500, which the decoding reads. tearDown restores the saved state and user. consume feeds
 * one packet, drains the main looper so the event reaches the listener, and checks for exactly one
 * event with the expected command.
 */
package b21client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.app.Activity;
import android.os.Looper;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;
import b21.io.DigestCrypter;
import b21.io.EncryptedInputStream;
import b21.io.EncryptedOutputStream;
import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;
import b21.util.StringCodec;

import b21db.engine.ChessEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire format between client and server, and how the consumer turns packets into events.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private PacketConsumer consumer;
	/**
	 * Filled by the listener registered in setUp; each test consumes one packet, so index 0 holds
	 * its event.
	 */
	private final List<AbstractEvent> events = new ArrayList<AbstractEvent>();
	private MainActivity.ConnectionState oldState;
	private User oldUser;

	@Before
	public void setUp() {
		// Saved because these are static fields that other tests share.
		oldState = MainActivity.connectionState;
		oldUser = Client.user;
		MainActivity.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.connectionState = MainActivity.ConnectionState.CONNECTED_AS_USER;
		Client.user = new User();
		Client.user.nickname = "anna";
		// The seek test's rank checks compare against this rating, and the play request puts this
		// nickname in the user's seat.
		Client.user.rating = 1500;
		consumer = new PacketConsumer();
		consumer.addAbstractEventListener(new AbstractEventListener() {
			public void processAbstractEvent(AbstractEvent e) {
				events.add(e);
			}
		});
	}

	@After
	public void tearDown() {
		MainActivity.connectionState = oldState;
		Client.user = oldUser;
	}

	private AbstractEvent consume(int id, ByteArrayOutputStream body, String command) throws Exception {
		consumer.processPacket(id, body.toByteArray());
		// Runs whatever processPacket posted to the main looper before the event list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.size());
		assertEquals(command, events.get(0).getCommand());
		return events.get(0);
	}

	private static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	@Test
	public void a21StreamsRoundTripLittleEndianFieldsAndStrings() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(bos);
		os.writeShort(0x1234);
		os.writeBoolean(true);
		os.writeBoolean(false);
		os.writeShortUTF("Jos\u00e9");
		// 300 bytes do not fit one length byte, so the read side gets only the first 255.
		os.writeShortUTF(repeat("a", 300));
		// 400 two-byte characters, 800 bytes in all, go through the long-string form intact.
		os.writeUTF(repeat("\u00f1", 400));
		os.writeInt(-2);
		os.writeLong(0x0102030405060708L);
		os.writeByte(200);
		byte[] wire = bos.toByteArray();
		// Worked bytes: 0x1234 goes out as 0x34 then 0x12, true as 0 and false as 1. The short
		// string's single length byte is 5 because é takes two UTF-8 bytes.
		assertArrayEquals("low byte first, true is 0", new byte[] {0x34, 0x12, 0, 1, 5, 'J'},
				java.util.Arrays.copyOf(wire, 6));

		A21InputStream is = new A21InputStream(new ByteArrayInputStream(wire));
		assertEquals(0x1234, is.readUnsignedShort());
		assertTrue(is.readBoolean());
		assertFalse(is.readBoolean());
		assertEquals("Jos\u00e9", is.readShortUTF());
		assertEquals("a short string is cut at 255 bytes", repeat("a", 255), is.readShortUTF());
		assertEquals(repeat("\u00f1", 400), is.readUTF());
		assertEquals(-2, is.readInt());
		assertEquals(0x0102030405060708L, is.readLong());
		assertEquals(200, is.readUnsignedByte());
		// Nothing left over shows that each read consumed exactly what its write produced.
		assertEquals(0, is.available());
	}

	@Test
	public void encryptedStreamsDecodeWhatTheOtherSideEncoded() throws Exception {
		byte[] plain = repeat("e2e4 ", 20).getBytes("UTF8");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		EncryptedOutputStream eos = new EncryptedOutputStream(wire, new DigestCrypter(MessageDigest.getInstance("SHA")));
		// Written as 1, 30 and 69 bytes and read back as 1, 59, 1 and 39, so the cipher stream
		// must not depend on call boundaries. The clones keep plain intact for the final
		// comparison.
		eos.write(plain[0]);
		eos.write(plain.clone(), 1, 30);
		eos.write(plain.clone(), 31, plain.length - 31);
		byte[] cipher = wire.toByteArray();
		// Same length, so no header or padding is added.
		assertEquals(plain.length, cipher.length);
		// ISO-8859-1 maps each byte to one char, so the plaintext substring can be searched for in
		// the ciphertext.
		assertFalse(new String(cipher, "ISO-8859-1").contains("e2e4"));

		EncryptedInputStream eis = new EncryptedInputStream(new ByteArrayInputStream(cipher),
				new DigestCrypter(MessageDigest.getInstance("SHA")));
		byte[] back = new byte[plain.length];
		back[0] = (byte) eis.read();
		assertEquals(59, eis.read(back, 1, 59));
		back[60] = (byte) eis.read();
		assertEquals(plain.length - 61, eis.read(back, 61, plain.length - 61));
		assertArrayEquals(plain, back);
	}

	@Test
	public void encryptedStreamLeavesTheWrittenBufferAsItWas() throws Exception {
		byte[] buf = "e2e4 e7e5".getBytes("UTF8");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		EncryptedOutputStream eos = new EncryptedOutputStream(wire, new DigestCrypter(MessageDigest.getInstance("SHA")));
		// The same array is written twice; if the first write changed it, the second would encrypt
		// different bytes and the decoded text would not repeat.
		eos.write(buf);
		eos.write(buf);
		assertEquals("e2e4 e7e5", new String(buf, "UTF8"));
		EncryptedInputStream eis = new EncryptedInputStream(new ByteArrayInputStream(wire.toByteArray()),
				new DigestCrypter(MessageDigest.getInstance("SHA")));
		byte[] back = new byte[18];
		assertEquals(18, eis.read(back, 0, 18));
		assertEquals("e2e4 e7e5e2e4 e7e5", new String(back, "UTF8"));
	}

	@Test
	public void stringCodecHidesKeyFirstLowNibbleFirst() {
		// Fixed expected strings pin the encoding exactly; decode must invert it, also for a
		// non-ASCII character.
		assertEquals("B21CCE4BA4FA285D", StringCodec.encode("anna"));
		assertEquals("anna", StringCodec.decode("B21CCE4BA4FA285D"));
		assertEquals("F8272DB05CD11A8C62", StringCodec.encode("Jos\u00e9"));
		assertEquals("Jos\u00e9", StringCodec.decode(StringCodec.encode("Jos\u00e9")));
	}

	@Test
	public void seekListBecomesRetosGreyedOutsideTheUsersRank() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(bos);
		os.writeShort(2);
		// Columns are nickname, rating, qdp, minutes, seconds, game type, colour, rank mask and
		// flags. Mask 6 is 2|4 and mask 1 is just 1; flags 0x3 sets both flag bits.
		Object[][] seeks = {{"ben", 1650, 1, 5, 3, 0, 1, 6, 0x3}, {"carl", 1300, 0, 1, 0, 0, 0, 1, 0}};
		for (Object[] s : seeks) {
			os.writeShortUTF((String) s[0]);
			os.writeShort((Integer) s[1]);
			os.writeByte(0);
			os.writeByte((Integer) s[2]); // qdp
			os.writeByte((Integer) s[3]); // min
			os.writeByte((Integer) s[4]); // sec
			os.writeByte(0);
			os.writeByte((Integer) s[5]); // game type
			os.writeByte((Integer) s[6]); // colour
			os.writeShort(0); // clubis
			os.writeByte((Integer) s[7]); // ranks
			os.writeByte((Integer) s[8]); // flags
		}
		List seekList = (List) consume(41, bos, "ReadSeeks").getData();
		assertEquals(2, seekList.size());
		Reto ben = (Reto) seekList.get(0);
		assertEquals("ben", ben.nickname);
		assertEquals(1650, ben.rating);
		assertEquals(5, ben.min);
		assertEquals(3, ben.sec);
		assertEquals(1, ben.color);
		assertTrue(ben.qdp && ben.withRating && ben.allowedToWatch);
		// The user's 1500 falls in rank 2, so mask 2|4 leaves the first seek enabled while mask 1
		// greys out the second.
		assertFalse("rank 2 (1500) is among ranks 2|4", ben.disabled);
		Reto carl = (Reto) seekList.get(1);
		assertFalse(carl.withRating || carl.allowedToWatch);
		assertTrue("rank 2 is not among ranks 1", carl.disabled);
	}

	@Test
	public void playRequestSeatsTheUserByColourAndTagsTheGame() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(bos);
		// 5 minutes with a 3-second increment: TimeControl becomes 300+3, and each clock starts at
		// 5 × 60000 + 3000 = 303000 ms.
		os.writeByte(5);
		os.writeByte(3);
		os.writeByte(0); // the user plays black
		os.writeByte(0);
		os.writeShortUTF("ben");
		os.writeShort(1500);
		os.writeShort(1650);
		os.writeShort(1510);
		os.writeShort(1700);
		// Picture and country strings, six empty strings, then White's and Black's back ranks,
		// from which the FEN is built.
		for (String s : new String[] {"ben.jpg", "anna.jpg", "AR", "ES", "", "", "", "", "", "", "NRBKQBRN", "nrbkqbrn"})
			os.writeShortUTF(s);
		os.writeByte(3); // Random
		os.writeByte(1);
		os.writeShort(0);
		os.writeByte(0);
		os.writeByte(0);
		GameRecord gr = (GameRecord) consume(42, bos, "PlayRequest").getData();
		// With the user on black, the opponent becomes player1 and White, and player1 takes the
		// second country string.
		assertFalse(gr.color);
		assertEquals("ben", gr.player1.nickname);
		assertEquals("anna", gr.player2.nickname);
		assertEquals("ES", gr.player1.country);
		assertEquals(303000, gr.whiteTime);
		assertTrue(gr.qdp);
		assertEquals("ben", gr.game.getTag("White"));
		assertEquals("1650", gr.game.getTag("WhiteElo"));
		assertEquals("300+3", gr.game.getTag("TimeControl"));
		assertEquals("Random", gr.game.getTag("GameType"));
		assertEquals("1", gr.game.getTag("SetUp"));
		ChessEngine ce = new ChessEngine();
		// Random setup: both back ranks come from the packet, and the FEN has no castling rights.
		assertTrue(ce.setFEN(gr.game.getTag("FEN")));
		assertEquals("nrbkqbrn/pppppppp/8/8/8/8/PPPPPPPP/NRBKQBRN w - - 0 1", ce.getFEN());
	}

	@Test
	public void gamesListCarriesWatchAndTournamentFlags() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(bos);
		// The leading 7 lands in data[0] although only two rows follow, so it is not the row
		// count.
		os.writeShort(7);
		String[][] games = {{"ann", "bob", "1"}, {"cid", "dan", "4"}};
		for (String[] g : games) {
			os.writeShortUTF(g[0]);
			os.writeShortUTF(g[1]);
			os.writeShort(1500);
			os.writeShort(1600);
			os.writeShort(5);
			os.writeShort(0);
			os.writeByte(5);
			// Flag byte 1 is expected to give [7] true and [8] false; flag byte 4 gives the
			// reverse.
			os.writeByte(Integer.parseInt(g[2]));
		}
		Object[] data = (Object[]) consume(15, bos, "GamesList").getData();
		assertEquals(7, data[0]);
		List list = (List) data[1];
		Object[] first = (Object[]) list.get(0);
		Object[] second = (Object[]) list.get(1);
		assertEquals("bob", first[1]);
		assertEquals(1600, first[3]);
		assertEquals(5, first[6]);
		assertEquals(Boolean.TRUE, first[7]);
		assertEquals(Boolean.FALSE, first[8]);
		assertEquals(Boolean.FALSE, second[7]);
		assertEquals(Boolean.TRUE, second[8]);
	}
}
