/*
 * Drives NotaView as the game controller with two recording seats. play connects the seats and
 * starts a game; tests then feed moves through addMove and read results from tags and events.
 * Other tests load PGN into the view and check export, node lists received from another view,
 * collapsing and truncating. setUp installs a fresh view as GameManager.gc, and tearDown restores
 * the old controller and destroys the view.
 */
package b21db.notaview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.activities.MainActivity;
import android.app.Activity;

import b21client.GameManager;

import b21db.engine.Game;
import b21db.engine.PgnParser;
import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.MoveInputSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game controller's own rules: repetition, flag fall, and PGN written back from its nodes.
 * Robolectric, because the shared game clock ticks through MainActivity's UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class NotaViewTest {

	static class Seat implements MoveInputSource {
		final List<GameEvent> events = new ArrayList<GameEvent>();

		public void setGameController(GameController gc) {
		}

		public int requestPromotion() {
			return 0;
		}

		public void processGameEvent(GameEvent e) {
			events.add(e);
		}
	}

	private NotaView nv;
	/**
	 * Saved at construction because GameManager.gc is static.
	 */
	private final GameController oldGc = GameManager.gc;
	private final Seat white = new Seat();
	private final Seat black = new Seat();

	@Before
	public void setUp() {
		MainActivity.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
		nv = new NotaView();
		GameManager.gc = nv;
	}

	@After
	public void tearDown() {
		GameManager.gc = oldGc;
		nv.destroy();
	}

	private void play(Game game) {
		nv.connectPlayers(white, black);
		nv.setMode(1);
		nv.initGame(game);
		nv.startGame();
	}

	private static int sq(String s) {
		return (s.charAt(1) - '1') * 8 + (s.charAt(0) - 'a');
	}

	/** Index of the first move node written as notation. */
	private int at(String notation) {
		// Looks at nodes 1 to getNodesNum()-2 and returns -1 when none matches, which the truncate
		// test checks.
		for (int i = 1; i < nv.getNodesNum() - 1; i++)
			if (nv.getNodeAt(i) instanceof MoveNode && ((MoveNode) nv.getNodeAt(i)).getNotation().equals(notation))
				return i;
		return -1;
	}

	/**
	 * Clears every node first so exactly one is selected.
	 */
	private void select(int i) {
		for (int j = 0; j < nv.getNodesNum(); j++)
			nv.getNodeAt(j).setSelected(false);
		nv.getNodeAt(i).setSelected(true);
	}

	@Test
	public void thirdRepetitionDrawsTheGame() {
		play(new Game());
		// The knights go out and back twice, so the start position stands again after plies 4 and
		// 8; with the start itself, that is the third time.
		String[] plies = {"g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1", "f6g8"};
		for (int i = 0; i < plies.length; i++) {
			// Asserted before every ply, so the draw may only come with the eighth.
			assertTrue("still playing before ply " + (i + 1), nv.isGameStarted());
			String p = plies[i];
			assertTrue(p, nv.addMove(i % 2 == 0 ? white : black, sq(p.substring(0, 2)), sq(p.substring(2)), 0) != null);
		}
		assertFalse(nv.isGameStarted());
		assertEquals("1/2-1/2", nv.getGameTag("Result"));
		GameEvent stop = white.events.get(white.events.size() - 1);
		assertEquals(GameEvent.GAME_STOPPED, stop.getID());
		assertEquals(3, stop.result);
		assertEquals(5, stop.forceResult);
	}

	@Test
	public void gameDataLoadedDuringPlayCountsItsLastPositionOnce() {
		play(new Game());
		// Loads a game with 1. Nf3 while play is running; black then continues from it.
		nv.newGameData(null, PgnParser.parsePgn("[Result \"*\"]\n\n1. Nf3 *\n").getGameData());
		// These plies bring back the position after 1. Nf3 once more. The game must go on, so the
		// loaded position counts only once.
		String[] plies = {"g8f6", "f3g1", "f6g8", "g1f3"};
		for (int i = 0; i < plies.length; i++) {
			String p = plies[i];
			assertTrue(p, nv.addMove(i % 2 == 0 ? black : white, sq(p.substring(0, 2)), sq(p.substring(2)), 0) != null);
		}
		assertTrue("Nf3 stood twice only", nv.isGameStarted());
	}

	@Test
	public void moveEventsCarryThePlyAndThePromotionOnce() {
		Game game = new Game();
		game.setTag("FEN", "4k3/P7/8/8/8/8/7P/4K3 w - - 0 1");
		game.setTag("SetUp", "1");
		play(game);
		assertTrue(nv.addMove(white, sq("a7"), sq("a8"), 4) != null);
		GameEvent move = white.events.get(white.events.size() - 1);
		assertEquals(GameEvent.MOVE, move.getID());
		// Choice 4 gives a knight, sent without the = sign; moveNum counts plies, 1 here and then
		// 2.
		assertEquals("a8N", move.move);
		assertEquals(1, move.moveNum);
		assertEquals("a8N", ((MoveNode) nv.getNodeAt(1)).getLocaleNotation());
		assertTrue(nv.addMove(black, sq("e8"), sq("e7"), 0) != null);
		assertEquals(2, white.events.get(white.events.size() - 1).moveNum);
	}

	private static Game rookAgainstBareKing() {
		Game game = new Game();
		game.setTag("FEN", "4k3/8/8/8/8/8/8/R3K3 w - - 0 1");
		game.setTag("SetUp", "1");
		game.setTag("TimeControl", "60+0");
		return game;
	}

	@Test
	public void flagFallLosesUnlessTheOpponentHasABareKing() {
		play(rookAgainstBareKing());
		// The arguments are white's then black's remaining ms, as the TIME event below shows.
		// stopGame then ends the game on white's empty clock, and against a lone king the result
		// is a draw.
		nv.correctTime(0, 30000);
		nv.stopGame(4, 0, 0);
		assertEquals("white's flag against a bare king", "1/2-1/2", nv.getGameTag("Result"));
		GameEvent last = white.events.get(white.events.size() - 1);
		assertEquals(GameEvent.TIME, last.getID());
		assertEquals(0, last.whiteTime);
		assertEquals(30000, last.blackTime);

		// Same position with black's clock empty: white still has a rook, so white wins.
		play(rookAgainstBareKing());
		nv.correctTime(30000, 0);
		nv.stopGame(4, 0, 0);
		assertEquals("black's flag against a rook", "1-0", nv.getGameTag("Result"));
	}

	@Test
	public void pgnReadIntoTheViewIsExportedBack() {
		String pgn = "[Event \"Club\"]\n[White \"anna\"]\n[Black \"ben\"]\n[Result \"1-0\"]\n\n"
				+ "1. e4 e5 2. Nf3 {develops} (2. f4 exf4) 2... Nc6 3. Bb5! a6 4. Bxc6 dxc6 1-0\n";
		nv.newGame(pgn);
		String out = nv.exportPgn();
		assertTrue(out, out.contains("[White \"anna\"]"));
		assertTrue(out, out.contains("1. e4 e5 2. Nf3 {develops} ( 2. f4 exf4 ) 2...Nc6 3. Bb5 $1 a6 4. Bxc6 dxc6"));
		// The view's game holds the same packed bytes as parsing the text directly.
		assertArrayEquals(PgnParser.parsePgn(pgn).getGameData(), nv.getGame().getGameData());
	}

	@Test
	public void aNodeListSentByAnotherViewIsKept() {
		NotaView other = new NotaView();
		other.newGame();
		nv.newGame("[Result \"*\"]\n\n1. e4 e5 2. Nf3 *\n");
		// nodes is static, so it is the list nv just filled, and that list is what other receives.
		other.performMute(new MutableEvent(MutableEvent.NEW_DATA, NotaView.nodes));
		assertTrue(other.exportPgn(), other.exportPgn().contains("1. e4 e5 2. Nf3 *"));
	}

	@Test
	public void uncollapsingAMoveShowsEachVariationAfterIt() {
		nv.newGame("[Result \"*\"]\n\n1. e4 e5 (1... c5) (1... e6) 2. Nf3 (2. f4) Nc6 *\n");
		nv.collapseAll();
		select(at("e5"));
		// Uncollapsing at e5 opens both black alternatives to it, but not f4, which branches from
		// Nf3.
		nv.uncollapseLine();
		assertFalse(nv.getNodeAt(at("c5")).isCollapsed());
		assertFalse(nv.getNodeAt(at("e6")).isCollapsed());
		assertTrue(nv.getNodeAt(at("f4")).isCollapsed());
	}

	@Test
	public void truncatingAVariationBeforeTheSelectionSelectsItsLastMove() {
		nv.newGame("[Result \"*\"]\n\n1. e4 e5 (1... c5 2. Nc3 d6) 2. Nf3 *\n");
		select(at("d6"));
		// Removes Nc3 and what follows it in its variation, taking the selected d6 with it, so the
		// selection falls back to c5.
		nv.truncateFrom(at("Nc3"));
		assertEquals(-1, at("d6"));
		assertEquals(at("c5"), nv.getSelectedNum());
	}
}
