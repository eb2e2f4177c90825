/*
 * Checks watching a game from start to finish. The Games tab lists a game between GuestAlfa and
 * GuestBeta. A second client views the same game so the tap can come just after a move.
 * PlayActivity must then show both players, the board, new moves and running clocks, step through
 * the moves with its navigation buttons, and return to the lobby on Back.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.fragments.GamesFragment;
import android.fragments.PlayFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import b21.io.A21OutputStream;

import b21client.Client;
import b21client.GameManager;

import b21db.chessboard.ChessBoard2D;
import b21db.engine.ChessEngine;
import b21db.notaview.NotaView;

import java.util.Arrays;

import org.junit.Test;

/** The Games tab lists the games; tapping one watches it in PlayActivity. */
public class WatchTest extends GameTestBase
{
	@Test
	public void gamesTabListsTheHouseGameAndTappingItWatchesItMoveByMove() throws Exception
	{
		// Selecting the tab asks the server for the list.
		activity.getActionBar().setSelectedNavigationItem(2);
		// The list comes from the server, so the test waits for a first row rather than reading at
		// once.
		waitFor("the house game in the list", () -> GamesFragment.adapter.getCount() > 0);
		ListView list = (ListView)MainActivity.gamesFragment.getView().findViewById(R.id.list_games);
		// A fresh row view, built with no view to recycle, gives the first game's texts as the
		// adapter shows them.
		View row = GamesFragment.adapter.getView(0, null, list);
		String white = ((TextView)row.findViewById(R.id.WHITE_NICKNAME_CELL)).getText().toString();
		String black = ((TextView)row.findViewById(R.id.BLACK_NICKNAME_CELL)).getText().toString();
		// Which guest plays white is not fixed, so both orders are accepted; each cell is a
		// nickname followed by its rating in brackets.
		assertTrue(white + " - " + black, Arrays.asList("GuestAlfa [1000]GuestBeta [1000]", "GuestBeta [1000]GuestAlfa [1000]").contains(white + black));
		assertEquals("10/5", ((TextView)row.findViewById(R.id.TIME_CELL)).getText().toString());
		assertEquals(activity.getString(R.string.game_type_1), ((TextView)row.findViewById(R.id.GAMETYPE_CELL)).getText().toString());

		PlayActivity play;
		// A second client with an empty nickname and password views the same game, sending packet
		// 15 with both nicknames, only to learn when a move was played.
		try (OtherClient watcher = new OtherClient(server.getPort(), "", ""))
		{
			A21OutputStream view = watcher.packet(15);
			view.writeShortUTF(GamesFragment.adapter.getItem(0).white);
			view.writeShortUTF(GamesFragment.adapter.getItem(0).black);
			watcher.send(view);
			// Right after a move the next is two seconds away, so none comes while the board is built.
			watcher.next(51);
			// The tap comes right after that move, and the helper returns the PlayActivity that
			// was started.
			list.performItemClick(row, 0, 0);
			play = startedPlayActivity();
		}
		// Active status is 3 while watching and goes back to 0 after Back.
		assertEquals(3, Client.getActiveStatus());
		// The first tab's title joins the time control and the game type name.
		assertEquals("10/5 " + activity.getString(R.string.game_type_1), play.getActionBar().getTabAt(0).getText().toString());
		assertEquals(white, PlayFragment.whiteInfo.getText().toString());
		assertEquals(black, PlayFragment.blackInfo.getText().toString());

		// The board shows the game so far, then each new move as it comes.
		assertTrue(NotaView.nodes.size() > 2);
		// The drawn position must equal the one the game controller holds.
		assertArrayEquals(GameManager.gc.getPosition(), ChessBoard2D.position);
		// The node count is taken first so the wait needs a move beyond those already shown;
		// toSquare stays -1 until a move is marked on the board.
		int seen = NotaView.nodes.size();
		waitFor("a new move on the board", () -> NotaView.nodes.size() > seen && PlayFragment.chessBoard.toSquare != -1
			&& Arrays.equals(ChessBoard2D.position, GameManager.gc.getPosition()));

		// Both clock texts are kept as one string, so a change to either one ends the wait.
		String clocks = PlayFragment.whiteClock.getText() + " " + PlayFragment.blackClock.getText();
		waitFor("the clocks to run", () -> !clocks.equals(PlayFragment.whiteClock.getText() + " " + PlayFragment.blackClock.getText()));

		// Stepping through the moves; nothing else runs on the main thread meanwhile.
		int[] last = ChessBoard2D.position.clone();
		// The standard starting FEN is parsed into a 64-square array, to compare with the board
		// after the start and prev buttons.
		int[] start = new int[64];
		ChessEngine.parsePosition(ChessEngine.INIT_FEN, start);
		// After start, one step forward must differ from the start position and one step back
		// restore it; end must bring back the copy of the last position taken before stepping.
		play.findViewById(R.id.button_start).performClick();
		assertArrayEquals(start, ChessBoard2D.position);
		play.findViewById(R.id.button_next).performClick();
		assertFalse(Arrays.equals(start, ChessBoard2D.position));
		play.findViewById(R.id.button_prev).performClick();
		assertArrayEquals(start, ChessBoard2D.position);
		play.findViewById(R.id.button_end).performClick();
		assertArrayEquals(last, ChessBoard2D.position);

		// Back leaves the game for the lobby.
		play.onBackPressed();
		// Back sets the active status to 0, stops the game and starts MainActivity, which
		// Robolectric records as the next started activity.
		assertEquals(0, Client.getActiveStatus());
		assertFalse(GameManager.gc.isGameStarted());
		assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
	}
}
