/*
 * Drives the login and logout dialogs of MainActivity and checks the lobby buttons, the info line,
 * the stats lines in chat and the saved preferences. A second start is played through
 * closeConnection, resetApp and a new launch, so the app reads the preferences again with static
 * state as in a new process. Refusals are checked on the message view of whichever dialog is open.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.activities.MainActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.fragments.ChatFragment;
import android.fragments.EventsFragment;
import android.fragments.GamesFragment;
import android.fragments.SeeksFragment;
import android.fragments.TournamentsFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import b21client.ChatMessage;
import b21client.Client;

import org.junit.Test;

/** Log in as a registered user through the login dialog, and log out. */
public class LoginTest extends LobbyTestBase
{
	/** Taps Login, fills the dialog as a user does and presses its button. */
	private AlertDialog login(String nickname, String password, boolean remember)
	{
		// The click only posts the dialog; idle lets MainActivity create loginDialog before it is
		// read.
		activity.findViewById(R.id.button_login).performClick();
		idle();
		AlertDialog d = (AlertDialog)MainActivity.loginDialog.getDialog();
		assertTrue(d.isShowing());
		((CheckBox)d.findViewById(R.id.remember)).setChecked(remember);
		// press can run again on the same dialog, as the refusal test does, because a refused
		// login keeps the dialog open.
		press(d, nickname, password);
		return d;
	}

	private static void press(AlertDialog d, String nickname, String password)
	{
		((EditText)d.findViewById(R.id.nickname)).setText(nickname);
		((EditText)d.findViewById(R.id.password)).setText(password);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	private static String message(AlertDialog d)
	{
		// This is the standard message view of an AlertDialog, whose text the app replaces on each
		// refusal.
		return ((TextView)d.findViewById(android.R.id.message)).getText().toString();
	}

	private static boolean chatHas(String text)
	{
		for (int i = 0; i < ChatFragment.adapter.getCount(); i++)
		{
			ChatMessage m = ChatFragment.adapter.getItem(i);
			// Matches by containment, so a check can give just the label and the start of the
			// value.
			if (m.messageType == 2 && m.message.contains(text))
				return true;
		}
		return false;
	}

	@Test
	public void rememberedUserLogsInWithStatsAndAgainOnNextStart() throws Exception
	{
		// These file and key names are the ones the app writes when remember is checked.
		SharedPreferences prefs = activity.getSharedPreferences("com.buho21.app", Activity.MODE_PRIVATE);
		login("Ana", "ana123", true);
		// Waiting for the stats_1 line as well keeps the stats checks below from running before
		// those lines arrive.
		waitFor("Ana's login", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER
			&& chatHas(activity.getString(R.string.stats_1)));

		assertEquals(View.GONE, activity.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_logout).getVisibility());
		assertEquals("Ana", ((TextView)activity.findViewById(R.id.info)).getText().toString());
		// Each stat is the label, a colon and the value in a red font tag. The trailing < ends the
		// number, so 1650 cannot match a longer value.
		assertTrue(chatHas(activity.getString(R.string.stats_2) + ": <font color=\"#FF0000\">1650<"));
		assertTrue(chatHas(activity.getString(R.string.stats_9) + ": <font color=\"#FF0000\">42<"));
		assertTrue(chatHas(activity.getString(R.string.clubis) + ": <font color=\"#FF0000\">25<"));
		assertEquals("Ana", prefs.getString("com.buho21.app.nickname", ""));
		assertEquals("ana123", prefs.getString("com.buho21.app.password", ""));

		// A new start reads them back and logs in without the dialog.
		closeConnection();
		resetApp();
		activity = launch();
		View logout = activity.findViewById(R.id.button_logout);
		// No dialog is touched here; the saved nickname and password alone must bring up the
		// logout button.
		waitFor("login with the saved nickname", () -> logout.getVisibility() == View.VISIBLE);
		assertEquals("Ana", Client.user.nickname);
	}

	@Test
	public void refusedLoginsShowTheirMessageInTheOpenDialog() throws Exception
	{
		// An empty nickname while connected as a guest is refused at once.
		AlertDialog d = login("", "", false);
		assertEquals(activity.getString(R.string.login_error_2), message(d));

		String wrong = activity.getString(R.string.login_error_1);
		press(d, "Ana", "nope");
		// A wrong password and an unknown nickname both give the same login_error_1 text.
		waitFor("the wrong password message", () -> wrong.equals(message(d)));
		press(d, "Nobody", "nope");
		// Straight after pressing, before the server answers, the dialog shows login_connecting.
		assertEquals(activity.getString(R.string.login_connecting), message(d));
		waitFor("the unknown nickname message", () -> wrong.equals(message(d)));

		// Packet 8 carries the server's own text.
		press(d, "Bloqueado", "block123");
		// Packet 8's text is shown exactly as sent, not as a resource string.
		waitFor("the server's reason", () -> message(d).equals("Account blocked until the first of next month"));
		assertTrue(d.isShowing());
		// A refused login leaves the app a guest, with the login button still shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
	}

	@Test
	public void savedLoginRefusedAtStartShowsItsMessage() throws Exception
	{
		closeConnection();
		resetApp();
		activity.getSharedPreferences("com.buho21.app", Activity.MODE_PRIVATE).edit()
			.putString("com.buho21.app.nickname", "Ana").putString("com.buho21.app.password", "nope").commit();
		// commit writes the bad password at once, so the new MainActivity reads it during launch.
		activity = launch();
		waitFor("the refusal", () -> MainActivity.alertDialog.isShowing());
		// At start there is no login dialog, so the refusal goes to the lobby's shared alert.
		assertEquals(activity.getString(R.string.login_error_1), message(MainActivity.alertDialog));
	}

	@Test
	public void restrictedUserGetsTheRestrictionDialog() throws Exception
	{
		login("Dario", "dario123", false);
		// The restriction dialog shows while the logout button proves the login itself went
		// through.
		waitFor("the restriction dialog", () -> activity.getFragmentManager().findFragmentByTag("restriction") != null);
		assertTrue(((DialogFragment)activity.getFragmentManager().findFragmentByTag("restriction")).getDialog().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_logout).getVisibility());
	}

	@Test
	public void logoutEmptiesTheListsAndOpensTheLoginDialog() throws Exception
	{
		login("Bruno", "bruno123", false);
		View logout = activity.findViewById(R.id.button_logout);
		waitFor("Bruno's login", () -> logout.getVisibility() == View.VISIBLE);
		// Each tab asks for its list.
		for (int tab = 2; tab <= 4; tab++)
			activity.getActionBar().setSelectedNavigationItem(tab);
		// All five adapters must be filled, so that the zero sum after logout shows each one was
		// emptied.
		waitFor("the lists", () -> SeeksFragment.adapter.getCount() > 0 && ChatFragment.adapter.getCount() > 0
			&& GamesFragment.adapter.getCount() > 0 && TournamentsFragment.adapter.getCount() > 0
			&& EventsFragment.adapter.getCount() > 0);

		logout.performClick();
		idle();
		AlertDialog ask = (AlertDialog)MainActivity.logoutDialog.getDialog();
		assertEquals(activity.getString(R.string.dialog_logout_message), message(ask));
		// Confirming runs the logout, and idle lets its posted work finish.
		ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();

		// Counts cannot be negative, so a sum of zero means every list is empty.
		assertEquals(0, SeeksFragment.adapter.getCount() + ChatFragment.adapter.getCount() + GamesFragment.adapter.getCount()
			+ TournamentsFragment.adapter.getCount() + EventsFragment.adapter.getCount());
		// Logout reopens the login dialog and sets the state back to NOT_CONNECTED.
		assertTrue(MainActivity.loginDialog.getDialog().isShowing());
		assertEquals(MainActivity.ConnectionState.NOT_CONNECTED, MainActivity.connectionState);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.GONE, logout.getVisibility());
	}
}
