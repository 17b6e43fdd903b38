/*
 * Forwards messages to android.util.Log only while the static switch, off by default, is on.
 */
package com.taobao.statistic.library;

import android.util.Log;

public class Logger
{
  private static boolean enabled = false;

  public static void setEnabled(boolean logSwitch)
  {
    enabled = logSwitch;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  protected static void log(int logLevel, String tag, String msg)
  {
    if (!isEnabled()) {
      return;
    }
    // Levels 5 to 1 map to error, warning, info, debug and verbose; any other level is dropped
    // silently.
    switch (logLevel) {
    case 5:
      Log.e(tag, msg);
      break;
    case 4:
      Log.w(tag, msg);
      break;
    case 3:
      Log.i(tag, msg);
      break;
    case 2:
      Log.d(tag, msg);
      break;
    case 1:
      Log.v(tag, msg);
    }
  }

  public static void info(String tag, String msg)
  {
    log(3, tag, msg);
  }
}
