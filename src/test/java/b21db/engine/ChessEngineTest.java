/*
 * Pins down ChessEngine rules through its public calls: move legality, notation, game-over codes,
 * castling rights, en passant (also under atomic rules), promotion and FEN round trips. Squares
 * are numbered 0 to 63 from a1 along each rank. Moves go through makeMove, which returns 0 when it
 * refuses and leaves the position as it was. setFEN loads the position for each case.
 */
package b21db.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the engine that checks every move played, watched or sent to the server.
 */
public class ChessEngineTest {

	/**
	 * Rank times 8 plus file: e2 is 1×8+4 = 12, and a8 is 7×8+0 = 56.
	 */
	private static int sq(String s) {
		return (s.charAt(1) - '1') * 8 + (s.charAt(0) - 'a');
	}

	private static ChessEngine engine(String fen) {
		ChessEngine ce = new ChessEngine();
		assertTrue(ce.setFEN(fen));
		return ce;
	}

	@Test
	public void movesFollowThePieceRulesAndNeverLeaveTheKingInCheck() {
		ChessEngine ce = new ChessEngine();
		// Each refused move leaves white to move, so g1f3 below is still white's first move.
		assertEquals("pawn three squares", 0, ce.makeMove(sq("e2"), sq("e5")));
		assertEquals("bishop through its pawn", 0, ce.makeMove(sq("f1"), sq("c4")));
		assertEquals("rook takes own knight", 0, ce.makeMove(sq("a1"), sq("b1")));
		assertEquals("black moves on white's turn", 0, ce.makeMove(sq("e7"), sq("e5")));
		assertEquals(1, ce.makeMove(sq("g1"), sq("f3")));
		assertEquals("Nf3", ce.returnNotation());
		assertEquals(1, ce.makeMove(sq("d7"), sq("d5")));
		assertEquals(1, ce.makeMove(sq("e2"), sq("e4")));
		assertEquals(1, ce.makeMove(sq("d5"), sq("e4")));
		assertEquals("dxe4", ce.returnNotation());
		// 6 is the captured white pawn. Across these tests the piece codes are 2 queen, 4 bishop,
		// 5 knight and 6 pawn, with black 6 higher (black pawn 12, black rook 9). A capture resets
		// the half-move count to 0.
		assertEquals(6, ce.getCaptured());
		assertEquals(0, ce.getHalfMovesNum());

		// a pinned knight may not leave the file, the king may not step onto the rook's file
		ce = engine("3rk3/4r3/8/8/8/8/4N3/4K3 w - - 0 1");
		assertEquals(0, ce.makeMove(sq("e2"), sq("c3")));
		assertEquals(0, ce.makeMove(sq("e1"), sq("d2")));
		assertEquals(1, ce.makeMove(sq("e1"), sq("f2")));
		// After a king move the half-move clock is 1, and the full-move number stays 1 because
		// black is to move.
		assertEquals("3rk3/4r3/8/8/8/8/4NK2/8 b - - 1 1", ce.getFEN());
	}

	@Test
	public void checkMateStalemateAndDrawsEndTheGame() {
		ChessEngine ce = new ChessEngine();
		for (String m : new String[] {"f3", "e5", "g4", "Qh4"})
			assertTrue(m, ce.parseNotation(m));
		assertEquals("Qh4#", ce.returnNotation());
		// Game-over codes as asserted: the high byte is 1 or 2 for the mating side and 3 for a
		// draw. The low byte is 1 for mate, 2 stalemate, 3 insufficient material and 4 fifty
		// moves. Black mating gives 2<<8|1 = 0x201.
		assertEquals((2 << 8) | 1, ce.getGameOver());

		// the same back-rank check is only check while a rook can block it
		ce = engine("6k1/5ppp/8/8/8/8/3r4/R5K1 w - - 0 1");
		assertEquals(1, ce.makeMove(sq("a1"), sq("a8")));
		assertEquals("Ra8+", ce.returnNotation());
		assertEquals(0, ce.getGameOver());
		ce = engine("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
		ce.makeMove(sq("a1"), sq("a8"));
		assertEquals((1 << 8) | 1, ce.getGameOver());

		assertEquals("stalemate", 0x302, engine("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").getGameOver());
		assertEquals("bare kings", 0x303, engine("4k3/8/8/8/8/8/8/4K3 w - - 0 1").getGameOver());
		// c1 and g1 are both dark squares, so material is insufficient; with f1 the bishops differ
		// and play goes on.
		assertEquals("bishops on dark squares", 0x303, engine("4k3/8/8/8/8/8/8/2B1K1b1 w - - 0 1").getGameOver());
		assertEquals("bishops of both colours", 0, engine("4k3/8/8/8/8/8/8/2B1Kb2 w - - 0 1").getGameOver());

		ce = engine("4k3/8/8/8/8/8/4P3/4K1N1 w - - 99 80");
		ce.makeMove(sq("g1"), sq("f3"));
		assertEquals("fifty moves", 0x304, ce.getGameOver());
	}

	@Test
	public void castlingNeedsItsRightsAndSafeSquares() {
		ChessEngine ce = engine("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		assertEquals(1, ce.makeMove(sq("e1"), sq("g1")));
		assertEquals("O-O", ce.returnNotation());
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", ce.getFEN());
		assertEquals(1, ce.makeMove(sq("a8"), sq("a7")));
		// After the a8 rook moves, only black's kingside right is left, value 4; the FEN test
		// shows K as 1 and q as 8.
		assertEquals("a rook that left its corner drops that side only", 4, ce.getCastling());
		assertEquals(1, ce.makeMove(sq("a1"), sq("b1")));
		assertEquals(0, ce.makeMove(sq("e8"), sq("c8")));

		ce = engine("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1");
		assertEquals("through an attacked square", 0, ce.makeMove(sq("e1"), sq("g1")));
		assertEquals(1, ce.makeMove(sq("e1"), sq("c1")));
		assertEquals("O-O-O", ce.returnNotation());
		ce = engine("4k3/8/8/8/8/8/8/R3K2r w Q - 0 1");
		assertEquals("out of check", 0, ce.makeMove(sq("e1"), sq("c1")));
		ce = engine("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		ce.makeMove(sq("h1"), sq("h8"));
		// The capture on h8 removes black's kingside right, and white's own h-rook has left its
		// corner, so only Qq remain. The capture also resets the half-move clock.
		assertEquals("rook taken on its corner", "r3k2R/8/8/8/8/8/8/R3K3 b Qq - 0 1", ce.getFEN());
	}

	@Test
	public void enPassantOnlyRightAfterTheDoubleStep() {
		ChessEngine ce = new ChessEngine();
		ce.makeMove(sq("e2"), sq("e4"));
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", ce.getFEN());
		ce.makeMove(sq("a7"), sq("a6"));
		ce.makeMove(sq("e4"), sq("e5"));
		ce.makeMove(sq("d7"), sq("d5"));
		assertTrue(ce.getFEN().contains(" w KQkq d6 0 3"));
		assertEquals(1, ce.makeMove(sq("e5"), sq("d6")));
		assertEquals("exd6", ce.returnNotation());
		// 12 is the black pawn taken from d5, not from d6 where the capturing pawn lands.
		assertEquals("the passed pawn is removed", 0, ce.getPosition()[sq("d5")]);
		assertEquals(12, ce.getCaptured());

		ce = engine("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1");
		ce.makeMove(sq("e1"), sq("e2"));
		ce.makeMove(sq("e8"), sq("e7"));
		// One pair of other moves clears the d6 target.
		assertEquals("the right is gone one move later", 0, ce.makeMove(sq("e5"), sq("d6")));
	}

	@Test
	public void enPassantAnswersACheckAlsoRightAfterAFen() {
		ChessEngine ce = engine("8/8/3ppp2/3pkp2/3Pp3/2P3P1/8/K7 b - d3 0 1");
		// getCheckMate returns 1 for check and 2 for mate. The d3 target read from the FEN lets
		// black capture the checking d4 pawn.
		assertEquals("exd3 takes the checking pawn", 1, ce.getCheckMate());

		// atomic: exd3 e.p. blows up the queen that checks along the second rank
		ce = new ChessEngine();
		// Atomic rules are set before the FEN, so the position loads under them.
		ce.initGame(ChessEngine.ATOMIC);
		assertTrue(ce.setFEN("K7/8/8/8/3p4/6PP/1QP4k/6NN w - - 0 1"));
		// c2c4 uncovers the b2 queen's check along the second rank. d4 can take c3 en passant, and
		// the blast removes the queen, so the game is not over.
		assertEquals(1, ce.makeMove(sq("c2"), sq("c4")));
		assertEquals(0, ce.getGameOver());
		assertTrue(ce.setFEN("K7/8/8/8/2Pp4/6PP/1Q5k/6NN b - c3 0 1"));
		assertEquals(0, ce.getGameOver());
		assertTrue(ce.setFEN("K7/8/8/8/2Pp4/6PP/1Q5k/6NN b - - 0 1"));
		assertEquals("without the right it is mate", 2, ce.getCheckMate());
	}

	@Test
	public void atomicCaptureThatBaresTheKingIsRefusedAndTakenBack() {
		String fen = "k7/8/8/8/7b/8/4NN2/4K1nR w K - 0 1";
		ChessEngine ce = new ChessEngine();
		ce.initGame(ChessEngine.ATOMIC);
		assertTrue(ce.setFEN(fen));
		// The blast on g1 clears f2, which opens the h4 bishop's diagonal to e1; the move is
		// refused and the FEN comes back unchanged.
		assertEquals("the blast takes the knight shielding e1", 0, ce.makeMove(sq("e2"), sq("g1")));
		assertEquals(fen, ce.getFEN());
	}

	@Test
	public void promotionTakesTheChosenPiece() {
		ChessEngine ce = engine("8/P6k/8/8/8/8/8/K7 w - - 0 1");
		// 2 means a promotion was made; a queen stands on a8 until makePromotion picks another
		// piece.
		assertEquals("auto-queen until a choice is made", 2, ce.makeMove(sq("a7"), sq("a8")));
		assertEquals(2, ce.getPosition()[sq("a8")]);
		// Choice 4 gives knight code 5, and choice 2 below gives black rook 9: the code is the
		// choice plus one, plus 6 for black.
		ce.makePromotion(4);
		assertEquals(5, ce.getPosition()[sq("a8")]);
		assertEquals("a8=N", ce.returnNotation());

		ce = engine("8/8/8/8/8/7k/p7/6K1 b - - 0 1");
		assertEquals(2, ce.makeMove(sq("a2"), sq("a1"), 2));
		assertEquals("black rook", 9, ce.getPosition()[sq("a1")]);
		assertEquals("a1=R+", ce.returnNotation());

		ce = engine("8/P6k/8/8/8/8/8/K7 w - - 0 1");
		assertTrue(ce.parseNotation("a8=B"));
		assertEquals(4, ce.getPosition()[sq("a8")]);
	}

	@Test
	public void fenReadsAndWritesEveryField() {
		String fen = "r3k2r/pp1n1ppp/2p5/3pP3/1b6/2N2N2/PPP2PPP/R3K2R w Kq d6 4 11";
		ChessEngine ce = engine(fen);
		assertEquals(fen, ce.getFEN());
		assertTrue(ce.isWhiteMove());
		assertEquals(1 | 8, ce.getCastling());
		assertEquals(4, ce.getPassTarget());
		// Only three of the six FEN fields are given, so setFEN reports failure.
		assertFalse("too few fields", new ChessEngine().setFEN("8/8/8/8/8/8/8/8 w -"));
	}
}
