/*
 * Resolves a chessclient link through the package manager to check that the manifest routes it to
 * ChatActivity. It then builds that activity so it sends the watch request, and checks the game
 * the app opens.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.activities.ChatActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import b21client.Client;
import b21client.GameManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A follow link opens ChatActivity, which asks to watch that player's game. */
public class FollowTest extends GameTestBase
{
	@Test
	public void followLinkWatchesThePlayersGame() throws Exception
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("chessclient://sigue_GuestAlfa"));
		ResolveInfo handler = activity.getPackageManager().resolveActivity(link, 0);
		assertEquals(ChatActivity.class.getName(), handler.activityInfo.name);
		Robolectric.buildActivity(ChatActivity.class, link).setup();

		startedPlayActivity();
		// Status 3 is the one the app reaches once it watches the game here.
		assertEquals(3, Client.getActiveStatus());
		String players = GameManager.game.player1.nickname + " " + GameManager.game.player2.nickname;
		// The two players may come in either order, so both orders are accepted.
		assertTrue(players, players.equals("GuestAlfa GuestBeta") || players.equals("GuestBeta GuestAlfa"));
	}
}
