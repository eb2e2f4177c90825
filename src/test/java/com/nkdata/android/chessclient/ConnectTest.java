/*
 * Checks what a fresh guest connection leaves in MainActivity and the lobby lists, and how the app
 * walks through Client.ports when a port refuses. The tests read the app's static adapters and
 * fields while waitFor drains the main looper, because the network threads post their results
 * there.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.fragments.ChatFragment;
import android.fragments.SeeksFragment;
import android.view.View;
import android.widget.TextView;

import b21client.ChatMessage;
import b21client.Client;

import java.net.ServerSocket;

import org.junit.Test;

/** The app connects to the server, trying the next port when one fails, as a guest. */
public class ConnectTest extends LobbyTestBase
{
	@Test
	public void guestLobbyShowsNicknameHouseSeekAndServerTime() throws Exception
	{
		TextView info = (TextView)activity.findViewById(R.id.info);
		assertTrue(info.getText().toString().startsWith("Guest"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button_logout).getVisibility());

		// The house seek's position in the list is not fixed, so every row is scanned, and a
		// disabled row does not count.
		waitFor("the house seek", () -> {
			for (int i = 0; i < SeeksFragment.adapter.getCount(); i++)
				if (SeeksFragment.adapter.getItem(i).nickname.equals("GuestCasa") && !SeeksFragment.adapter.getItem(i).disabled)
					return true;
			return false;
		});
		String serverTime = activity.getString(R.string.server_time);
		waitFor("the server time in chat", () -> {
			for (int i = 0; i < ChatFragment.adapter.getCount(); i++)
			{
				ChatMessage m = ChatFragment.adapter.getItem(i);
				// Only type 2 messages count. The text is matched by prefix, since only the start
				// of the line is the server_time resource.
				if (m.messageType == 2 && m.message.startsWith(serverTime))
					return true;
			}
			return false;
		});
	}

	@Test
	public void failedPortMovesOnToTheNextAndNoneAnsweringAlerts() throws Exception
	{
		int[] ports = Client.ports;
		int closed;
		// Binding port 0 lets the system pick a free port. Closing the socket straight away leaves
		// a port number with nothing listening.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		try
		{
			// A port with nothing listening, then the server's own port.
			Client.ports = new int[] { closed, server.getPort() };
			closeConnection();
			resetApp();
			activity = launch();
			waitFor("guest login on the second port", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_GUEST);
			// portIdx 1 shows the closed first entry was given up and the second entry carried the
			// guest login.
			assertEquals(1, MainActivity.portIdx);

			Client.ports = new int[] { closed, closed };
			closeConnection();
			resetApp();
			activity = launch();
			waitFor("the connection alert", () -> MainActivity.alertDialog.isShowing());
			// With both entries closed there is no port left to try, so the lobby's shared alert
			// shows login_error_3.
			assertEquals(activity.getString(R.string.login_error_3), shadowOf(MainActivity.alertDialog).getMessage().toString());
		}
		finally
		{
			// Client.ports is static, so it is put back even when an assertion fails; otherwise
			// later tests would connect to a closed port.
			Client.ports = ports;
		}
	}
}
