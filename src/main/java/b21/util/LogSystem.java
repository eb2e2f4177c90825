/*
 * Sends log output to Android's Log under one tag, filtered by a static level that starts at
 * LEVEL_INFO, so every method logs by default.
 */
package b21.util;

import android.util.Log;

public class LogSystem
{
  public static final int LEVEL_NONE = 0;
  public static final int LEVEL_ERROR = 1;
  public static final int LEVEL_EVENT = 2;
  public static final int LEVEL_INFO = 3;

  private static int logLevel = LEVEL_INFO;
  private static final String TAG = "Ajedrez";

  public static void exception(final Throwable tr)
  {
      // Exceptions are logged at any level except LEVEL_NONE.
      if(logLevel != LEVEL_NONE)
          Log.e(TAG, "", tr);
  }

  public static void exception(final String message, final Throwable tr)
  {
      if(logLevel != LEVEL_NONE)
          Log.e(TAG, message, tr);
  }

  public static void event(final String message)
  {
      if(logLevel >= LEVEL_EVENT)
          Log.w(TAG, message);
  }

  public static void info(final String message)
  {
    if(logLevel >= LEVEL_INFO)
        Log.i(TAG, message);
  }

  /**
   * The value is not range-checked; any level other than 0 still logs exceptions.
   */
  public static void setLogLevel(int level)
  { logLevel = level;
  }
}
