/*
 * Chess clock with a base of min minutes and an increment of sec seconds per move, clocks kept in
 * milliseconds. Every timer shares one static ticking thread; each tick runs subtract, which takes
 * the elapsed time from the side to move of each timer in the static map. A timer counts down only
 * while it is a key in that map. start adds it and stop removes it. Set the time control before
 * start, call makeMove after each move, and stop to finish.
 */
package b21db.game;

import b21.util.LogSystem;

import b21client.GameManager;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class GameTimer
{
	public int min;

	public int sec;

	private long whiteTime;

	private long blackTime;

	boolean whiteMove = true;

	private boolean started = false;

	/**
	 * Timers now counting down, used as a set with null values; weak keys let a timer that is no
	 * longer referenced drop out.
	 */
	private static Map timers = new WeakHashMap();

	/**
	 * The single ticking thread, started when the class loads whether or not any timer is
	 * registered.
	 */
	private static TimeSubtractor timeSubtractor = new TimeSubtractor()
	{
		public void subtractTime(int diff)
		{
			subtract(diff);
		}
	};
	static
	{
		timeSubtractor.start();
	}

	private static void subtract(int diff)
	{
		Iterator i = timers.keySet().iterator();

		while (i.hasNext())
		{
			GameTimer t = (GameTimer) i.next();
			t.sub(diff);
		}
	}
	
	private static void startTimerThread(){}

	private static void stopTimerThread(){}
	
	public void destroy()
	{
		stopTimer();
	}
	
	public GameTimer()
	{
		whiteMove = true;
	}

	/**
	 * Parses "seconds+increment", e.g. "300+5" gives min 5 and sec 5, and "90+0" gives min 1. Bad
	 * input keeps the old min and sec, but both clocks are still reset to min minutes.
	 */
	public void initTimer(String timeControl, boolean white)
	{
		try
		{
			min = Integer.parseInt(
					timeControl.substring(0, timeControl.indexOf('+'))) / 60;
			sec = Integer.parseInt(
					timeControl.substring(timeControl.indexOf('+') + 1));
		} catch (Exception e) {}
		whiteMove = white;
		whiteTime = min * 60000;
		blackTime = min * 60000;
	}

	public void initTimer(int min, int sec, boolean white)
	{
		this.min = min;
		this.sec = sec;
		whiteTime = min * 60000;
		blackTime = min * 60000;
		whiteMove = white;
	}

	/**
	 * Inverse of the parsing: min 5 and sec 5 give "300+5".
	 */
	public String getTimeControl()
	{
		return min*60+"+"+sec;
	}

	/**
	 * Same parsing as initTimer, but parse errors reach the caller and the clocks are left
	 * unchanged.
	 */
	public void setTimeControl(String t)
	{
		min = Integer.parseInt(t.substring(0, t.indexOf('+'))) / 60;
		sec = Integer.parseInt(t.substring(t.indexOf('+')+1));
	}

	/**
	 * start leaves a timer unregistered when a clock was zero; a nonzero time set after start
	 * registers it here.
	 */
	public void setWhiteTime(long time)
	{
		this.whiteTime = time;
		if (started && !isRunning() && time != 0)
			startTimer();
	}

	private boolean isRunning()
	{
		return timers.containsKey(this);
	}

	private void startTimer()
	{
		if (timers.isEmpty())
			startTimerThread();
		timers.put(this, null);
	}

	private void stopTimer()
	{
		timers.remove(this);
		if (timers.isEmpty())
			stopTimerThread();
	}

	public void setBlackTime(long time)
	{
		this.blackTime = time;
		if (started && !isRunning() && time != 0)
			startTimer();
	}

	public long getWhiteTime()
	{
		return whiteTime;
	}

	public long getBlackTime()
	{
		return blackTime;
	}

	public void setMove(boolean whiteMoving)
	{
		whiteMove = whiteMoving;
	}

	/**
	 * The flag names the side whose clock runs next: true adds sec*1000 ms to black and turns the
	 * countdown to white, false the reverse. With sec 5, that is 5000 ms. It does nothing before
	 * start.
	 */
	public void makeMove(boolean whiteMadeMove)
	{
		if (!started)
			return;

		if (!whiteMadeMove)
			whiteTime += sec * 1000;
		else
			blackTime += sec * 1000;

		whiteMove = whiteMadeMove;
	}

	/**
	 * Registers only when both clocks are nonzero, but sets started either way, so a later nonzero
	 * setWhiteTime or setBlackTime can register it.
	 */
	public void start()
	{
		if (!started)
		{
			if (whiteTime != 0 && blackTime != 0)
				startTimer();
			started = true;
		}
	}

	public void stop()
	{
		if (started)
		{
			try
				{
					stopTimer();
					started = false;
				}
			catch(Exception e)
				{
					LogSystem.exception("Timer!!!", e);
				}
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Each tick takes diff ms from the side to move only; a timer that is no longer started
	 * unregisters itself. A TIME event fires only when the whole-second count changes: 5000 to
	 * 4800 fires (5 vs 4), while 4800 to 4600 does not.
	 */
	private void sub(int diff)
	{
		if (!started)
		{
			stopTimer();
			return;
		}

		long oldTime;
		long time;
		
		if (whiteMove) 
		{
			oldTime = whiteTime;
			whiteTime -= diff; 
			time = whiteTime; 
		}
		else 
		{
			oldTime = blackTime;
			blackTime -= diff; 
			time = blackTime;
		}
		if (oldTime/1000 != time/1000)
		{
                    GameEvent ge = new GameEvent(GameManager.gc, getWhiteTime(), getBlackTime());
                    GameManager.gc.fireGameEvent(ge);
		}
	}
}
