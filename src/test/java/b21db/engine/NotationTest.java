/*
 * Checks that PGN text, Game's packed move data and its readers agree. PgnParser reads and writes
 * PGN, GameWriter packs moves, comments, variations and marks, and GameParser walks them back tag
 * by tag the way walk does. Round trips compare packed bytes, so text and data must map both ways.
 */
package b21db.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * PGN text and the packed move data that games, watched games and the notation view share.
 */
public class NotationTest {

	static final String PGN = "[Event \"Club\"]\n[White \"anna\"]\n[Black \"ben\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 e5 2. Nf3 {develops} (2. f4 exf4) 2... Nc6 3. Bb5! a6 4. Ba4 Nf6 5. O-O Be7\n"
			+ "6. Re1 b5 7. Bb3 d6 8. c3 O-O 9. h3 Nb8 10. d4 Nbd7 1-0\n";

	/** Walks packed game data the way the notation view loads it. */
	static List<String> walk(Game game) {
		// As the expected lists show, getMoveString numbers white's moves, and also a black move
		// that follows a comment or variation, as in 2...Nc6.
		List<String> out = new ArrayList<String>();
		GameParser gp = new GameParser(game);
		while (gp.hasMoreTags()) {
			switch (gp.nextTag()) {
				case Game.TAG_MOVE: out.add(gp.getMoveString()); break;
				case Game.TAG_COMMENT: out.add("{" + gp.getString() + "}"); break;
				case Game.TAG_RAV_OPEN: out.add("("); break;
				case Game.TAG_RAV_CLOSE: out.add(")"); break;
				case Game.TAG_MEDIA: out.add("media" + gp.getMediaType()); break;
			}
		}
		return out;
	}

	@Test
	public void pgnIsReadAndWrittenBackWithCommentsVariationsAndGlyphs() {
		Game game = PgnParser.parsePgn(PGN);
		assertEquals("anna", game.getTag("White"));
		assertEquals("1-0", game.getTag("Result"));
		assertEquals("1", game.getTag("Comments"));
		List<String> moves = walk(game);
		assertEquals(Arrays.asList("1.e4", "e5", "2.Nf3", "{develops}", "(", "2.f4", "exf4", ")", "2...Nc6", "3.Bb5", "a6"),
				moves.subList(0, 11));
		assertEquals("10...Nbd7", "Nbd7", moves.get(moves.size() - 1));
		// Ten moves per side give 20 plies; the comment, the two brackets and the two variation
		// plies bring the total to 25.
		assertEquals(25, moves.size());

		String pgn = PgnParser.exportPgn(game);
		assertTrue(pgn, pgn.contains("[White \"anna\"]"));
		// The ! glyph comes back as $1, and the brackets gain spaces.
		assertTrue(pgn, pgn.contains("1. e4 e5 2. Nf3 {develops} ( 2. f4 exf4 ) 2...Nc6 3. Bb5 $1 a6"));
		assertTrue(pgn, pgn.contains("10. d4 Nbd7 1-0"));
		// Reading the exported text again must rebuild the same packed bytes.
		assertArrayEquals(game.getGameData(), PgnParser.parsePgn(pgn).getGameData());
	}

	@Test
	public void aFenWithoutSetUpStartsTheExportedMoves() {
		Game game = PgnParser.parsePgn("[FEN \"4k3/8/8/8/8/8/8/R3K3 w - - 0 10\"]\n\n10. Ra8+ Kd7 *\n");
		String pgn = PgnParser.exportPgn(game);
		assertTrue(pgn, pgn.contains("10. Ra8+ Kd7 *"));
	}

	@Test
	public void illegalPgnMovesAreDroppedAndPlayContinuesFromTheLastGoodOne() {
		Game game = PgnParser.parsePgn("[Result \"*\"]\n\n1. e4 e5 2. Ke3 Nf3 3. Nf3 *\n");
		// 2. Ke3 is illegal and dropped, and black's Nf3 is illegal too. 3. Nf3 then plays as
		// white's second move.
		assertEquals(Arrays.asList("1.e4", "e5", "2.Nf3"), walk(game));
	}

	@Test
	public void packedDataKeepsLongCommentsNestedVariationsAndMarks() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 100; i++)
			sb.append("\u00e9v ");
		// 100 repeats of a 4-byte UTF-8 unit, minus the trailing space, come to 399 bytes.
		String comment = sb.toString().trim();
		Game game = new Game();
		game.setTag("FEN", "4k3/P7/8/8/8/8/8/4K3 w - - 0 40");
		game.setTag("SetUp", "1");
		GameWriter gw = new GameWriter(game);
		// a7 (48) to a8 (56), promoting with choice 4, a knight, with glyph suffix 1.
		gw.writeMove(48, 56, 4, 0, 1, 0);
		gw.writeComments(comment);
		gw.writeRavOpen();
		// Inside the variations come white's e1e2, then the nested e1d1, then black's e8d8.
		gw.writeMove(4, 12, 0, 0, 0, 0);
		gw.writeRavOpen();
		gw.writeMove(4, 3, 0, 0, 0, 0);
		gw.writeRavClose();
		gw.writeMove(60, 59, 0, 0, 0, 0);
		gw.writeRavClose();
		ArrayList arrows = new ArrayList();
		// 90 arrows of 3 values each make 270 bytes of mark data.
		for (int i = 0; i < 90; i++)
			arrows.add(new int[] {48, 56, 2});
		gw.writeMarkMediaData(2, arrows);
		gw.writeMove(60, 52, 0, 0, 0, 0);
		gw.close();

		assertEquals(Arrays.asList("40.a8=N", "{" + comment + "}", "(", "40.Ke2", "(", "40.Kd1", ")", "40...Kd8", ")",
				"media2", "40...Ke7"), walk(game));
		GameParser gp = new GameParser(game);
		gp.nextTag();
		assertEquals(4, gp.getPromotion());
		assertEquals(1, gp.getNagSuffix1());
		while (gp.nextTag() != Game.TAG_MEDIA)
			;
		assertEquals("back on the main line after the variations", 0, gp.getTabNum());
		assertEquals(90, gp.getMarkMediaData().size());
		assertArrayEquals(new int[] {48, 56, 2}, (int[]) gp.getMarkMediaData().get(89));
		gp.nextTag();
		// After Ke7 the a7 pawn stands as a knight on a8, the half-move clock is 1 and move 41
		// begins.
		assertEquals("N7/4k3/8/8/8/8/8/4K3 w - - 1 41", gp.getFEN());
		assertTrue("PGN export skips the 270-byte mark block", PgnParser.exportPgn(game).contains(") 40...Ke7 *"));
	}
}
