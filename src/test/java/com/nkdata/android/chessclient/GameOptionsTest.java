/*
 * Plays games in PlayActivity against the house seek or against Bruno on a second connection,
 * driving the options menu through option and answering tagged dialogs. Results are read from
 * PlayActivity's shared alert, which alerted dismisses after each read so the next check starts
 * clean. The wait test moves the main looper's clock with idleFor and opens and closes OtherClient
 * sockets to drop and bring back Bruno. closeBruno closes any connection still open after each
 * test.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.fragments.PlayFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import b21.io.A21OutputStream;
import b21.util.Util;

import b21client.Client;
import b21client.GameManager;

import b21db.chessboard.ChessBoard2D;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;

/**
 * The game options (draw, resign, rematch), the answers to the opponent's offers,
 * and the wait for an opponent who lost the connection. The opponent is the house player or a
 * second connection logged in as Bruno.
 */
public class GameOptionsTest extends GameTestBase
{
	private OtherClient bruno;

	@After
	public void closeBruno()
	{
		// Tests that never log Bruno in leave the field null.
		if (bruno != null)
			bruno.close();
	}

	/** The message of the shared alert of PlayActivity, which is closed; null when none shows. */
	private static String alerted()
	{
		// The message is read through the dialog's shadow before dismiss.
		String message = PlayActivity.alertDialog.isShowing() ? shadowOf(PlayActivity.alertDialog).getMessage().toString() : null;
		PlayActivity.alertDialog.dismiss();
		return message;
	}

	/** Presses a button of the dialog the app shows under this tag. */
	private static void answer(String tag, int button) throws Exception
	{
		// The tag is the only handle on the DialogFragment, and the fragment only appears once the
		// looper has run the click.
		waitFor(tag, () -> PlayActivity.playActivity.getFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment f = (DialogFragment)PlayActivity.playActivity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog)f.getDialog()).getButton(button).performClick();
		// Running the looper lets the button's result reach the app before the caller checks it.
		idle();
	}

	/** Logs the app in as Ana and Bruno on a second connection; Bruno's seek leaves white to Ana, who takes it. */
	private void anaTakesBrunosSeek() throws Exception
	{
		activity.findViewById(R.id.button_login).performClick();
		idle();
		AlertDialog login = (AlertDialog)MainActivity.loginDialog.getDialog();
		((EditText)login.findViewById(R.id.nickname)).setText("Ana");
		((EditText)login.findViewById(R.id.password)).setText("ana123");
		login.getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor("Ana's login", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER);
		bruno = new OtherClient(server.getPort(), "Bruno", "bruno123");
		A21OutputStream seek = bruno.packet(31);
		seek.write(new byte[] {0, 5, 0, 0, 0, 0, 2, 0, 0, (byte)0xFF, 1});
		bruno.send(seek);
		takeSeek("Bruno");
	}

	@Test
	public void drawOffersCountToThreeAndTheHouseAcceptsOnYourMove() throws Exception
	{
		takeSeek("GuestCasa");
		// Offers are made on the app's own turn, which the test name ties to the house accepting.
		waitFor("the app's move", ChessBoard2D::isMyMove);
		// A cancelled offer counts too.
		for (int i = 0; i < 2; i++)
		{
			// Item 0 of the options opens dialog_draw.
			option(0);
			answer("dialog_draw", Dialog.BUTTON_NEGATIVE);
		}
		option(0);
		answer("dialog_draw", Dialog.BUTTON_POSITIVE);
		// The two cancelled offers plus this accepted one make the drawCounter of 3 checked below.
		waitFor("the agreed draw", () -> Client.getActiveStatus() == 2 && PlayActivity.alertDialog.isShowing());
		assertEquals(Util.getResult(9), alerted());

		option(0);
		// With the game over and three offers used, item 0 only shows game_message_20 and opens no
		// dialog.
		assertEquals(Util.getString(R.string.game_message_20), alerted());
		assertEquals(3, GameManager.drawCounter);
		assertNull(PlayActivity.playActivity.getFragmentManager().findFragmentByTag("dialog_draw"));
	}

	@Test
	public void resignThenRematchTheHouseWithTheColoursSwapped() throws Exception
	{
		PlayActivity play = takeSeek("GuestCasa");
		boolean white = GameManager.game.color;
		// Back during a game shows game_message_18 instead of leaving. So does item 2 before the
		// game ends, and no activity starts.
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Util.getString(R.string.game_message_18), alerted());
		option(2);
		assertEquals(Util.getString(R.string.game_message_18), alerted());
		assertNull(shadowOf(play).getNextStartedActivity());

		// Item 1 opens dialog_resign, and the status is already 2 when the click returns.
		option(1);
		answer("dialog_resign", Dialog.BUTTON_POSITIVE);
		assertEquals(2, Client.getActiveStatus());
		waitFor("the result", () -> PlayActivity.alertDialog.isShowing());
		// The result code follows the colour the app had: 5 when white, 6 otherwise.
		assertEquals(Util.getResult(white ? 5 : 6), alerted());
		// Resigning again after the end only shows game_message_21.
		option(1);
		assertEquals(Util.getString(R.string.game_message_21), alerted());

		option(2);
		answer("dialog_rematch", Dialog.BUTTON_POSITIVE);
		waitFor("the rematch", () -> Client.getActiveStatus() == 1);
		// The rematch swaps the colours, and the board's flip flag takes the old colour value.
		assertEquals(!white, GameManager.game.color);
		assertEquals(white, ChessBoard2D.flip);
	}

	@Test
	public void theOpponentsDrawAndRematchOffersAreAnswered() throws Exception
	{
		anaTakesBrunosSeek();
		// After this move the draw option shows game_message_20 and leaves the counter at 0.
		PlayFragment.chessBoard.makeMove(12, 28, 0);
		option(0);
		assertEquals(Util.getString(R.string.game_message_20), alerted());
		assertEquals(0, GameManager.drawCounter);
		// Expects packet 51 on Bruno's connection before his offers start.
		bruno.next(51);

		bruno.send(bruno.packet(53));
		// Each packet 53 from Bruno opens dialog_accept_draw; declining reaches Bruno as packet
		// 20.
		answer("dialog_accept_draw", Dialog.BUTTON_NEGATIVE);
		bruno.next(20);
		bruno.send(bruno.packet(53));
		answer("dialog_accept_draw", Dialog.BUTTON_POSITIVE);
		// Accepting sends Bruno packet 50 whose first byte is 9, the same code the house test
		// passes to Util.getResult for the agreed draw.
		assertEquals(9, bruno.next(50).readUnsignedByte());
		waitFor("the agreed draw", () -> Client.getActiveStatus() == 2);

		bruno.send(bruno.packet(56));
		answer("dialog_accept_rematch", Dialog.BUTTON_POSITIVE);
		waitFor("the rematch", () -> Client.getActiveStatus() == 1);
		// Ana had white in the first game, so after the swap her colour flag is false.
		assertFalse(GameManager.game.color);
	}

	@Test
	public void awayOpponentsClockCountsDownStopsOnReturnAndLosesAtZero() throws Exception
	{
		anaTakesBrunosSeek();
		bruno.close();
		// Closing Bruno's socket brings status 4, the state this test waits on as Bruno gone.
		waitFor("Bruno gone", () -> Client.getActiveStatus() == 4);
		assertEquals(Util.getString(R.string.game_message_23), alerted());
		// DisconnectTimer runs on the main looper's clock; Bruno's clock shows the wait, red on even seconds.
		TextView clock = PlayFragment.blackClock;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After five seconds the wait shows 2:54; 54 is even, so the background is red.
		assertEquals("2:54", clock.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable)clock.getBackground()).getColor());

		bruno = new OtherClient(server.getPort(), "Bruno", "bruno123");
		waitFor("Bruno back", () -> Client.getActiveStatus() == 1);
		// The return line fills {0} and {1} with 2 and 54, the time left when Bruno came back.
		assertEquals(1, systemLines(Util.getString(R.string.game_message_25).replace("{0}", "2").replace("{1}", "54")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// 174000 ms is 2 min 54 s. Three more seconds leave it unchanged, so the countdown stopped
		// on return and the red cleared.
		assertEquals(174000, GameManager.timeToWait);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)clock.getBackground()).getColor());

		bruno.close();
		waitFor("Bruno gone again", () -> Client.getActiveStatus() == 4);
		// The alert of the second drop is dismissed unread.
		alerted();
		// Moving the clock one second past the remaining wait lets the timer reach zero, and the
		// app claims the win as result 11.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameManager.timeToWait + 1000));
		waitFor("the win claimed", () -> Client.getActiveStatus() == 2 && PlayActivity.alertDialog.isShowing());
		assertEquals(Util.getResult(11), alerted());
	}
}
