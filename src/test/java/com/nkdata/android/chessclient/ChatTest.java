/*
 * Runs the lobby's chat against the server and a second client from LobbyTestBase. say types and
 * sends a line, last finds the newest matching row, and render draws a row so its spans can be
 * checked. Tests cover a line's round trip, private-line styling, the 50-row cap, and links turned
 * into anchors. They also cover the alert or VIP dialog that system notices bring up, including
 * after the activity is recreated.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContextWrapper;
import android.fragments.ChatFragment;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.HtmlTextView;
import android.widget.EditText;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import b21client.ChatMessage;
import b21client.Client;

import org.junit.Test;

/** The chat tab sends and receives, draws each row and raises the system notices. */
public class ChatTest extends LobbyTestBase
{
	/** Types a line and presses send. */
	private void say(String text)
	{
		((EditText)activity.findViewById(R.id.chatET)).setText(text);
		activity.findViewById(R.id.button_send).performClick();
	}

	private static int last(String nickname, String text)
	{
		// Searches from the newest row, so a repeated text finds its latest copy.
		for (int i = ChatFragment.adapter.getCount() - 1; i >= 0; i--)
		{
			ChatMessage m = ChatFragment.adapter.getItem(i);
			if (m.nickname.equals(nickname) && m.message.contains(text))
				return i;
		}
		return -1;
	}

	private static Spanned render(int position)
	{
		HtmlTextView row = (HtmlTextView)ChatFragment.adapter.getView(position, null, null).findViewById(R.id.MESSAGE_CELL);
		return (Spanned)row.getText();
	}

	@Test
	public void sentLineReachesOthersAndComesBackAsABoldNicknameRow() throws Exception
	{
		String me = Client.user.nickname;
		try (OtherClient other = new OtherClient(server.getPort(), "", ""))
		{
			say("hello lobby");
			assertEquals("", ((EditText)activity.findViewById(R.id.chatET)).getText().toString());
			// The other client sees packet 24 as a zero byte, then the sender's nickname, then the
			// text.
			A21InputStream p = other.next(24);
			assertEquals(0, p.readUnsignedByte());
			assertEquals(me, p.readUTF());
			assertEquals("hello lobby", p.readUTF());
		}
		waitFor("the line back", () -> last(me, "hello lobby") >= 0);
		Spanned row = render(last(me, "hello lobby"));
		assertEquals(me + ": hello lobby", row.toString());
		// Only the nickname, from 0 to its length, is bold.
		StyleSpan bold = row.getSpans(0, row.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals(0, row.getSpanStart(bold));
		assertEquals(me.length(), row.getSpanEnd(bold));

		// A private line (type 5) gets the label and its colour.
		say("/p " + me + " just us");
		waitFor("the private line", () -> last(me, "just us") >= 0);
		row = render(last(me, "just us"));
		assertEquals(activity.getString(R.string.chat_private) + " " + me + ": just us", row.toString());
		assertEquals(0xFF005A00, row.getSpans(0, row.length(), ForegroundColorSpan.class)[0].getForegroundColor());

		// No more than 50 rows are kept.
		for (int i = 0; i < 55; i++)
			say("line " + i);
		waitFor("the last line", () -> last(me, "line 54") >= 0);
		// The two earlier lines plus 55 new ones exceed 50, so the oldest rows, including the
		// first line, are dropped.
		assertEquals(50, ChatFragment.adapter.getCount());
		assertEquals(-1, last(me, "hello lobby"));
	}

	@Test
	public void linkThatEndsTheLineBecomesAnAnchor() throws Exception
	{
		try (OtherClient other = new OtherClient(server.getPort(), "", ""))
		{
			A21OutputStream line = other.packet(24);
			line.write(0);
			// A trailing :href=label|target: part becomes an anchor, with the underscore in the
			// label turned into a space.
			line.writeUTF("our club :href=Our_club|http://club.example:");
			other.send(line);
		}
		int[] at = new int[1];
		// Keeps the latest matching index for the assertion below.
		waitFor("the line with the link", () -> {
			at[0] = -1;
			for (int i = 0; i < ChatFragment.adapter.getCount(); i++)
				if (ChatFragment.adapter.getItem(i).message.startsWith("our club"))
					at[0] = i;
			return at[0] >= 0;
		});
		assertEquals("our club  <a href=\"http://club.example\">Our club</a>", ChatFragment.adapter.getItem(at[0]).message);
	}

	@Test
	public void systemNoticesRaiseTheAlertOrTheVipDialog() throws Exception
	{
		// A closed tournament: the notice starts with "The tournament".
		say("/jugar Winter Cup");
		waitFor("the alert", () -> MainActivity.alertDialog.isShowing());
		// SeekTest.alert supplies the text of the shown alert.
		assertEquals("The tournament Winter Cup takes no more players.", SeekTest.alert());

		// The lobby made anew (a rotation, or the return from a game) shows the alert over itself.
		activity.recreate();
		idle();
		// recreate builds a new activity, which MainActivity.mainActivity now holds.
		activity = (MainActivity)MainActivity.mainActivity;
		say("/jugar Winter Cup");
		waitFor("the alert again", () -> MainActivity.alertDialog.isShowing());
		// The alert must belong to the new activity, not the destroyed one.
		assertSame(activity, ((ContextWrapper)MainActivity.alertDialog.getContext()).getBaseContext());
		SeekTest.alert();

		say("/jugar Rapid Sunday");
		// A VIP-only tournament brings up the dialog fragment tagged vip_dialog instead of the
		// alert.
		waitFor("the VIP dialog", () -> activity.getFragmentManager().findFragmentByTag("vip_dialog") != null);
		DialogFragment vip = (DialogFragment)activity.getFragmentManager().findFragmentByTag("vip_dialog");
		assertTrue(vip.getDialog().isShowing());
		assertEquals("Only vips can play the tournament Rapid Sunday.",
			shadowOf((AlertDialog)vip.getDialog()).getMessage().toString());
	}
}
