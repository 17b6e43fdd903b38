/*
 * Sets a string value in a JSON object, taking out any existing entry for the key first.
 */
package com.taobao.statistic.util;

import com.taobao.statistic.TBS;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{
  public static void putOrReplace(JSONObject targetJson, String key, String value)
  {
    if (!targetJson.has(key)) {
      // A JSONException is printed and reported to TBS.CrashHandler, leaving the key unset rather
      // than throwing. targetJson must not be null.
      try {
        targetJson.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
        TBS.CrashHandler.onCaughException(e);
      }
    }
    else {
      targetJson.remove(key);
      try {
        targetJson.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
        TBS.CrashHandler.onCaughException(e);
      }
    }
  }
}
