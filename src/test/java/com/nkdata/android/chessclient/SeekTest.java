/*
 * Drives the lobby's Seeks tab under Robolectric against the server from LobbyTestBase.
 * OtherClient connections stand in for other people: their seeks show up in the list, and they
 * receive the packets the app's own seek sends. The helpers find a row by nickname, click it
 * through the list view, read and close MainActivity's alert, and find dialog fragments by tag
 * once pending work has run. Some tests set Client.user fields and the connection state by hand
 * and build Reto objects without a server, because a seek's disabled flag is fixed when it is
 * constructed.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.adapters.SeeksAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.fragments.SeeksFragment;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import b21.io.A21InputStream;

import b21client.Client;
import b21client.Reto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** The Seeks tab, and creating and removing an own seek. */
public class SeekTest extends LobbyTestBase
{
	/**
	 * Scans the adapter from the top and returns the first position whose seek has this nickname,
	 * or -1 when none has; the waitFor conditions use -1 to mean "not listed".
	 */
	private static int row(String nickname)
	{
		for (int i = 0; i < SeeksFragment.adapter.getCount(); i++)
			if (SeeksFragment.adapter.getItem(i).nickname.equals(nickname))
				return i;
		return -1;
	}

	/**
	 * Checks first that the list still shows the adapter the test reads, so a position from
	 * row(...) names the same seek; the click passes a null view with the position as id, and
	 * idle() lets its effects finish before any assertion.
	 */
	private static void tap(int position)
	{
		assertSame(SeeksFragment.adapter, SeeksFragment.seeks.getAdapter());
		SeeksFragment.seeks.performItemClick(null, position, position);
		idle();
	}

	/** The text of the app's alert when it shows, then closes it. */
	static String alert()
	{
		// Returns null when no alert is showing, so an assertEquals against a message fails rather
		// than reading an old dialog; dismissing keeps the next call from seeing the same text.
		if (!MainActivity.alertDialog.isShowing())
			return null;
		String text = shadowOf(MainActivity.alertDialog).getMessage().toString();
		MainActivity.alertDialog.dismiss();
		return text;
	}

	private AlertDialog dialog(String tag)
	{
		// idle() runs first so a fragment just shown by a click is attached and can be found by
		// its tag; assertNotNull puts the tag in the failure message.
		idle();
		DialogFragment f = (DialogFragment)activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return (AlertDialog)f.getDialog();
	}

	/** Logs in through the login dialog as a user does. */
	private void login(String nickname, String password) throws Exception
	{
		activity.findViewById(R.id.button_login).performClick();
		idle();
		AlertDialog d = (AlertDialog)MainActivity.loginDialog.getDialog();
		((EditText)d.findViewById(R.id.nickname)).setText(nickname);
		((EditText)d.findViewById(R.id.password)).setText(password);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Also waits for the house seek to be listed, so callers can tap row("GuestCasa") straight
		// after logging in.
		waitFor(nickname + "'s login", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER
			&& row("GuestCasa") >= 0);
	}

	@Test
	public void seeksFollowTheServerAndTappingTheHouseSeekOpensTheGame() throws Exception
	{
		waitFor("the house seek", () -> row("GuestCasa") >= 0);
		// Elena logs in as a user on her own socket; try-with-resources closes it before the house
		// seek is tapped.
		try (OtherClient elena = new OtherClient(server.getPort(), "Elena", "elena123"))
		{
			elena.seek(3, 0);
			waitFor("Elena's seek", () -> row("Elena") >= 0);
			// A user's seek is shorter, but disabled for a guest: grey and after the enabled ones.
			int user = row("Elena"), house = row("GuestCasa");
			// Disabled seeks sort after every enabled one whatever their time, so Elena's seek
			// takes the last index.
			assertEquals(SeeksFragment.adapter.getCount() - 1, user);
			assertTrue(house < user);
			View grey = SeeksFragment.adapter.getView(user, null, SeeksFragment.seeks);
			View black = SeeksFragment.adapter.getView(house, null, SeeksFragment.seeks);
			assertEquals(Color.GRAY, ((TextView)grey.findViewById(R.id.NICKNAME_CELL)).getCurrentTextColor());
			assertEquals(Color.BLACK, ((TextView)black.findViewById(R.id.NICKNAME_CELL)).getCurrentTextColor());
			// Tapping a disabled seek starts no game; it only shows an alert with the reason.
			tap(user);
			assertEquals(activity.getString(R.string.seek_message_3), alert());

			// An empty packet 32 from Elena removes her seek, and the list drops it once the
			// server passes that on.
			elena.send(elena.packet(32));
			waitFor("Elena's seek removed", () -> row("Elena") < 0);
		}

		tap(row("GuestCasa"));
		// Active status 1 means a game has started; the lobby's launch of PlayActivity is read
		// from the intents recorded on the activity's shadow.
		waitFor("the game", () -> Client.getActiveStatus() == 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void restrictedUserGetsRestrictionDialogForFreeGames() throws Exception
	{
		login("Dario", "dario123");
		// Shown once at login already.
		dialog("restriction").dismiss();
		idle();

		tap(row("GuestCasa"));
		assertTrue(dialog("restriction").isShowing());
		dialog("restriction").dismiss();

		// For this user, sending the seek form only brings up the restriction dialog: the form
		// stays open, seekSent stays false and the status stays 0.
		activity.findViewById(R.id.button_seek).performClick();
		AlertDialog seek = dialog("dialog_seek");
		seek.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog("restriction").isShowing());
		assertTrue(seek.isShowing());
		assertFalse(MainActivity.seekSent);
		assertEquals(0, Client.getActiveStatus());
	}

	@Test
	public void guestSeekShowsInTheListUntilRemoved() throws Exception
	{
		// A guest's form has no clubis field, so findViewById returns null, and the minutes start
		// at 5.
		activity.findViewById(R.id.button_seek).performClick();
		AlertDialog d = dialog("dialog_seek");
		assertEquals(null, d.findViewById(R.id.clubis_num));
		EditText min = (EditText)d.findViewById(R.id.edit_min);
		assertEquals("5", min.getText().toString());
		min.setText("3");
		((EditText)d.findViewById(R.id.edit_sec)).setText("2");
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Once the seek is sent, the seek button hides and the remove button shows until the seek
		// is removed.
		assertFalse(d.isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.button_seek).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_remove).getVisibility());

		String me = Client.user.nickname;
		waitFor("the own seek", () -> row(me) >= 0 && row("GuestCasa") >= 0);
		Reto mine = SeeksFragment.adapter.getItem(row(me));
		assertEquals(3, mine.min);
		assertEquals(2, mine.sec);
		// Both enabled: the shorter one first.
		assertTrue(row(me) < row("GuestCasa"));
		// The sent minutes and seconds are stored in the app's private preferences, and the next
		// form starts from those values.
		SharedPreferences prefs = activity.getSharedPreferences("com.buho21.app", Activity.MODE_PRIVATE);
		assertEquals(3, prefs.getInt("com.buho21.app.seekMin", 0));
		assertEquals(2, prefs.getInt("com.buho21.app.seekSec", 0));

		activity.findViewById(R.id.button_remove).performClick();
		waitFor("the own seek removed", () -> row(me) < 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_seek).getVisibility());
	}

	@Test
	public void userSeekFormChecksClubisAndRanksThenGoesToOthers() throws Exception
	{
		login("Clara", "clara123");
		// An empty nickname logs the other client in as a guest, and it only watches the packets
		// that reach it.
		try (OtherClient other = new OtherClient(server.getPort(), "", ""))
		{
			activity.findViewById(R.id.button_seek).performClick();
			AlertDialog d = dialog("dialog_seek");
			EditText clubis = (EditText)d.findViewById(R.id.clubis_num);
			clubis.setText("100");
			// Appending a digit to "100" is refused, so the field keeps "100".
			clubis.append("1");
			assertEquals("100", clubis.getText().toString());

			// A stake of 300 opens the clubis dialog, whose message contains 200; a stake of 2
			// then passes that check but gets the seek_error_2 alert.
			clubis.setText("300");
			d.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertTrue(dialog("clubis_dialog").isShowing());
			assertTrue(shadowOf(dialog("clubis_dialog")).getMessage().toString().contains("200"));
			dialog("clubis_dialog").dismiss();
			clubis.setText("2");
			d.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertEquals(activity.getString(R.string.seek_error_2), alert());

			d.findViewById(R.id.button_ranks).performClick();
			AlertDialog ranks = dialog("ranks_dialog");
			int[] ids = { R.id.rank_newbie, R.id.rank_beginner, R.id.rank_club, R.id.rank_advanced, R.id.rank_expert,
				R.id.rank_master, R.id.rank_professional, R.id.rank_star };
			for (int id : ids)
				((CheckBox)ranks.findViewById(id)).setChecked(false);
			// With all eight ranks unchecked, the ranks dialog alerts seek_error_1 and stays open;
			// it closes once Club and Expert are checked again.
			ranks.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertEquals(activity.getString(R.string.seek_error_1), alert());
			assertTrue(ranks.isShowing());
			((CheckBox)ranks.findViewById(R.id.rank_club)).setChecked(true);
			((CheckBox)ranks.findViewById(R.id.rank_expert)).setChecked(true);
			ranks.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertFalse(ranks.isShowing());

			clubis.setText("0");
			((CheckBox)d.findViewById(R.id.rated)).setChecked(false);
			((Spinner)d.findViewById(R.id.gametype)).setSelection(1);
			((EditText)d.findViewById(R.id.edit_min)).setText("3");
			d.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertFalse(d.isShowing());

			// The other client gets the seek with the rank mask Club 4 + Expert 16.
			int[] seen;
			// Reads packet 31s until one is Clara's, since other seeks such as the house's can
			// come first; seen[10] is 1 only for Clara's nickname.
			do
			{
				A21InputStream p = other.next(31);
				// rating, 0, qdp, min, sec, 0, invited, game type, colour; clubis; nickname; ranks
				seen = new int[] { p.readUnsignedShort(), p.read(), p.read(), p.read(), p.read(), p.read(), p.read(),
					p.read(), p.read(), p.readUnsignedShort(), "Clara".equals(p.readShortUTF()) ? 1 : 0, p.read() };
			}
			while (seen[10] == 0);
			// Minutes 3; game type 2 although the spinner sits at position 1, matching the Reto
			// and the saved preference below; clubis 0; and a rank mask of 20, which is 4 plus 16.
			assertEquals(3, seen[3]);
			assertEquals(2, seen[7]);
			assertEquals(0, seen[9]);
			assertEquals(20, seen[11]);
			waitFor("the own seek", () -> row("Clara") >= 0);
			Reto mine = SeeksFragment.adapter.getItem(row("Clara"));
			assertEquals(2, mine.gameType);
			assertFalse(mine.withRating);

			SharedPreferences prefs = activity.getSharedPreferences("com.buho21.app", Activity.MODE_PRIVATE);
			assertEquals(2, prefs.getInt("com.buho21.app.seekGameType", 0));
			assertFalse(prefs.getBoolean("com.buho21.app.seekRated", true));
			assertFalse(prefs.getBoolean("com.buho21.app.seekRankNewbie", true));
			assertTrue(prefs.getBoolean("com.buho21.app.seekRankExpert", false));

			activity.findViewById(R.id.button_remove).performClick();
			// Removing the seek sends the other clients a packet 45 that carries the nickname.
			assertEquals("Clara", other.next(45).readShortUTF());
			waitFor("the own seek removed", () -> row("Clara") < 0);

			// The next form starts from the saved values; once the connection is gone it only alerts.
			activity.findViewById(R.id.button_seek).performClick();
			d = dialog("dialog_seek");
			assertEquals("3", ((EditText)d.findViewById(R.id.edit_min)).getText().toString());
			assertEquals(1, ((Spinner)d.findViewById(R.id.gametype)).getSelectedItemPosition());
			// Once the connection is dropped, sending the form only shows alert_1 and keeps the
			// form open.
			Client.connection.disconnect();
			waitFor("the lost connection", () -> MainActivity.connectionState == MainActivity.ConnectionState.NOT_CONNECTED);
			d.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertEquals(activity.getString(R.string.alert_1), alert());
			assertTrue(d.isShowing());
		}
	}

	@Test
	public void comparatorPutsEnabledFirstThenMinutesSecondsRating()
	{
		// Sorted result d, c, b, a, e: e comes last because it is disabled, even at 1 minute;
		// among the enabled seeks fewer minutes come first (d at 3+0); at equal time the lower
		// rating comes first (c 1200 before b 1800, both 3+10).
		Reto a = reto(false, 5, 0, 1500), b = reto(false, 3, 10, 1800), c = reto(false, 3, 10, 1200),
			d = reto(false, 3, 0, 2000), e = reto(true, 1, 0, 1000);
		List<Reto> list = new ArrayList<Reto>(Arrays.asList(e, a, b, c, d));
		list.sort(SeeksAdapter.seeksComparator);
		assertEquals(Arrays.asList(d, c, b, a, e), list);
	}

	@Test
	public void comparatorTiesSeeksOfEqualTimeAndRating()
	{
		Comparator<Reto> order = SeeksAdapter.seeksComparator;
		// Seeks that are equal in time and rating compare as 0 even though they are different
		// objects.
		assertEquals(0, order.compare(reto(false, 5, 0, 1500), reto(false, 5, 0, 1500)));
	}

	/**
	 * Builds each nickname from the minutes, seconds and rating so the seeks differ; only the
	 * fields the comparator reads are set.
	 */
	private static Reto reto(boolean disabled, int min, int sec, int rating)
	{
		Reto r = new Reto();
		r.nickname = "x" + min + sec + rating;
		r.disabled = disabled;
		r.min = min;
		r.sec = sec;
		r.rating = rating;
		return r;
	}

	@Test
	public void disabledSeeksTellTheirReasonWhenTapped() throws Exception
	{
		// As a user rated 1650 (rank 3, bit 4) with 25 clubis.
		MainActivity.connectionState = MainActivity.ConnectionState.CONNECTED_AS_USER;
		Client.user.rating = 1650;
		Client.user.clubis = 25;
		// 0xFF - 4 clears bit 4, this user's rank, so the seek is disabled; a mask of just 4
		// enables it, and a private seek is not disabled by its ranks.
		Reto otherRanks = seek("Bruno", 0xFF - 4, 0, false, false, false);
		assertTrue(otherRanks.disabled);
		assertFalse(seek("Bruno", 4, 0, false, false, false).disabled);
		assertFalse(seek("Bruno", 0xFF - 4, 0, true, false, false).disabled);
		// A stake equal to the balance of 25 is allowed, while Elena's 26 is above it and disables
		// her seek.
		assertFalse(seek("Bruno", 0xFF, 25, false, false, false).disabled);
		Reto vip = seek("Clara", 0xFF, 0, false, false, true);
		Reto rich = seek("Elena", 0xFF, 26, false, false, false);
		// The computer flag matters only while noComputers is built and later when it is tapped,
		// so it is reset straight away for the other seeks.
		Client.user.computer = true;
		Reto noComputers = seek("Robot", 0xFF, 0, false, true, false);
		Client.user.computer = false;

		// The messages follow the order of the disabled array; seek_message_4 shows the user's
		// balance, 25, and not the stake of 26.
		String[] expected = { activity.getString(R.string.seek_message_5), activity.getString(R.string.seek_message_2),
			activity.getString(R.string.seek_message_4).replace("{0}", "25") };
		Reto[] disabled = { otherRanks, vip, rich };
		for (int i = 0; i < disabled.length; i++)
		{
			assertTrue(disabled[i].disabled);
			// Each seek sits alone in the adapter so tap(0) reaches it.
			SeeksFragment.adapter.clear();
			SeeksFragment.adapter.add(disabled[i]);
			tap(0);
			assertEquals(expected[i], alert());
		}
		Client.user.computer = true;
		SeeksFragment.adapter.clear();
		SeeksFragment.adapter.add(noComputers);
		tap(0);
		assertEquals(activity.getString(R.string.seek_message_1), alert());
	}

	/**
	 * Changes only the nickname, rank mask, clubis and three flags, and passes the same values for
	 * every other constructor argument; disabled is worked out at construction from the current
	 * Client.user and connection state.
	 */
	private static Reto seek(String nickname, int ranks, int clubis, boolean isPrivate, boolean noComputers, boolean onlyVip)
	{
		return new Reto(nickname, 1500, 5, 0, 0, 0, clubis, false, true, ranks, true, isPrivate, noComputers, onlyVip, false);
	}
}
