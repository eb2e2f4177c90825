package b21db.game;

import android.activities.MainActivity;

public abstract class TimeSubtractor extends Thread
{
	/**
	 * Sleep time between ticks, in milliseconds.
	 */
	public static int defaultTickInterval = 200;

	private long lastTimestamp = System.currentTimeMillis();

	private int tickInterval = defaultTickInterval;

        private class Subtractor implements Runnable {
            private int diff;
            
            public Subtractor(int aDiff) {
                diff = aDiff;
            }

            public void run() {
                subtractTime(diff);
            }
        }
        
	public TimeSubtractor()
	{
		super();
		setDaemon(true);
	}

	public TimeSubtractor(int tickInterval)
	{
		super();
		this.tickInterval = tickInterval;
	}

	public void run()
	{
		try
		{
			lastTimestamp = System.currentTimeMillis();
			while (!Thread.currentThread().isInterrupted())
			{
				Thread.sleep(tickInterval);
				long timestamp = System.currentTimeMillis();
				// Uses the measured wall time instead of tickInterval, so a late wake-up still
				// subtracts all the time that passed. A clock that went backwards counts as one
				// tickInterval.
				int diff = (int) (timestamp - lastTimestamp);
				lastTimestamp = timestamp;
				if (diff < 0)
					diff = tickInterval;
                                // subtractTime always runs on the UI thread, never on this one.
                                MainActivity.mainActivity.runOnUiThread(new Subtractor(diff));
			}
		} catch (InterruptedException ie)
		{}
	}

	public abstract void subtractTime(int diff);
}
