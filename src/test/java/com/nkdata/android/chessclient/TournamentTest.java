/*
 * Drives the app's Tournaments tab through Robolectric. The helpers find a tournament's row in the
 * shared adapter, tap it and pick a choice, wait for and dismiss alerts, and catch the pairing
 * dialog by its fragment tag. The first test joins, leaves and rejoins a tournament as the
 * signed-in user. It then checks the list colours and the round's games, accepts the pairing and
 * lands in a tournament game. The second test sees a VIP tournament refused to the first session,
 * logs in as Elena and follows two rounds with a second client, Clara, up to the final result
 * alert.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.adapters.TournamentsAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.fragments.TournamentsFragment;
import android.graphics.Color;
import android.widget.TextView;

import b21.io.A21OutputStream;

import b21client.Client;
import b21client.Tournament;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Tournaments tab, joining and leaving, the pairing dialog, the tournament game and the
 * result alerts, against the stand-in's knockout tournaments.
 */
public class TournamentTest extends GameTestBase
{
	/** A new start with a saved login, as the app reads it back. */
	private void startAs(String nickname, String password) throws Exception
	{
		// The connection and app state are cleared before the preferences are written and the
		// activity relaunched, so the next login comes from the saved nickname and password; the
		// old activity only serves to reach the preferences.
		closeConnection();
		resetApp();
		activity.getSharedPreferences("com.buho21.app", Activity.MODE_PRIVATE).edit()
			.putString("com.buho21.app.nickname", nickname).putString("com.buho21.app.password", password).commit();
		// launch() replaces the activity field, so later helpers such as pairing() look up
		// fragments in the new activity; the wait holds until the connection state says connected
		// as a user.
		activity = launch();
		waitFor("the login of " + nickname, () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER);
		activity.getActionBar().setSelectedNavigationItem(3);
	}

	private static Tournament row(String name)
	{
		// A linear search by name over whatever the adapter holds now; it gives null when no item
		// has that name, which the waits below read as "not listed yet".
		for (int i = 0; i < TournamentsFragment.adapter.getCount(); i++)
			if (name.equals(TournamentsFragment.adapter.getItem(i).name))
				return TournamentsFragment.adapter.getItem(i);
		return null;
	}

	private static int colour(String name)
	{
		int pos = TournamentsFragment.adapter.getPosition(row(name));
		// The row view is built fresh with no view to recycle, so it shows the colour the adapter
		// gives that tournament whether or not the row is on screen.
		TextView cell = (TextView)TournamentsFragment.adapter.getView(pos, null, TournamentsFragment.tournaments)
			.findViewById(R.id.TOURNAMENT_CELL);
		return cell.getCurrentTextColor();
	}

	/** Taps the tournament's row and picks an item of the choice it offers. */
	private static void tap(String name, int item) throws Exception
	{
		// tipo is checked as well as the row, because the same adapter lists the round's games
		// when tipo is 1, as the first test shows.
		waitFor(name + " in the list", () -> TournamentsFragment.tipo == 0 && row(name) != null);
		int pos = TournamentsFragment.adapter.getPosition(row(name));
		// The position is passed as both position and id. The tap opens a choice dialog, and the
		// given item is then clicked: 0 to join or open, 1 to leave in these tests.
		TournamentsFragment.tournaments.performItemClick(null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void alerted(String text) throws Exception
	{
		// Dismissing the matched alert makes the next call wait for a newly shown dialog instead
		// of matching this one again.
		waitFor("the alert " + text, () -> MainActivity.alertDialog.isShowing()
			&& shadowOf(MainActivity.alertDialog).getMessage().toString().contains(text));
		MainActivity.alertDialog.dismiss();
	}

	/** Waits for the pairing dialog and checks the pairing it shows. */
	private AlertDialog pairing(String expected) throws Exception
	{
		// A one-element array carries the dialog out of the lambda, which can only read
		// effectively final locals.
		AlertDialog[] d = new AlertDialog[1];
		waitFor("the pairing dialog", () -> {
			DialogFragment f = (DialogFragment)activity.getFragmentManager().findFragmentByTag("tournament_dialog");
			d[0] = f == null ? null : (AlertDialog)f.getDialog();
			return d[0] != null && d[0].isShowing();
		});
		String message = shadowOf(d[0]).getMessage().toString();
		// startsWith rather than equals, since the message may go on after the pairing line; the
		// message itself is the failure text.
		assertTrue(message, message.startsWith(expected));
		return d[0];
	}

	@Test
	public void joinedGuestIsPairedAndReadyStartsTheTournamentGame() throws Exception
	{
		activity.getActionBar().setSelectedNavigationItem(3);
		waitFor("the tournament list", () -> row("Blitz Friday") != null && row("Winter Cup") != null);
		assertEquals("3/0", row("Blitz Friday").timeControl);
		assertEquals(TournamentsAdapter.greenColor, colour("Blitz Friday"));
		assertEquals(Color.BLACK, colour("Winter Cup"));

		// Join, leave and join again, each step having to show its own alert before the next tap.
		tap("Blitz Friday", 0);
		alerted("joined the tournament Blitz Friday");
		tap("Blitz Friday", 1);
		alerted("unsubscribed from the tournament Blitz Friday");
		tap("Blitz Friday", 0);
		alerted("joined the tournament Blitz Friday");
		// The player count is a string in the row item, so it is compared with "3".
		waitFor("three players", () -> row("Blitz Friday") != null && "3".equals(row("Blitz Friday").players));

		// The pairing starts with the signed-in user's nickname, then GuestGamma, then further
		// fields ending in the 3/0 time control the list showed.
		AlertDialog pairing = pairing(Client.user.nickname + " vs. GuestGamma 20:00 3/0");
		waitFor("the running colour", () -> row("Blitz Friday") != null && colour("Blitz Friday") == TournamentsAdapter.redColor);
		// Tapping item 0 of a running tournament switches the adapter to its games (tipo 1)
		// instead of joining.
		tap("Blitz Friday", 0);
		waitFor("the games of the round", () -> TournamentsFragment.tipo == 1 && TournamentsFragment.adapter.getCount() == 1);
		assertEquals(Client.user.nickname, TournamentsFragment.adapter.getItem(0).white);
		assertEquals("GuestGamma", TournamentsFragment.adapter.getItem(0).black);

		// Accepting the pairing starts PlayActivity, and the game record is then marked as a
		// tournament game with active status 1.
		pairing.getButton(Dialog.BUTTON_POSITIVE).performClick();
		startedPlayActivity();
		assertTrue(Client.gameManager.getGameRecord().tournament);
		assertEquals(1, Client.getActiveStatus());
	}

	@Test
	public void vipTournamentRefusesAGuestThenResultsOfTwoRoundsAlert() throws Exception
	{
		activity.getActionBar().setSelectedNavigationItem(3);
		// Joining Rapid Sunday from the session the test starts with shows the vip_dialog fragment
		// instead of the join alert.
		tap("Rapid Sunday", 0);
		waitFor("the VIP dialog", () -> activity.getFragmentManager().findFragmentByTag("vip_dialog") != null);

		startAs("Elena", "elena123");
		tap("Rapid Sunday", 0);
		alerted("joined the tournament Rapid Sunday");
		// try-with-resources closes Clara's client when the block ends, after her round is
		// decided.
		try (OtherClient clara = new OtherClient(server.getPort(), "Clara", "clara123"))
		{
			// Clara's client sends packet 24: a zero byte, then the command text naming Rapid
			// Sunday, after which the app shows the Clara vs. Elena pairing.
			A21OutputStream p = clara.packet(24);
			p.write(0);
			p.writeUTF("/jugar Rapid Sunday");
			clara.send(p);
			pairing("Clara vs. Elena");
			// Clara does not come: the round is Elena's.
			clara.next(110);
			// Clara sends packet 101 rather than playing, and the app then alerts with the
			// tournament_8 text.
			clara.send(clara.packet(101));
			alerted(activity.getString(R.string.tournament_8));
		}
		// The next round's pairing, not the one of the round before.
		pairing("Elena vs. GuestGamma").getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// Declining the second pairing brings the tournament_9 alert and clears
		// isTournamentWindow; the alert that GuestGamma won the tournament comes after.
		alerted(activity.getString(R.string.tournament_9));
		assertFalse(Client.isTournamentWindow);
		alerted("The tournament Rapid Sunday is over: GuestGamma wins.");
	}
}
