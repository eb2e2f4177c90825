/*
 * Checks how GameTimer parses a minutes-plus-increment control, and how NotaView uses the shared
 * timer during play. Seat records each TIME event sent to it. Ticks arrive through the main
 * looper, so each wait is followed by draining it.
 */
package b21db.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.app.Activity;
import android.os.Looper;

import b21client.GameManager;

import b21db.engine.Game;
import b21db.notaview.NotaView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game clock: its time control, the increment and the clock that runs for the side to move.
 * Robolectric, because the shared tick thread hands every tick to MainActivity's UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTimerTest {

	static class Seat implements MoveInputSource {
		final List<GameEvent> times = new ArrayList<GameEvent>();

		public void setGameController(GameController gc) {
		}

		public int requestPromotion() {
			return 0;
		}

		public void processGameEvent(GameEvent e) {
			if (e.getID() == GameEvent.TIME)
				times.add(e);
		}
	}

	private NotaView nv;
	/**
	 * Captured when the test instance is built, before a test replaces the static controller.
	 */
	private final GameController oldGc = GameManager.gc;

	@Before
	public void setUp() {
		MainActivity.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		GameManager.gc = oldGc;
		if (nv != null)
			nv.destroy();
	}

	@Test
	public void timeControlIsSecondsPlusIncrement() {
		GameTimer t = new GameTimer();
		// 300 seconds gives min 5 and 300000 ms per side; 3 is the increment.
		t.initTimer("300+3", true);
		assertEquals(5, t.min);
		assertEquals(3, t.sec);
		assertEquals(300000, t.getWhiteTime());
		assertEquals(300000, t.getBlackTime());
		// There is no plus sign, so the control stays 300+3.
		t.initTimer("5 min", true);
		assertEquals("a malformed control keeps the last one", "300+3", t.getTimeControl());
		t.makeMove(false);
		assertEquals("no increment before the clock starts", 300000, t.getWhiteTime());
	}

	@Test
	public void clockOfTheSideToMoveRunsAndTheMoverGetsTheIncrement() throws Exception {
		nv = new NotaView();
		GameManager.gc = nv;
		Seat white = new Seat();
		Seat black = new Seat();
		Game game = new Game();
		game.setTag("TimeControl", "60+2");
		nv.connectPlayers(white, black);
		nv.setMode(1);
		nv.initGame(game);
		nv.startGame();

		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		long w = NotaView.timer.getWhiteTime();
		// At least 800 ms must have come off the 60000 ms clock; 50000 is a generous floor for
		// slow runs.
		assertTrue("white's clock ran: " + w, w <= 59200 && w > 50000);
		assertEquals(60000, NotaView.timer.getBlackTime());
		long shown = white.times.get(white.times.size() - 1).whiteTime;
		// The tick was read no later than w, so it shows at least as much time.
		assertTrue("a tick event showed it: " + shown, shown < 60000 && shown >= w);

		nv.addMove(white, 12, 28, 0);
		// The 2-second increment lands on white's time as it stood: w + 2000.
		assertEquals(w + 2000, NotaView.timer.getWhiteTime());
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		// 1.2 s later white's time has not moved, so only black's clock runs.
		assertEquals("white's clock stopped", w + 2000, NotaView.timer.getWhiteTime());
		long b = NotaView.timer.getBlackTime();
		assertTrue("black's clock ran: " + b, b <= 59200 && b > 50000);
	}
}
