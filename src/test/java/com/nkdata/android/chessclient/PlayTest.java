package com.nkdata.android.chessclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.fragments.PlayFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import b21.io.A21OutputStream;
import b21.util.Util;

import b21client.Client;
import b21client.GameManager;

import b21db.chessboard.ChessBoard2D;
import b21db.notaview.NotaView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Moves made by tapping the board, the result, the promotion choice, rating and clubis. */
public class PlayTest extends GameTestBase
{
	private long touchTime = 10000;

	/** Draws the board, which sizes its squares, as the screen would. */
	private static ChessBoard2D drawnBoard()
	{
		ChessBoard2D b = PlayFragment.chessBoard;
		b.draw(new Canvas(Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888)));
		return b;
	}

	/** A finger's tap on a square; taps are far apart, so none is a double tap. */
	private void tap(int sq)
	{
		ChessBoard2D b = PlayFragment.chessBoard;
		int size = Math.min(b.getWidth(), b.getHeight()) / 8;
		int x = ChessBoard2D.flip ? 7 - sq % 8 : sq % 8, y = ChessBoard2D.flip ? sq / 8 : 7 - sq / 8;
		float px = (b.getWidth() - 8 * size) / 2 + x * size + size / 2f, py = (b.getHeight() - 8 * size) / 2 + y * size + size / 2f;
		touchTime += 1000;
		b.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime, MotionEvent.ACTION_DOWN, px, py, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime + 50, MotionEvent.ACTION_UP, px, py, 0));
	}

	@Test
	public void tappedMovesGoToTheHouseAndItsAnswerLandsOnTheBoard() throws Exception
	{
		PlayActivity play = takeSeek("GuestCasa");
		assertEquals("5/0 " + play.getString(R.string.game_type_1), play.getActionBar().getTabAt(0).getText().toString());
		ChessBoard2D board = drawnBoard();
		boolean white = !ChessBoard2D.flip;
		if (!white)
			waitFor("the house's first move", () -> NotaView.nodes.size() == 3 && board.toSquare != -1);

		// The king's pawn: three squares on is refused, two squares on is played.
		int from = white ? 12 : 52, illegal = white ? 36 : 28, legal = white ? 28 : 36;
		int[] before = ChessBoard2D.position.clone();
		tap(from);
		tap(illegal);
		assertArrayEquals(before, ChessBoard2D.position);
		assertEquals(from, board.selectedSquare);
		tap(legal);
		assertEquals(0, ChessBoard2D.position[from]);
		assertEquals(white ? 6 : 12, ChessBoard2D.position[legal]);
		assertEquals(white ? 3 : 4, NotaView.nodes.size());

		// The house gets the move from the server and answers after a second.
		waitFor("the house's answer on the board", () -> NotaView.nodes.size() == (white ? 4 : 5)
			&& board.fromSquare != from && ChessBoard2D.isMyMove());
	}

	@Test
	public void ratedGameEndsInMateWithOneResultThenTheRatingUpdate() throws Exception
	{
		activity.findViewById(R.id.button_login).performClick();
		idle();
		AlertDialog login = (AlertDialog)MainActivity.loginDialog.getDialog();
		((EditText)login.findViewById(R.id.nickname)).setText("Bruno");
		((EditText)login.findViewById(R.id.password)).setText("bruno123");
		login.getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor("Bruno's login", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER);
		int rating = Client.user.rating;

		try (OtherClient elena = new OtherClient(server.getPort(), "Elena", "elena123"))
		{
			// Elena seeks a rated 5+0 game as black.
			A21OutputStream seek = elena.packet(31);
			seek.write(new byte[] {0, 5, 0, 0, 0, 0, 2, 0, 0, (byte)0xFF, 3});
			elena.send(seek);
			takeSeek("Elena");
			drawnBoard();

			// 1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6 4.Qxf7#, Bruno tapping, Elena answering on her connection.
			int[] his = {12, 28, 5, 26, 3, 39, 39, 53}, hers = {52, 36, 57, 42, 62, 45};
			for (int i = 0; i < 4; i++)
			{
				tap(his[2 * i]);
				tap(his[2 * i + 1]);
				elena.next(51);
				if (i == 3)
					break;
				A21OutputStream move = elena.packet(51);
				move.write(new byte[] {(byte)hers[2 * i], (byte)hers[2 * i + 1], 0});
				move.writeInt(300);
				elena.send(move);
				waitFor("Elena's move", ChessBoard2D::isMyMove);
			}
			assertTrue(shadowOf(Client.soundPool).wasResourcePlayed(R.raw.jaquemate));
		}
		String result = Util.getResult(14);
		String newRating = Util.getString(R.string.game_message_22) + " " + rating + " ---> ";
		waitFor("the rating update", () -> systemLines(newRating + Client.user.rating) == 1);
		assertEquals(2, Client.getActiveStatus());
		assertEquals(1, systemLines(result));
		assertEquals(result, shadowOf(PlayActivity.alertDialog).getMessage().toString());
		assertTrue(Client.user.rating > rating);
		assertEquals("Bruno [" + Client.user.rating + "]", PlayFragment.whiteInfo.getText().toString());

		// Packet 97 as the server sends it after a game for clubis: the new balance.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new A21OutputStream(bos).writeShort(12);
		feed(97, bos.toByteArray());
		assertEquals(1, systemLines(Util.getString(R.string.clubis_message_1).replace("{0}", "12")));
		assertEquals(12, Client.user.clubis);

		// After the game back leads to the lobby.
		PlayActivity.playActivity.onBackPressed();
		assertEquals(0, Client.getActiveStatus());
	}

	@Test
	public void withAutoQueenOffThePromotionDialogPicksThePiece() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("options_queen", false).commit();
		// Packet 42 as the server starts a game from a set position: the user is white, a pawn on a7.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		A21OutputStream os = new A21OutputStream(bos);
		os.write(new byte[] {5, 0, 1, 0});
		os.writeShortUTF("GuestCasa");
		// Ratings and best ratings (2 bytes each), photos, places, gifts and back ranks (empty), six zero bytes.
		os.write(new byte[8 + 12 + 6]);
		os.writeShortUTF("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
		feed(42, bos.toByteArray());
		startedPlayActivity();
		drawnBoard();

		tap(48);
		tap(56);
		AlertDialog promote = (AlertDialog)ChessBoard2D.promoteDialog;
		assertTrue(promote.isShowing());
		assertEquals(6, ChessBoard2D.position[48]);
		shadowOf(promote).clickOnItem(3);
		assertEquals(5, ChessBoard2D.position[56]);
		assertEquals("N3k3/8/8/8/8/8/8/4K3 b - - 0 1", GameManager.gc.getFEN());
	}
}
