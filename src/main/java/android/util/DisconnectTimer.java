/*
 * Counts down the opponent's reconnect wait, taking 1000 ms off GameManager.timeToWait and
 * refreshing the play screen each second. When it runs out and the status moves from 4 to 1, it
 * claims the win and stops the game with a result that depends on the player's colour.
 */
package android.util;

import android.os.CountDownTimer;

import b21client.Client;
import b21client.GameManager;

public class DisconnectTimer extends CountDownTimer
{
	public DisconnectTimer(long timeToWait)
	{
		// The 1000 ms interval matches the 1000 ms taken off timeToWait in each onTick.
		super(timeToWait, 1000L);
	}
	
	@Override
	public void onFinish()
	{
		// setActiveStatus runs only when the status is 4, and the win is sent only if that change
		// succeeds.
		if(Client.getActiveStatus() == 4 && Client.setActiveStatus(1))
		{
			GameManager.playFragment.resetWaitTime();
			Client.packetProducer.sendWinGame();
			if(GameManager.game.color)
			{
				GameManager.gc.stopGame(3, 1, 0);
			}
			else
			{
				GameManager.gc.stopGame(3, 2, 0);
			}
		}
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		GameManager.timeToWait -= 1000L;
		GameManager.playFragment.setWaitTime(GameManager.isWhiteLostConnection, GameManager.timeToWait);
	}
}
