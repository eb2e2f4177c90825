/*
 * Drives the Events tab of MainActivity and the EventActivity it starts, checking the event list,
 * the event games list, the board and the info and chat pages. Packets arrive either over the
 * server connection or through GameTestBase.feed, which hands a body straight to the app's packet
 * reader. That lets a removal, a table change and a takeover be staged at a known moment. Small
 * helpers look rows up by title and map table numbers onto list positions.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.EventActivity;
import android.activities.EventSettingsActivity;
import android.activities.MainActivity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.fragments.ChatFragment;
import android.fragments.EventGamesFragment;
import android.fragments.EventsFragment;
import android.fragments.InfoFragment;
import android.fragments.PlayFragment;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import b21.io.A21OutputStream;

import b21client.Client;
import b21client.EventGameRecord;
import b21client.EventManager;

import b21db.notaview.NotaView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Events tab and EventActivity with its games, boards, info page and chat. */
public class EventTest extends LobbyTestBase
{
	/**
	 * Linear search by event name. It returns -1 while the title is not listed yet, which the
	 * waitFor conditions test with >= 0.
	 */
	private int row(String title)
	{
		for (int i = 0; i < EventsFragment.adapter.getCount(); i++)
			if (title.equals(EventsFragment.adapter.getItem(i).name))
				return i;
		return -1;
	}

	private ListView list()
	{
		return (ListView)activity.findViewById(R.id.list_events);
	}

	private void tapEvent(String title)
	{
		// The row index is passed both as position and as id, and the clicked view is null.
		list().performItemClick(null, row(title), row(title));
	}

	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	private static NotaView board()
	{
		// PlayFragment.gc is the shared board view, and the event screens use it as a NotaView;
		// the cast throws if another kind of board is in place.
		return (NotaView)PlayFragment.gc;
	}

	private EventGameRecord game(int table)
	{
		// Tables are numbered from 1 while the adapter counts from 0, so table 3 is item 2.
		return EventGamesFragment.adapter.getItem(table - 1);
	}

	@Test
	public void openEventShowsGamesBoardsInfoLiveMovesAndChat() throws Exception
	{
		activity.getActionBar().setSelectedNavigationItem(4);
		waitFor("the event list", () -> row("Open City 2024, round 5") >= 0);
		// The type 1 class is not an event of this tab.
		assertEquals(2, EventsFragment.adapter.getCount());
		View cells = EventsFragment.adapter.getView(row("Open City 2024, round 5"), null, list());
		assertEquals("Open City 2024, round 5", text(cells, R.id.EVENT_TITLE_CELL));
		assertEquals("01/05/24 18:00", text(cells, R.id.EVENT_DATE_CELL));

		tapEvent("Open City 2024, round 5");
		// A one-element array lets the lambda keep the intent it found, because
		// getNextStartedActivity takes it off the queue.
		Intent[] started = new Intent[1];
		waitFor("the event screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(EventActivity.class.getName(), started[0].getComponent().getClassName());
		ActivityController<EventActivity> first = Robolectric.buildActivity(EventActivity.class, started[0]).setup();
		EventActivity event = first.get();
		// Four rows: three tables, plus the About row at position 3, as the checks below show.
		waitFor("the event games", () -> EventGamesFragment.adapter.getCount() == 4);
		ListView games = (ListView)event.findViewById(R.id.list_event_games);
		cells = EventGamesFragment.adapter.getView(1, null, games);
		assertEquals("Lopez", text(cells, R.id.WHITE_NICKNAME_CELL));
		assertEquals("0-1", text(cells, R.id.RESULT_CELL));
		assertEquals("1/2", game(3).result);
		assertEquals("About the event", text(EventGamesFragment.adapter.getView(3, null, games), R.id.WHITE_NICKNAME_CELL));
		// The first board is shown at once.
		assertTrue(board().exportPgn().contains("5. Nc3 a6"));
		// The results of the other tables are not written into the board shown.
		assertEquals("*", board().getGameTag("Result"));

		// Position 1 is table 2, and its result becomes the title of the board tab.
		games.performItemClick(null, 1, 1);
		idle();
		assertEquals("0-1", event.getActionBar().getTabAt(1).getText().toString());
		assertTrue(board().exportPgn(), board().exportPgn().contains("2. g4 Qh4#"));
		// Once a table is picked, its own result tag is set, unlike the "*" shown for the first
		// board.
		assertEquals("0-1", board().getGameTag("Result"));
		assertSame(PlayFragment.chessBoard, event.findViewById(R.id.chessboard));

		// Position 3 is the About row, which loads the event text as HTML into the info page
		// instead of a board.
		games.performItemClick(null, 3, 3);
		idle();
		assertEquals("Round 5 of the Open City.<br/>Games start at 18:00.",
			shadowOf(InfoFragment.infoView).getLastLoadDataWithBaseURL().data);

		// The live board moves on while another table is shown: its row turns blue.
		waitFor("a live move on the first board", () -> game(1).newMoves);
		// A table whose newMoves flag is set shows its row text in blue.
		assertEquals(Color.BLUE, ((TextView)EventGamesFragment.adapter.getView(0, null, games)
			.findViewById(R.id.WHITE_NICKNAME_CELL)).getCurrentTextColor());
		games.performItemClick(null, 0, 0);
		idle();
		// Showing the table clears its flag.
		assertFalse(game(1).newMoves);
		int shown = board().getNodesNum();
		assertTrue(board().exportPgn().contains("6. "));
		// The node count taken before the wait proves a new move reaches the board while it is on
		// screen.
		waitFor("the next live move on the shown board", () -> board().getNodesNum() > shown);

		// Table 3 is taken off while table 1 is shown, which goes on moving.
		GameTestBase.feed(83, new byte[] {3});
		// Packet 83 with body 3 took a table off, so the list drops from four rows to three.
		assertEquals(3, EventGamesFragment.adapter.getCount());
		int kept = board().getNodesNum();
		waitFor("a live move after table 3 went", () -> board().getNodesNum() > kept);

		// Packet 95 turns the table shown into type 3, which makes its board read-only.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream writes into bos, so bos.reset below lets the same writer build the next body.
		A21OutputStream os = new A21OutputStream(bos);
		os.write(1);
		for (String field : new String[] {"Perez", "Garcia", "", "es", "ar", "2410", "2385", "GM", "IM", "", ""})
			os.writeShortUTF(field);
		// Clocks and increment, the type, round and title, the text, game type and FEN.
		os.write(new byte[6]);
		os.write(3);
		os.writeShortUTF("5.1");
		os.writeShortUTF("");
		os.writeUTF("");
		os.write(0);
		os.writeShortUTF("");
		// feed runs the reader and then drains the looper, so the board can be checked straight
		// after.
		GameTestBase.feed(95, bos.toByteArray());
		assertFalse(board().isEditable());

		// The user takes hold of the table shown (packet 243): its board is kept, not built again.
		NotaView held = board();
		// Clears the packet 95 bytes so the packet 243 body starts empty.
		bos.reset();
		os.writeShortUTF("");
		os.write(1);
		os.writeShortUTF(Client.user.nickname);
		GameTestBase.feed(243, bos.toByteArray());
		// assertSame checks identity: the takeover must not swap in a new NotaView.
		assertSame(held, board());

		// Tab 2 of the event screen holds the chat field and send button used next.
		event.getActionBar().setSelectedNavigationItem(2);
		idle();
		((EditText)event.findViewById(R.id.chatET)).setText("hello event");
		event.findViewById(R.id.button_send).performClick();
		waitFor("the event chat line", () -> {
			for (int i = 0; i < ChatFragment.adapter.getCount(); i++)
				if (ChatFragment.adapter.getItem(i).message.contains("hello event"))
					return true;
			return false;
		});

		event.findViewById(R.id.button_settings).performClick();
		// Item 3 of the options dialog opens the event settings screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent settings = shadowOf(event).getNextStartedActivity();
		assertEquals(EventSettingsActivity.class.getName(), settings.getComponent().getClassName());
		EventSettingsActivity options = Robolectric.buildActivity(EventSettingsActivity.class, settings).setup().get();
		assertNotNull(options.findPreference("options_coord"));

		// Going back starts MainActivity and puts the active status back to 0.
		event.onBackPressed();
		Intent back = shadowOf(event).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(0, Client.getActiveStatus());
		// The lobby's CLEAR_TOP start finishes the event screen.
		event.finish();
		// Ending the first controller's life cycle before reopening leaves only the new
		// EventActivity alive for the adapter checks below.
		first.pause().stop().destroy();

		// Opened again, the list holds this opening's tables only, in step with the boards.
		tapEvent("Open City 2024, round 5");
		waitFor("the event screen again", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		event = Robolectric.buildActivity(EventActivity.class, started[0]).setup().get();
		// EventManager.eventGames is waited on first; the adapter must then hold the same four
		// rows.
		waitFor("the tables again", () -> EventManager.eventGames.size() == 4);
		assertEquals(4, EventGamesFragment.adapter.getCount());
		// Its lists belong to this screen, not to the closed one.
		assertSame(event, EventGamesFragment.adapter.getContext());
		assertSame(event, ChatFragment.adapter.getContext());
		((ListView)event.findViewById(R.id.list_event_games)).performItemClick(null, 1, 1);
		idle();
		assertEquals("0-1", event.getActionBar().getTabAt(1).getText().toString());
		assertTrue(board().exportPgn().contains("2. g4 Qh4#"));
	}

	@Test
	public void vipOnlyAndUnknownEventsAreRefused() throws Exception
	{
		// Tab 4 of the lobby is the Events tab.
		activity.getActionBar().setSelectedNavigationItem(4);
		waitFor("the event list", () -> row("Masters Final") >= 0);
		tapEvent("Masters Final");
		waitFor("the VIP dialog", () -> activity.getFragmentManager().findFragmentByTag("vip_dialog") != null);
		DialogFragment vip = (DialogFragment)activity.getFragmentManager().findFragmentByTag("vip_dialog");
		// A VIP-only event opens no EventActivity; the dialog shows the event_2 text instead.
		assertEquals(activity.getString(R.string.event_2), shadowOf((AlertDialog)vip.getDialog()).getMessage().toString());

		// An event that is gone from the server by the time it is asked for.
		Client.packetProducer.sendViewEvent("closed-event");
		waitFor("the refusal", () -> MainActivity.alertDialog.isShowing());
		assertEquals(activity.getString(R.string.event_1), shadowOf(MainActivity.alertDialog).getMessage().toString());
		// After the refusal the active status is 0, as it is after leaving an event.
		assertEquals(0, Client.getActiveStatus());
	}
}
