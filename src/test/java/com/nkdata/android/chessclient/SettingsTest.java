/*
 * Checks that the board options reached from the game's options are written to the default
 * preferences and taken over by ChessBoard2D's static flags. A game with the house is opened,
 * SettingsActivity is built from the intent the game started, its first four list items are
 * tapped, and the board is redrawn to count the text it draws. The @After method clears the
 * preferences and loads them into the board again, because the flags are static and would
 * otherwise carry over into later tests.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.PlayActivity;
import android.activities.SettingsActivity;
import android.content.SharedPreferences;
import android.fragments.PlayFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.ListView;

import b21client.Client;

import b21db.chessboard.ChessBoard2D;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The board options opened from the game options are saved and applied to the board. */
public class SettingsTest extends GameTestBase
{
	/** How many glyphs the board draws: two a piece, and one a coordinate label. */
	private static int textsDrawn()
	{
		// Counts text draw calls on the canvas's shadow: 64 for the 32 pieces of the start
		// position, and 80 once the 16 coordinate labels are on.
		ChessBoard2D board = PlayFragment.chessBoard;
		Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
		board.draw(canvas);
		return shadowOf(canvas).getTextHistoryCount();
	}

	@Test
	public void theFourOptionsAreSavedAndTheBoardFollowsThem() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		PlayActivity play = takeSeek("GuestCasa");
		assertEquals(64, textsDrawn());

		option(3);
		// The settings screen is built from the intent the game activity started, and setup()
		// brings it up to resumed.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
			shadowOf(play).getNextStartedActivity()).setup();
		ListView list = settings.get().getListView();
		// Each tap toggles one option; from the defaults this turns coordinates on and auto-queen,
		// last move and sound off, as the assertions below check.
		for (int i = 0; i < 4; i++)
			list.performItemClick(list.getChildAt(i), i, i);
		// Back to the game.
		settings.pause().stop().destroy();

		assertTrue(prefs.getBoolean("options_coord", false));
		assertFalse(prefs.getBoolean("options_queen", true) || prefs.getBoolean("options_move", true)
			|| prefs.getBoolean("options_sound", true));
		assertTrue(ChessBoard2D.drawSquareLabels);
		assertFalse(ChessBoard2D.autoQueen || ChessBoard2D.showLastMove || ChessBoard2D.sound);
		assertEquals(64 + 16, textsDrawn());

		// The king's pawn two squares on; the house's answer now comes without a sound.
		waitFor("the app's move", ChessBoard2D::isMyMove);
		// The squares are mirrored when the board is flipped for black: 52 to 36 instead of 12 to
		// 28.
		PlayFragment.chessBoard.makeMove(ChessBoard2D.flip ? 52 : 12, ChessBoard2D.flip ? 36 : 28, 0);
		assertFalse(ChessBoard2D.isMyMove());
		// Sounds are cleared after the user's own move, so only the house's answer is checked for
		// silence.
		shadowOf(Client.soundPool).clearPlayed();
		waitFor("the house's answer", ChessBoard2D::isMyMove);
		for (int sound : new int[] {R.raw.move, R.raw.capture, R.raw.castling, R.raw.jaque})
			assertFalse(shadowOf(Client.soundPool).wasResourcePlayed(sound));
	}

	@After
	public void defaultOptions()
	{
		// Clearing the preferences alone would leave the static flags set; updatePreferences()
		// loads the defaults into them again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		ChessBoard2D.updatePreferences();
	}
}
