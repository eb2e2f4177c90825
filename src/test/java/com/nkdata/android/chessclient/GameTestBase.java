package com.nkdata.android.chessclient;

import static org.robolectric.Shadows.shadowOf;

import android.activities.PlayActivity;
import android.content.Intent;
import android.fragments.ChatFragment;
import android.fragments.SeeksFragment;

import b21client.ChatMessage;
import b21client.Client;
import b21client.PacketConsumer;

import java.lang.reflect.Method;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lobby plus what the game tests share: the PlayActivity the app starts, its chat, server packets. */
public abstract class GameTestBase extends LobbyTestBase
{
	private ActivityController<PlayActivity> play;

	/**
	 * Waits for the PlayActivity the app starts and builds it from that intent at once, so the
	 * board exists before the next move arrives.
	 */
	protected PlayActivity startedPlayActivity() throws Exception
	{
		Intent[] started = new Intent[1];
		waitFor("PlayActivity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		play = Robolectric.buildActivity(PlayActivity.class, started[0]).setup();
		return play.get();
	}

	/** Taps this player's open seek in the Seeks tab and builds the PlayActivity the app starts. */
	protected PlayActivity takeSeek(String nickname) throws Exception
	{
		int[] at = new int[1];
		waitFor("the seek of " + nickname, () -> {
			at[0] = -1;
			for (int i = 0; i < SeeksFragment.adapter.getCount(); i++)
				if (SeeksFragment.adapter.getItem(i).nickname.equals(nickname) && !SeeksFragment.adapter.getItem(i).disabled)
					at[0] = i;
			return at[0] >= 0;
		});
		SeeksFragment.seeks.performItemClick(null, at[0], 0);
		return startedPlayActivity();
	}

	/** Picks an item of the game options that the options button of the action bar opens. */
	protected static void option(int item)
	{
		PlayActivity.playActivity.findViewById(R.id.button_settings).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** The lobby's CLEAR_TOP start finishes the PlayActivity above it. */
	@After
	public void finishPlayActivity()
	{
		if (play != null)
			play.pause().stop().destroy();
	}

	/** How many system lines of the shared chat read exactly so. */
	protected static int systemLines(String text)
	{
		int n = 0;
		for (int i = 0; i < ChatFragment.adapter.getCount(); i++)
		{
			ChatMessage m = ChatFragment.adapter.getItem(i);
			if (m.messageType == 2 && m.message.equals(ChatMessage.convertToHtml(text)))
				n++;
		}
		return n;
	}

	/** A packet body as the server sends it, handed to the app's own packet reader. */
	protected static void feed(int id, byte[] body) throws Exception
	{
		Method m = PacketConsumer.class.getDeclaredMethod("processPacket", int.class, byte[].class);
		m.setAccessible(true);
		m.invoke(Client.packetConsumer, id, body);
		idle();
	}
}
